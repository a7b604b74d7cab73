/*
 * Lets the user buy SMS, email or live-stream units, paying online or from a wallet. onCreate
 * either follows a help deeplink and finishes, finishes without permission, or attaches observers,
 * reads the tab descriptions from intent extras and builds up to three tabs. Each details LiveData
 * success calls showRechargeType, which resets the form, binds the quick-add buttons and
 * recomputes cost, tax and viewModel.payableAmount from the typed quantity. The recharge button
 * opens the wallet sheet or CommonOnlinePayActivity. Wallet top-ups go createOrder, cartLauncher,
 * fetchOrderStatus, then createWalletOrder, and every recharge success shows a toast and finishes
 * the screen.
 */
package co.valmera.app.ui.tutor.commonrecharge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.credit.HeaderData
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel.LiveStreamData as FetchLiveStreamData
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.wallet.PaymentStatusBottomSheet
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityCommonRechargeBinding
import co.valmera.app.databinding.BottomSheetPaymentMethodBinding
import co.valmera.app.utils.ViewUtils
import co.valmera.app.ui.tutor.wallet.CartPaymentHelper
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.ui.tutor.wallet.WalletViewModel
import java.util.Locale

/**
 * Relies on viewModelFactory from BaseActivity. binding and viewModel are lateinit and only
 * assigned in onCreate, so no helper that touches them may run before that.
 */
class CommonRechargeActivity : BaseActivity() {

    // --- UI Binding and ViewModel ---
    private lateinit var binding: ActivityCommonRechargeBinding
    private lateinit var viewModel: CommonRechargeViewModel

    // --- Wallet State ---
    private var walletBalance: Double = 0.0
    /**
     * Kept so showPaymentStatus can dismiss the previous sheet before creating a new one, leaving
     * at most one status sheet on screen.
     */
    private var paymentStatusSheet: PaymentStatusBottomSheet? = null

