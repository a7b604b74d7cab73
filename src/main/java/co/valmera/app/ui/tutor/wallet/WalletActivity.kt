/*
 * Shows the wallet balance and lets the user add money to it. onCreate wires the view model,
 * observers, toolbar and amount watcher, then fetches the balance. When the balance arrives,
 * showWalletBalance displays it, stores it in amount and attaches the button handlers. Paying asks
 * the view model to create an order, and the resulting pair builds a payment intent that is
 * launched through resultLauncher. The activity result either starts an order-status lookup or
 * shows a failure sheet. The status observer swaps the main layout for a payment progress layout
 * while loading, then shows a PaymentStatusBottomSheet whose callbacks retry, warn or refresh the
 * balance.
 */
package co.valmera.app.ui.tutor.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.wallet.WalletBalanceModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.databinding.ActivityWalletBinding
import co.valmera.app.utils.extensions.hide
import co.valmera.app.utils.extensions.show
import java.util.Locale
import javax.inject.Inject

class WalletActivity : BaseActivity() {

    @Inject
    lateinit var viewModel: WalletViewModel

    lateinit var binding: ActivityWalletBinding

    /**
     * Holds the available credits from the last balance load, not the typed amount. createOrder
     * receives it as its first argument, next to the typed amount.
     */
    private var amount: Double = 0.0

    private var paymentStatusSheet: PaymentStatusBottomSheet? = null

