/*
 * Builds one radio button per entry of the landing-name array and checks the one whose screen
 * value matches the LandingModel passed in. On a tap it returns a new LandingModel with that name
 * and screen value as RESULT_OK and finishes.
 */
package co.valmera.app.ui.common.notifications.landing

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.RadioButton
import co.valmera.app.R
import co.valmera.app.databinding.ActivityLandingBinding
import co.valmera.app.ui.base.BaseActivity

/** Picks the app screen a notification opens; the choice comes back as param_landing_model. */
class LandingActivity : BaseActivity() {

    private lateinit var binding: ActivityLandingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.select_landing_screen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Null when no model or no value was passed, and then no button starts checked.
        val current = intent.getParcelableExtra<LandingModel>("param_landing_model")?.value
        val names = resources.getStringArray(R.array.notification_landing_names)
        val screens = resources.getStringArray(R.array.notification_landing_screens)
        // The names and screens arrays are read in step by index, so entry i of each describes the
        // same option.
        for (i in names.indices) {
            val option = RadioButton(this).apply {
                id = i + 1
                text = names[i]
                isChecked = screens[i] == current
            }
            binding.rgScreens.addView(option)
            option.setOnClickListener {
                val model = LandingModel().apply {
                    name = names[i]
                    value = screens[i]
                }
                // Only a tap sets RESULT_OK; leaving by the back or up arrow keeps the activity's
                // default cancelled result.
                setResult(RESULT_OK, Intent().putExtra("param_landing_model", model))
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
