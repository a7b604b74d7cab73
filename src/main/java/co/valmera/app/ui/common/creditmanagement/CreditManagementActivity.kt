/*
 * Shows the user's coin balance and a paged credit history, and sends the help button to a help
 * deeplink, a coin-redemption sheet or a support chat. onCreate attaches the presenter, builds the
 * views and asks for the first page. Each page comes back through showCreditsHistory, which
 * updates the stored total and hands the rows to the adapter. Scrolling to the end of the list
 * asks for another page. The limits passed to setRedeemInfo are read when the redemption sheet
 * opens, and closing the success dialog clears the list, resets paging and loads the history
 * again.
 */
package co.valmera.app.ui.common.creditmanagement

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.credit.CreditsHistory
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import com.freshchat.consumer.sdk.ConversationOptions
import com.freshchat.consumer.sdk.Freshchat
import co.valmera.app.databinding.ActivityCreditManagementBinding
import co.valmera.app.ui.common.utils.dialogs.ResultDialog
import androidx.core.view.ViewCompat
import javax.inject.Inject
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.DeeplinkNavigator

class CreditManagementActivity : BaseActivity(), MyVideosViewModel,
    SmsRechargeBottomSheet.Listener {

    /**
     * Filled by injectDependencies, which must run before setupViews, because setupViews queries
     * the presenter and gives it to the adapter.
     */
    @Inject
    lateinit var presenter: CreditManagementPresenter<MyVideosViewModel>

    private lateinit var binding: ActivityCreditManagementBinding
    private var adapter: CreditsHistoryAdapter? = null
    /**
     * Last total parsed in showCreditsHistory. It feeds the collapsed header text and the
     * redemption threshold check, and stays 0 until a non-empty page arrives.
     */
    private var coins = 0
    /**
     * Set only through setRedeemInfo and read by openHelpOrRedeem and showSmsRechargeSheet.
     */
    private var minCoinsToRedeem: Int = 0
    private var redeemPercent: String? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCreditManagementBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The presenter must be injected and attached before setupViews uses it, and the adapter
        // must exist before the first load so the results have a target.
        injectDependencies()
        setupViews()

        presenter.loadCreditsHistory()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)

        val option1 = menu.findItem(R.id.option_1)
        option1.setIcon(R.drawable.ic_info)
        option1.title = ""

        return true
    }

    /**
     * Home goes back, and the info icon added in onCreateOptionsMenu opens CreditInfoActivity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.option_1 -> {
            startActivity(Intent(this, CreditInfoActivity::class.java))
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        if (presenter != null) {
            presenter.onDetach()
        }
        super.onDestroy()
    }

    /**
     * A null or empty list leaves every view and the stored total unchanged. For example, a total
     * of "1500" sets coins to 1500 before it is formatted.
     */
    override fun showCreditsHistory(totalCoins: String?, creditsHistory: ArrayList<CreditsHistory>?) {
        presenter.setLoading(false)

        if (!creditsHistory.isNullOrEmpty()) {
            binding.tvNoTransactions.visibility = View.GONE
            binding.layoutCreditHistory.visibility = View.VISIBLE
            binding.tvHeader.visibility = View.VISIBLE

            // A null total keeps the previous value of coins.
            totalCoins?.let { coins = it.toInt() }
            binding.tvCoins.text = CommonUtils.getNumberFormat().format(coins)

            adapter?.selfRefresh(creditsHistory)
        }
    }

    /**
     * Gives ResultDialog a button listener that does nothing, so the reload is left to the dismiss
     * listener.
     */
    internal class noOpcallback: ResultDialog.Listener {
        override fun onButtonClick() {}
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

        supportActionBar?.setTitle(R.string.coins)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()
        binding.buttonHelp.visibility = (!presenter.isHelpButtonHidden()).toVisibility()

        adapter = CreditsHistoryAdapter(ArrayList(), this, presenter)
        binding.rvCreditHistory.adapter = adapter
        binding.rvCreditHistory.layoutManager = LinearLayoutManager(this)

        binding.rvCreditHistory.isNestedScrollingEnabled = true

        // The offset is 0 when the bar is fully expanded and grows negative as it collapses. For
        // example, a height of 300 and an offset of -250 leave 50 visible, and if the minimum
        // height is 56 the header switches to the coin total.
        binding.appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalVisibleHeight = binding.collapsingToolbar.height + verticalOffset

            // Header shows the coin total once the toolbar is collapsed
            if (totalVisibleHeight <= ViewCompat.getMinimumHeight(binding.collapsingToolbar)) {
                binding.tvHeader.text =
                    getString(R.string.total_coins) + CommonUtils.getNumberFormat().format(
                        coins
                    )
            } else {
                binding.tvHeader.text = getString(R.string.credit_history)
            }
        }

        binding.rvCreditHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // The end of the list is reached when the last visible index plus 1 equals the item
            // count; for example, index 19 of 20 items.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val visibleItemCount = layoutManager?.findLastVisibleItemPosition()
                if (visibleItemCount?.plus(1) == layoutManager?.itemCount) {
                    // These checks stop duplicate requests while a page is loading and stop
                    // requests after the last page.
                    if (!presenter.isLoadingPaginated() && presenter.hasMoreEntries()) {
                        presenter.loadCreditsHistory()
                    }

                }
            }

        })

        setHelpClickListener()
    }

    /**
     * The dismiss listener clears the list and reloads from reset paging, so the list reflects the
     * redemption.
     */
    private fun showRedeemSuccessDialog(smsToProceed: Int) {
        ResultDialog(this, R.drawable.ic_done_dialog,
                getString(R.string.coins_redeemed_successfully),
                getString(R.string.sms_credited, smsToProceed),
                getString(R.string.thanks_got_it),
            noOpcallback(),
            true).apply {
            show()

            setOnDismissListener {
                adapter?.clearAll()
                presenter.resetPaging()
                presenter.loadCreditsHistory()
            }
        }
    }

    private fun openHelpOrRedeem() {
        // International organisations go to the help deeplink. If no deeplink is set, nothing
        // happens.
        if (presenter.getOrgDetails()?.isInternational.isTrue()) {


            var deeplink = presenter.getOrgDetails()?.helpAndSupport?.deeplink
            deeplink?.let {
                DeeplinkNavigator.openDeeplink(this, it, presenter.getDataManager().getUserType())
            }
        } else {
            // Without scan-or-pay permission, this opens the chat conversations filtered by the
            // "support" tag.
            if (presenter.hasScanOrPayPermission()) {
                // The balance must be strictly greater than the minimum; for example, 100 coins
                // with a minimum of 100 shows the message dialog.
                if (coins > minCoinsToRedeem) {
                    showSmsRechargeSheet()
                } else {
                    showMessageDialog(
                        getString(R.string.you_need_atleast_percent_coins_to_redeem, minCoinsToRedeem),
                        getString(R.string.okay)
                    )
                }
            } else {
                var tags = mutableListOf("support")
                Freshchat.showConversations(this, ConversationOptions().filterByTags(tags, getString(R.string.app_name)))
            }
        }
    }

    

    /**
     * redeemPercent must already be set through setRedeemInfo, because the !! fails on null.
     */
    private fun showSmsRechargeSheet() {
        val smsRechargeBottomSheet = SmsRechargeBottomSheet.newInstance(
            minCoinsToRedeem,
            redeemPercent!!, coins)
        smsRechargeBottomSheet.setListener(this)
        smsRechargeBottomSheet.show(supportFragmentManager, "SmsRechargeBottomSheet")
    }

    override fun setRedeemInfo(minCoins: Int, redeemPercent: String?) {
        this.minCoinsToRedeem = minCoins
        this.redeemPercent = redeemPercent
    }

    /**
     * Callback from the sheet. The success dialog is shown right after the request is handed to
     * the presenter.
     */
    override fun onCoinsRedeemed(coinsToProceed: Int, smsToProceed: Int) {
        presenter.redeemCoins(coinsToProceed)
        showRedeemSuccessDialog(smsToProceed)
    }

    private fun setHelpClickListener() {
        binding.buttonHelp.setOnClickListener {
            openHelpOrRedeem()
        }
    }
}
