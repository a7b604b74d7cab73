/*
 * Shows a fixed list of eight language and country pairs and applies the one the user taps.
 * onCreate inflates the binding and then calls setupLanguageList, which sets up the toolbar and
 * feeds the list into a LanguageAdapter. The adapter's callback passes the chosen LocaleModel to
 * onLanguageSelected, which persists its codes, sets the locale, shows a toast and leaves the
 * screen.
 */
package co.valmera.app.ui.common.settings.lanuage

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import co.valmera.app.R
import co.valmera.app.data.model.LocaleModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityChangeLangaugeBinding
import co.valmera.app.utils.localization.LocaleHelper
import co.valmera.app.utils.localization.LocalePreferences

class ChangeLanguageActivity : BaseActivity() {
    lateinit var binding: ActivityChangeLangaugeBinding

    /**
     * Every entry uses the country code "IN", and the list order is the order shown on screen.
     */
    fun getLanguages(): List<LocaleModel> {
        return listOf(
            LocaleModel("English", "en", "IN"),
            LocaleModel("Hindi", "hi", "IN"),
            LocaleModel("Tamil", "ta", "IN"),
            LocaleModel("Telugu", "te", "IN"),
            LocaleModel("Malayalam", "ml", "IN"),
            LocaleModel("Kannada", "kn", "IN"),
            LocaleModel("Marathi", "mr", "IN"),
            LocaleModel("Gujarati", "gu", "IN"),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit binding must be assigned here, before setupLanguageList, because reading it
        // earlier throws.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_change_langauge)
        setupLanguageList()
    }

    fun setupLanguageList() {
        setupToolBar()
        val adapter = LanguageAdapter{onLanguageSelected(it)}
        binding.rvLanguages.adapter = adapter
        adapter.submitList(getLanguages())
    }

    private fun onLanguageSelected(model: LocaleModel) {
        // The language and country codes are written through two separate LocalePreferences
        // instances, then the same pair is applied to the application context.
        LocalePreferences(this).saveLanguageCode(model.languageCode)
        LocalePreferences(this).saveCountryCode(model.countryCode)
        LocaleHelper.Companion.setLocale(applicationContext,model.languageCode,model.countryCode)
        showToast(getString(R.string.lanuage_updated, model.language))
        // Goes back to the previous screen as soon as the toast is shown.
        onBackPressed()
    }

    fun setupToolBar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            // The toolbar becomes the support action bar, so the up arrow and title set on
            // supportActionBar apply to it.
            setSupportActionBar(this)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setTitle(getString(R.string.change_app_language))
            }
        }
        binding.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