    /**
     * Registered in a property initializer, so it is set up before the activity starts, as
     * registerForActivityResult requires.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handlePaymentResult(result) }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWalletBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViewModel()
        observeViewModel()
        setupToolbar()
        setupAmountWatcher()
        // The pay and quick-add buttons get their handlers only once this fetch succeeds, in
        // showWalletBalance.
        viewModel.fetchWalletBalance()
    }

    override fun onBackPressed() {
        // Back is ignored while the payment progress layout is visible, which is while an
        // order-status lookup is loading.
        if (binding.llProgress.paymentProgressLayout.visibility != View.VISIBLE) {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Setup
    // ---------------------------------------------------------------------------------------------

    private fun setupViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[WalletViewModel::class.java]
    }

    private fun observeViewModel() {
        viewModel.getWalletBalanceLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // Null data keeps the previous balance and handlers.
                    resource.data?.let(::showWalletBalance)
                }
                ResourceStatus.ERROR -> hideLoading()
                else -> {}
            }
        }

        viewModel.getCreateOrderLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The first and second values of the pair are passed to createIntent in that
                    // order.
                    resource.data?.let { response ->
                        val intent = CartPaymentHelper.createIntent(
                            this@WalletActivity,
                            response.first,
                            response.second
                        )
                        resultLauncher.launch(intent)
                    }
                }
                ResourceStatus.ERROR -> hideLoading()
                else -> {}
            }
        }

        viewModel.getOrderStatusLiveData().observe(this) { resource ->
            when (resource.status) {
                // An order-status lookup hides the whole main layout behind the payment progress
                // view, not the ordinary loader.
                ResourceStatus.LOADING -> showPaymentProgress()
                ResourceStatus.SUCCESS -> {
                    showContent()
                    resource.data?.let { status ->
                        status.getStatus()?.let { showPaymentStatus(it) }
                    }
                }
                ResourceStatus.ERROR -> {
                    showContent()
                    // A failed lookup is shown to the user as a failed payment.
                    showPaymentStatus(AppConstants.ResultStatus.FAILURE.value)
                }
                else -> {}
            }
        }

        // Drives the bar inside the payment progress layout shown by showPaymentProgress.
        viewModel.getProgressLiveData().observe(this) { progress ->
            binding.llProgress.progressBar.progress = progress
        }
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
        }
        supportActionBar?.apply {
            title = getString(R.string.wallet)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupAmountWatcher() {
        binding.etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: return
                // Keep at most two digits after the decimal point
                if (text.contains(".")) {
                    val decimalPart = text.substringAfter(".")
                    // Example: for "12.345", indexOf(".") is 2, so substring(0, 5) gives "12.34".
                    // The setText fires this watcher again, but now there are only two decimals,
                    // so the recursion stops.
                    if (decimalPart.length > 2) {
                        binding.etAmount.setText(text.substring(0, text.indexOf(".") + 3))
                        // setText puts the cursor at the start, so it is moved back to the end.
                        binding.etAmount.setSelection(binding.etAmount.text.length)
                    }
                }
            }
        })
    }

    // ---------------------------------------------------------------------------------------------
    // UI Helpers
    // ---------------------------------------------------------------------------------------------

    private fun showPaymentProgress() {
        binding.llProgress.paymentProgressLayout.show()
        binding.llMain.hide()
    }

    private fun showContent() {
        binding.llProgress.paymentProgressLayout.hide()
        binding.llMain.show()
    }

    private fun showWalletBalance(balance: WalletBalanceModel) {
        // The listeners are set again on each balance load; each call replaces the previous
        // listener instead of adding another.
        binding.tvTransactionHistory.setOnClickListener { openTransactionsHistory() }
        binding.tvWalletBalance.text =
            CurrencyFormatter.getInstance().format(balance.getAvailableCredits().toString())
        // Updated on each successful balance load, including the refresh after a successful
        // payment.
        amount = balance.getAvailableCredits()
        binding.btnAddMoney.setOnClickListener { onPayClick() }
        binding.ivClearAmount.setOnClickListener { clearAmount() }
        binding.tvAdd1000.setOnClickListener { addToAmount(1000) }
        binding.tvAdd5000.setOnClickListener { addToAmount(5000) }
        binding.tvAdd10000.setOnClickListener { addToAmount(10000) }
    }

    private fun showPaymentStatus(paymentStatus: String) {
        // The previous sheet is dismissed so only one status sheet is on screen.
        paymentStatusSheet?.dismiss()
        paymentStatusSheet = PaymentStatusBottomSheet(paymentStatus, object : CartPaymentHelper.PaymentStatusCallback {
            override fun onRetry() {
                // Retry sends the same arguments as onPayClick, reading the amount field as it is
                // now.
                viewModel.createOrder(amount, getAmountValue())
            }

            override fun onShowWarning() {
                binding.llWarning.show()
            }

            override fun onSuccess() {
                // The refreshed balance runs through showWalletBalance again and updates amount.
                viewModel.fetchWalletBalance()
            }
        })
        paymentStatusSheet?.show(supportFragmentManager, "PaymentStatusBottomSheet")
    }

    private fun addToAmount(value: Int) {
        val current = if (!binding.etAmount.text.isBlank()) {
            // Text that does not parse counts as 0, so "abc" plus 1000 gives "1000".
            binding.etAmount.text.trim().toString().toDoubleOrNull() ?: 0.0
        } else {
            0.0
        }
        binding.etAmount.setText(formatAmount(current + value))
    }

    private fun formatAmount(value: Double): String {
        return if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.US, "%.2f", value)
    }

    private fun getAmountValue(): Double {
        return if (!binding.etAmount.text.isBlank()) {
            // Blank or unparsable text gives 0.0, and that value is passed on to createOrder as it
            // is.
            binding.etAmount.text.trim().toString().toDoubleOrNull() ?: 0.0
        } else {
            0.0
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Listener Handlers
    // ---------------------------------------------------------------------------------------------

    private fun clearAmount() {
        binding.etAmount.setText("")
    }

    private fun onPayClick() {
        viewModel.createOrder(amount, getAmountValue())
    }

    private fun openTransactionsHistory() {
        startActivity(Intent(this, TransactionsHistoryActivity::class.java))
    }

    private fun handlePaymentResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // The id returned by the payment screen keys the order-status lookup. Without it, only
            // a generic error message is shown and no status sheet appears.
            val participantId = result.data?.getStringExtra("PARAM_ID")
            if (participantId != null) {
                viewModel.fetchOrderStatus(participantId)
            } else {
                showMessage(R.string.error_occured)
            }
        } else {
            // Any result other than RESULT_OK, including a cancelled payment, shows the failure
            // sheet.
            showPaymentStatus(AppConstants.ResultStatus.FAILURE.value)
        }
    }
}
