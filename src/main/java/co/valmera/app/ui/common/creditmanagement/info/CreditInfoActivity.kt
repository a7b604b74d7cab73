/*
 * Shows the ways to earn coins as a list, with the terms text below it. onCreate attaches the
 * presenter and then builds the views. When a network connection is available, the presenter is
 * asked to load the data, and the result comes back through showCreditInfo. A failure comes back
 * through showError, which shows a toast and closes the screen.
 */
package co.valmera.app.ui.common.creditmanagement.info

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityCreditInfoBinding
import androidx.core.view.ViewCompat
import javax.inject.Inject

class CreditInfoActivity : BaseActivity(), CreditInfoView {

    @Inject
    lateinit var presenter: CreditInfoPresenter<CreditInfoView>

    private lateinit var binding: ActivityCreditInfoBinding
    private var adapter: CreditInfoAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCreditInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        injectDependencies()
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun showError() {
        showToast(getString(R.string.error_showing_credit_values))
        finish()
    }

    /**
     * A null info object or a null item list leaves the list as it is, but the terms text is still
     * set, so null clears it.
     */
    override fun showCreditInfo(creditInfo: CreditInfo?) {
        creditInfo?.creditInfoItems?.let {
            adapter?.updateData(it)
        }

        binding.tvTerms.text = creditInfo?.termsText
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {

        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
        }

        supportActionBar?.setTitle(R.string.earn_coins)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()
        // Nested scrolling is turned off for this list, whereas the history screen turns it on.
        ViewCompat.setNestedScrollingEnabled(binding.rvCreditInfo, false)
        adapter = CreditInfoAdapter(ArrayList(), this)
        binding.rvCreditInfo.adapter = adapter
        binding.rvCreditInfo.layoutManager = LinearLayoutManager(this)

        // With no connection, the screen shows an error and closes without ever calling the
        // presenter.
        if (isNetworkConnected()) {
            presenter.loadCreditInfo()
        } else {
            showError(R.string.internet_connection_error)
            finish()
        }
    }
}