    // --- Lazy Initialised Wallet ViewModel ---
    private val walletViewModel: WalletViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)
            .get(WalletViewModel::class.java)
    }

    // --- Activity Result Launchers ---
    private var onlinePayLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                viewModel.razorpayId = it.data?.getStringExtra("PARAM_RAZORPAY_ID")
                // A missing id counts as a failed payment: a message is shown and amount,
                // payableAmount and paymentLabel keep their previous values.
                if (viewModel.razorpayId == null) {
                    showMessage(R.string.error_occured)
                    return@registerForActivityResult
                }

                // proceedToPayment sends the unit count as text under PARAM_ID. If it comes back
                // absent or non-numeric, the quantity currently in the field is used instead.
                val amount = it.data?.getStringExtra("PARAM_ID")?.toLongOrNull() ?: rechargeAmount
                viewModel.amount = amount
                // Defaults to 0 when the result intent or the extra is absent.
                viewModel.payableAmount = it.data?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L
                viewModel.paymentLabel = viewModel.selectedType
            }
        }

    /**
     * Receives the result of the wallet top-up screen launched from createOrderLiveData. An OK
     * result with an order id asks for the order status, and that observer decides between
     * success, pending and failure. Any non-OK result shows the failure sheet at once, without a
     * status check.
     */
    private val cartLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val orderId = result.data?.getStringExtra("PARAM_ID")
            if (orderId != null) {
                walletViewModel.fetchOrderStatus(orderId)
            } else {
                showMessage(R.string.error_occured)
            }
        } else {
            showPaymentStatus(AppConstants.ResultStatus.FAILURE.value)
        }
    }

    // --- Lifecycle Methods ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommonRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model must exist before shouldRedirect and hasPermission are asked, and before
        // any observer is attached.
        viewModel = ViewModelProvider(this, viewModelFactory).get(CommonRechargeViewModel::class.java)

        // There are three exits: redirect, normal setup, or no permission. Both non-normal
        // branches finish without attaching observers or reading extras. With no deeplink
        // available, the redirect branch still finishes.
        if (viewModel.shouldRedirect()) {
            viewModel.getOrganizationDetails()?.helpAndSupport?.deeplink?.let { deeplink ->
                DeeplinkNavigator.openDeeplink(this, deeplink, viewModel.sourceTab.type)
            }
            finish()
        } else if (viewModel.hasPermission()) {
            observeViewModel()
            // readIntentExtras must come before setupToolbarAndTabs. The tab setup falls back to
            // its default tabs only when all three tabs are still null after the extras have been
            // read.
            readIntentExtras()
            setupToolbarAndTabs()
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    override fun onBackPressed() {
        // Back is swallowed while the payment progress overlay is visible. That overlay is shown
        // only while an order status is being fetched, so the user cannot leave during that check.
        if (binding.llProgress.paymentProgressLayout.visibility != View.VISIBLE) {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Turns the toolbar up arrow into a back press through the dispatcher. Every other item
        // falls through to the default handling.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun readIntentExtras() = intent?.apply {
        // Each tab arrives as a JSON string. Gson returns null for a null string, so a missing
        // extra leaves that tab null, and its view is hidden later.
        viewModel.tabOne = Gson().fromJson(getStringExtra("PARAM_TAB_ONE_DETAILS"), StudyMaterialTabModel::class.java)
        viewModel.tabTwo = Gson().fromJson(getStringExtra("PARAM_TAB_TWO_DETAILS"), StudyMaterialTabModel::class.java)
        viewModel.tabThree = Gson().fromJson(getStringExtra("PARAM_TAB_THREE_DETAILS"), StudyMaterialTabModel::class.java)

        val preSelected = getStringExtra("PARAM_TYPE_PRE_SELECTED")
        // When the extra is empty, preSelectedType keeps whatever value the view model already
        // had. selectedType is then copied from it in either case.
        if (ViewUtils.isNotEmpty(preSelected)) {
            viewModel.preSelectedType = preSelected.toString()
        }
        viewModel.selectedType = viewModel.preSelectedType
    }

    private fun resetAmounts() {
        // Called at the start of showRechargeType so a previous type's quantity, totals and
        // payableAmount cannot carry over into the newly bound type.
        binding.etQuantity.setText("")
        binding.tvUnits.setText("0")
        binding.tvTotalAmount.setText("0")
        binding.tvCost.setText("0")
        binding.tvGstAmount.setText("0")
        viewModel.payableAmount = 0
    }

    // --- Setup & Observers ---
    private fun setupToolbarAndTabs() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.recharge)

        // The listeners read viewModel.tabOne to tabThree only when clicked, so the default tabs
        // assigned just below are the ones they see.
        setupClickListeners()

        // The defaults apply only when no tab extra was given at all. If any tab is present, the
        // missing ones stay null and their views are hidden.
        if (viewModel.tabOne == null && viewModel.tabTwo == null && viewModel.tabThree == null) {
            viewModel.tabOne = StudyMaterialTabModel("sms", getString(R.string.sms))
            viewModel.tabTwo = StudyMaterialTabModel("email", getString(R.string.text_email))
            viewModel.tabThree = StudyMaterialTabModel("live", getString(R.string.live_hours))
        }

        binding.llPrimaryTab.visibility = ViewUtils.toVisibility(viewModel.tabOne != null)
        binding.llSecondaryTab.visibility = ViewUtils.toVisibility(viewModel.tabTwo != null)
        binding.llLastTab.visibility = ViewUtils.toVisibility(viewModel.tabThree != null)

        viewModel.loadTabs()
        // Wallet observers and the balance fetch run only when the organisation has the wallet
        // enabled. Otherwise walletBalance stays 0.0 and the wallet sheet can never open.
        if (ViewUtils.isTrue(viewModel.getOrganizationDetails()?.isWalletEnabled)) {
            observeWalletViewModel()
            walletViewModel.fetchWalletBalance()
        }
        viewModel.selectedTabType = viewModel.preSelectedType

        binding.tvPrimaryTabName.text = viewModel.tabOne?.tabName
        binding.tvSecondaryTabName.text = viewModel.tabTwo?.tabName
        binding.tvLastTabName.text = viewModel.tabThree?.tabName

        // The tab matching the preselected type starts with the selected outline, else the first
        // tab. The tab click listeners move it afterwards.
        val selectedTab = when {
            viewModel.tabTwo != null && viewModel.tabTwo?.type == viewModel.preSelectedType -> binding.llSecondaryTab
            viewModel.tabThree != null && viewModel.tabThree?.type == viewModel.preSelectedType -> binding.llLastTab
            else -> binding.llPrimaryTab
        }
        listOf(binding.llPrimaryTab, binding.llSecondaryTab, binding.llLastTab).forEach { tab ->
            tab.background = ContextCompat.getDrawable(
                this,
                if (tab == selectedTab) R.drawable.shape_rectangle_filled_white_outline_primary_r8
                else R.drawable.shape_rectangle_filled_white_outline_gray_r8
            )
        }
    }

    // --- Progress UI Helpers ---
    override fun showProgress() {
        // This full-screen overlay replaces the main content. onBackPressed checks its visibility,
        // and its progress bar is driven by walletViewModel.progressLiveData.
        ViewUtils.show(binding.llProgress.paymentProgressLayout)
        ViewUtils.hide(binding.clMain)
    }

    override fun hideProgress() {
        ViewUtils.hide(binding.llProgress.paymentProgressLayout)
        ViewUtils.show(binding.clMain)
    }

    private fun showWalletBottomSheet() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val bottomBinding = BottomSheetPaymentMethodBinding.inflate(layoutInflater)
        bottomSheetDialog.setContentView(bottomBinding.root)

        bottomBinding.ivClose.setOnClickListener { onDismissSheet(bottomSheetDialog) }
        // The sheet is built fresh on every tap and shows the balance as it was last fetched.
        bottomBinding.tvWalletBalance.text =
            CurrencyFormatter.getInstance().format(walletBalance.toString()) + " available"

        when {
            // When the balance is short, the button tops up only the difference. For example, a
            // total of 500 with a balance of 120 calls createOrder(120.0, 380.0), and cartLauncher
            // carries the flow on from there.
            walletBalance < viewModel.totalAmount -> {
                ViewUtils.show(bottomBinding.tvInsufficientFunds)
                bottomBinding.tvInsufficientFunds.text = getString(R.string.insufficient_balance) +
                        CurrencyFormatter.getInstance().format((viewModel.totalAmount - walletBalance).toString())

                bottomBinding.btnPay.text = getString(R.string.add_money_and_pay)
                bottomBinding.btnPay.setOnClickListener {
                    setAmount(rechargeAmount)
                    walletViewModel.createOrder(walletBalance, viewModel.totalAmount - walletBalance)
                    onDismissSheet(bottomSheetDialog)
                }
            }

            else -> {
                // When the balance covers the total, the wallet pays directly. The total is passed
                // multiplied by 100, the same scaling used in proceedToPayment and in the
                // order-status success branch.
                val commission = (viewModel.totalAmount * 100)
                bottomBinding.btnPay.text = getString(R.string.pay_via_wallet)
                bottomBinding.btnPay.setOnClickListener {
                    setAmount(rechargeAmount)
                    walletViewModel.createWalletOrder(
                        commission,
                        rechargeAmount,
                        getPaymentTypeCode(viewModel.selectedType)
                    )
                    onDismissSheet(bottomSheetDialog)
                }
            }
        }

        bottomBinding.layoutPayOnline.setOnClickListener {
            // The online option ignores the wallet entirely and takes the same path as a user who
            // has no wallet balance.
            proceedToPayment(viewModel.totalAmount, rechargeAmount, viewModel.selectedType)
        }

        bottomSheetDialog.show()
    }

    private fun showPaymentStatus(status: String) {
        // Any sheet still showing is closed first so that status sheets never stack.
        paymentStatusSheet?.dismiss()
        paymentStatusSheet = PaymentStatusBottomSheet(status, object : CartPaymentHelper.PaymentStatusCallback {
            override fun onRetry() {
                // Retry recomputes the shortfall from the current balance and total instead of
                // reusing the earlier order.
                walletViewModel.createOrder(walletBalance, viewModel.totalAmount - walletBalance)
            }

            override fun onSuccess() {
                // On success only the balance is refreshed. The recharge itself is not retried
                // from here.
                walletViewModel.fetchWalletBalance()
            }

            override fun onDismiss() {
            }
        })
        paymentStatusSheet?.show(supportFragmentManager, "PaymentStatusBottomSheet")
    }

    // --- ViewModel Observers ---
    private fun observeViewModel() {
        // Every observer below maps LOADING to the loading indicator and ERROR to onError. Only
        // the SUCCESS branch differs between them.
        viewModel.headerLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    // The response wrapper's inner data is passed on. A null payload still reaches
                    // bindHeader, so each count renders from null.
                    bindHeader(resource.data?.data)
                    hideLoading()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }

        viewModel.smsDetailsLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The string literal passed here becomes the type that showRechargeType uses
                    // to pick its summary maths and its total label.
                    showRechargeType("sms", resource.data, null)
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }

        viewModel.emailDetailsLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // Email reuses the SMS data shape, so it goes through updateSmsSummary and its
                    // per-100 cost formula.
                    showRechargeType("email", resource.data, null)
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }

        viewModel.liveDetailsLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // Live data goes in the third argument. showRechargeType then uses
                    // updateLiveSummary for it.
                    showRechargeType("live", null, resource.data)
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }

        viewModel.smsRechargeLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // A successful recharge ends the screen. There is no confirmation state within
                    // the screen itself.
                    showToast(getString(R.string.sms_recharge_success))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    // A failure clears the stored payment id to an empty string, not to null,
                    // before the error is shown.
                    viewModel.razorpayId = ""
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }

        viewModel.emailRechargeLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showToast(getString(R.string.email_recharge_success))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    viewModel.razorpayId = ""
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }

        viewModel.liveRechargeLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showToast(getString(R.string.live_stream_recharge_success))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    viewModel.razorpayId = ""
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }
    }

    private fun observeWalletViewModel() {
        walletViewModel.walletBalanceLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    resource.data?.let {
                        // Once a balance arrives the button label changes. If the balance is
                        // positive, the next tap opens the wallet sheet instead of paying
                        // directly.
                        binding.btnRecharge.text = getString(R.string.proceed_to_payment)
                        walletBalance = it.availableCredits
                    }
                }

                ResourceStatus.ERROR -> hideLoading()
                else -> Unit
            }
        }

        walletViewModel.createOrderLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    resource.data?.let {
                        // The pair from the created order is handed to CartPaymentHelper
                        // unchanged. The result comes back through cartLauncher.
                        val intent = CartPaymentHelper.createIntent(this, it.first, it.second)
                        cartLauncher.launch(intent)
                    }
                }

                ResourceStatus.ERROR -> hideLoading()
                else -> Unit
            }
        }

        walletViewModel.orderStatusLiveData.observe(this) { resource ->
            when (resource.status) {
                // The blocking overlay is used here instead of the loading indicator, so back
                // presses are ignored until the status is known.
                ResourceStatus.LOADING -> showProgress()
                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    // A confirmed top-up immediately spends from the wallet, with the same
                    // arguments the direct wallet button uses. A pending status shows the pending
                    // sheet. Any other status, including a null payload, shows the failure sheet.
                    when (resource.data?.status) {
                        AppConstants.ResultStatus.PENDING.value -> showPaymentStatus(AppConstants.ResultStatus.PENDING.value)
                        AppConstants.ResultStatus.SUCCESS.value -> walletViewModel.createWalletOrder(
                            viewModel.totalAmount * 100,
                            rechargeAmount,
                            getPaymentTypeCode(viewModel.selectedType)
                        )

                        else -> showPaymentStatus(AppConstants.ResultStatus.FAILURE.value)
                    }
                }

                ResourceStatus.ERROR -> {
                    hideProgress()
                    showPaymentStatus(AppConstants.ResultStatus.FAILURE.value)
                }

                else -> Unit
            }
        }

        walletViewModel.walletPaymentDoneLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The toast is picked from selectedType. Any type other than email or live,
                    // including null, gets the SMS message.
                    showToast(getString(when (viewModel.selectedType) {
                        "email" -> R.string.email_recharge_success
                        "live" -> R.string.live_stream_recharge_success
                        else -> R.string.sms_recharge_success
                    }))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    viewModel.razorpayId = ""
                    onError(resource.error?.localizedMessage)
                }

                else -> Unit
            }
        }

        walletViewModel.progressLiveData.observe(this) { binding.llProgress.progressBar.progress = it }
    }

    private fun setupClickListeners() = binding.apply {
        btnRecharge.setOnClickListener {
            // An empty field also lands here, because rechargeAmount maps empty text to 0.
            if (rechargeAmount == 0L) {
                showMessage(R.string.select_non_zero_value)
            } else {
                when {
                    // The wallet sheet needs both the organisation's wallet flag and a positive
                    // fetched balance. In every other case online payment starts at once.
                    ViewUtils.isTrue(viewModel.getOrganizationDetails()?.isWalletEnabled) && walletBalance > 0.0 -> showWalletBottomSheet()
                    else -> proceedToPayment(viewModel.totalAmount, rechargeAmount, viewModel.selectedType)
                }
            }
        }

        // A tab click changes only the selected type and the outlines. It does not refetch details
        // or rebind the form here.
        llPrimaryTab.setOnClickListener {
            (viewModel.tabOne?.type).also { viewModel.selectedTabType = it }
            (viewModel.tabOne?.type).also { viewModel.selectedType = it }
            llPrimaryTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_primary_r8)
            llSecondaryTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_gray_r8)
            llLastTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_gray_r8)
        }

        llSecondaryTab.setOnClickListener {
            (viewModel.tabTwo?.type).also { viewModel.selectedTabType = it }
            (viewModel.tabTwo?.type).also { viewModel.selectedType = it }
            llSecondaryTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_primary_r8)
            llPrimaryTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_gray_r8)
            llLastTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_gray_r8)
        }

        llLastTab.setOnClickListener {
            (viewModel.tabThree?.type).also { viewModel.selectedTabType = it }
            (viewModel.tabThree?.type).also { viewModel.selectedType = it }
            llLastTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_primary_r8)
            llPrimaryTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_gray_r8)
            llSecondaryTab.background = ContextCompat.getDrawable(this@CommonRechargeActivity, R.drawable.shape_rectangle_filled_white_outline_gray_r8)
        }
    }

    // --- Helper Functions ---
    private fun getPaymentTypeCode(type: String?) = when (type) {
        "email" -> 3
        "live" -> 5
        else -> 1
    }

    /**
     * Returns the unit count typed into etQuantity, with empty text giving 0. It assumes the field
     * holds only digits, because toLong throws on anything else.
     */
    private val rechargeAmount: Long
        get() = if (binding.etQuantity.text.isNullOrEmpty()) 0L else binding.etQuantity.text.toString().toLong()

    private fun setLeftText(data: HeaderData?, activity: CommonRechargeActivity, view: TextView, s: String?) {
        // The count is picked by the tab's type: sms and email get their own counts, and any other
        // type, including null, shows liveCreditCount.
        val textRes = activity.getString(
            R.string.left_text_template, when {
                s == "sms" -> data?.smsCount.toString()
                s == "email" -> data?.emailCount.toString()
                else -> data?.liveCreditCount.toString()
            }
        )
        view.text = textRes
    }

    private fun bindHeader(data: HeaderData?) {
        // Each tab's remaining count follows that tab's own type, so the tabs can be configured in
        // any order.
        val type1 = viewModel.tabOne?.type
        val type2 = viewModel.tabTwo?.type
        val type3 = viewModel.tabThree?.type

        binding.apply {
            setLeftText(data, this@CommonRechargeActivity, tvPrimaryLeftText, type1)
            setLeftText(data, this@CommonRechargeActivity, tvSecondaryLeftText, type2)
            setLeftText(data, this@CommonRechargeActivity, tvLastLeftText, type3)
        }
    }

    private fun setAmount(amount: Long?) {
        viewModel.amount = amount
    }

    private fun proceedToPayment(amount: Long, rechargeAmount: Long?, type: String?) {
        // A zero total skips the pay screen and only records the label. Otherwise the total is
        // sent multiplied by 100, with the unit count as text. For example, a total of 250 for 40
        // units sends PARAM_AMOUNT 25000 and PARAM_ID "40", which onlinePayLauncher reads back.
        setAmount(rechargeAmount)
        if (amount == 0L) {
            viewModel.paymentLabel = type
        } else {
            val launch = Intent(this, CommonOnlinePayActivity::class.java).putExtra("PARAM_AMOUNT", amount * 100)
                .putExtra("PARAM_ID", rechargeAmount.toString()).putExtra("PARAM_ID_LABEL", type)
            onlinePayLauncher.launch(launch)
        }
    }

    /**
     * Rounds by going through formatted text. For example, 3.14159f formats as "3.14" and parses
     * back to 3.14f.
     */
    private fun roundTwoDecimals(value: Float): Float {
        // A fixed locale keeps '.' as the decimal separator so the text parses back
        return String.format(Locale.US, "%.2f", value).toFloat()
    }

    /**
     * Live cost is units times perLiveCost, and tax is that percentage of the cost, both rounded
     * to two decimals. The payable amount is their rounded sum cut to a whole number by toLong.
     * For example, 3 units at 99.5 with 18 tax give 298.5 plus 53.73, and payableAmount becomes
     * 352.
     */
    private fun updateLiveSummary(data: FetchLiveStreamData?) = binding.apply {
        tvUnits.text = rechargeAmount.toString()
        val raw = roundTwoDecimals((rechargeAmount.toFloat()) * (data?.perLiveCost ?: -1f))
        val gst = roundTwoDecimals(((data?.tax ?: 0f) * raw / 100f))

        tvCost.text = CurrencyFormatter.getInstance().format(raw.toString())
        tvGstAmount.text = CurrencyFormatter.getInstance().format(gst.toString())
        viewModel.payableAmount = roundTwoDecimals(raw + gst).toLong()
        tvTotalAmount.text = CurrencyFormatter.getInstance().format(viewModel.totalAmount.toString())
        btnRecharge.text = getString(R.string.recharge_for, CurrencyFormatter.getInstance().format(viewModel.totalAmount.toString(), 2))

        // The clear action is greyed out while the quantity is zero or empty, and uses the primary
        // colour otherwise.
        if (rechargeAmount == 0L) {
            tvClear.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorSecondaryText))
        } else {
            tvClear.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorPrimary))
        }
    }

    /**
     * Unlike the live summary, SMS cost divides by 100 and is not rounded, and the payable amount
     * is truncated by toLong. For example, 500 units at perSmsCost 20 give 100.0, and 18 tax adds
     * 18.0, so payableAmount becomes 118.
     */
    private fun updateSmsSummary(data: SmsDetailsModel.SmsDetailsData?) = binding.apply {
        tvUnits.text = rechargeAmount.toString()
        val raw = (rechargeAmount.toFloat()) * (data?.perSmsCost ?: -1f) / 100f
        val gst = roundTwoDecimals(data?.tax?.let { it * raw / 100f } ?: 0f)
        tvCost.text = CurrencyFormatter.getInstance().format(raw.toString(), 0)
        tvGstAmount.text = CurrencyFormatter.getInstance().format(gst.toString())
        viewModel.payableAmount = (raw + gst).toLong()
        tvTotalAmount.text = CurrencyFormatter.getInstance().format(viewModel.totalAmount.toString())
        btnRecharge.text = getString(R.string.recharge_for, CurrencyFormatter.getInstance().format(viewModel.totalAmount.toString(), 2))
        // The estimate starts hidden on every recompute and reappears only when all of its
        // conditions hold.
        tvEstimatedDays.visibility = View.GONE
        // The days estimate needs the SMS-cost flag and a non-empty quantity. It rounds up, so
        // 1000 typed with an averageSmsConsumed of 30 shows 34 days.
        if (ViewUtils.isTrue(viewModel.getOrganizationDetails()?.isSmsCostEnabled) && ViewUtils.isNotEmpty(etQuantity.text.toString())) {
            val averageConsumed = data != null && ViewUtils.isGreaterThan(data.averageSmsConsumed, 0)
            tvEstimatedDays.visibility = ViewUtils.toVisibility(averageConsumed)
            if (averageConsumed) {
                val value = Math.ceil(
                    etQuantity.text.toString().toDouble() / (data?.averageSmsConsumed ?: 1)
                ).toInt().toString()
                val template = getString(R.string.sms_recharge_estimated_days, value)
                tvEstimatedDays.text = ViewUtils.highlight(template, value)
            }
        }
        if (rechargeAmount == 0L) {
            tvClear.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorSecondaryText))
        } else {
            tvClear.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorPrimary))
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showRechargeType(type: String?, data: SmsDetailsModel.SmsDetailsData?, liveData: FetchLiveStreamData?) {
        // Replaces every listener on each call, so the buttons always capture the most recently
        // delivered data for this type.
        resetAmounts()

        binding.tvClear.setOnClickListener {
            binding.etQuantity.setText("")
            // Clear branches on the type passed into this call. The quick-add buttons below branch
            // on viewModel.selectedType at the time of the click.
            if (type == "live") updateLiveSummary(liveData) else updateSmsSummary(data)
        }

        // Quick-add buttons add to the current quantity rather than replacing it: one minimum, two
        // minimums, then four for live or five for the other types. For example, with minimumSMS
        // 100 and 50 already typed, they give 150, 250 and 550.
        binding.tvAddFirst.setOnClickListener {
            if (viewModel.selectedType == "live") {
                val amount = rechargeAmount + (liveData?.minimumLive ?: 0)
                binding.etQuantity.setText(amount.toString())
                updateLiveSummary(liveData)
            } else {
                val amount = rechargeAmount + (data?.minimumSMS ?: 0L)
                binding.etQuantity.setText(amount.toString())
                updateSmsSummary(data)
            }
        }

        binding.tvAddSecond.setOnClickListener {
            if (viewModel.selectedType == "live") {
                val amount = rechargeAmount + ((liveData?.minimumLive ?: 0) * 2)
                binding.etQuantity.setText(amount.toString())
                updateLiveSummary(liveData)
            } else {
                val amount = rechargeAmount + (data?.let { it.minimumSMS * 2 } ?: 0L)
                binding.etQuantity.setText(amount.toString())
                updateSmsSummary(data)
            }
        }

        binding.tvAddThird.setOnClickListener {
            if (viewModel.selectedType == "live") {
                val amount = rechargeAmount + ((liveData?.minimumLive ?: 0) * 4)
                binding.etQuantity.setText(amount.toString())
                updateLiveSummary(liveData)
            } else {
                val amount = rechargeAmount + (data?.let { it.minimumSMS * 5 } ?: 0L)
                binding.etQuantity.setText(amount.toString())
                updateSmsSummary(data)
            }
        }

        // Only non-null data rebinds the labels. The GST row is shown only when tax is above zero,
        // and null tax counts as zero.
        data?.let {
            binding.apply {
                tvAddFirst.text = String.format("+ %d", it.minimumSMS)
                tvAddSecond.text = String.format("+ %d", it.minimumSMS * 2)
                tvAddThird.text = String.format("+ %d", it.minimumSMS * 5)
                tvInfo.text = it.text
                etQuantity.setText(null)
                btnRecharge.text = getString(R.string.recharge)
                if ((it.tax ?: 0f) > 0f) {
                    layoutGst.visibility = View.VISIBLE
                    tvGstPercent.text = getString(R.string.gst_percent, it.tax)
                } else {
                    layoutGst.visibility = View.GONE
                }
                updateSmsSummary(it)
            }
        }

        // For live, a null tax leaves the GST row's visibility as it already was, because neither
        // resetAmounts nor this block touches it in that case.
        liveData?.let {
            binding.apply {
                tvAddFirst.text = String.format("+ %d", it.minimumLive)
                tvAddSecond.text = String.format("+ %d", it.minimumLive?.times(2) ?: 0L)
                tvAddThird.text = String.format("+ %d", it.minimumLive?.times(4) ?: 0L)
                tvInfo.text = it.text
                etQuantity.setText(null)
                val tax: Float? = it.tax?.toFloat()
                tax?.let { t ->
                    layoutGst.visibility = ViewUtils.toVisibility(t > 0f)
                    if (t > 0f) {
                        tvGstPercent.text = getString(R.string.gst_percent, t)
                    }
                }
                updateLiveSummary(it)
            }
        }

        // Any type other than these three leaves the total label showing its previous text.
        when (type) {
            "sms" -> binding.tvTotalLabel.text = getString(R.string.total_sms)
            "live" -> binding.tvTotalLabel.text = getString(R.string.total_duration_in_hrs)
            "email" -> binding.tvTotalLabel.text = getString(R.string.total_email)
        }
    }

    private fun onDismissSheet(sheet: BottomSheetDialog) {
        sheet.dismiss()
    }
}
