/*
 * Lets a tutor buy extra SMS credits or live-stream hours and pay for them online, choosing the
 * mode from a boolean intent extra read in onCreate. In onCreate the presenter may redirect to
 * help or refuse on missing permission. Otherwise it loads details, which come back through
 * showSmsDetails or showLiveStreamData and are cached in the fields that every click handler and
 * summary method reads. Quick-add buttons and typed input change the count in the edit field, and
 * the matching update*Summary recomputes cost, tax and total from it. Recharge launches the
 * payment screen, and its result goes back to the presenter to record the recharge.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.databinding.ActivitySmsRechargeBinding
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.extensions.hide
import co.valmera.app.utils.extensions.highlight
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isGreaterThan
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.toVisibility
import java.util.Locale
import javax.inject.Inject
import kotlin.math.ceil

class SmsRechargeActivity : BaseActivity(), SmsRechargeView {

    @Inject
    lateinit var presenter: SmsRechargeMvpPresenter<SmsRechargeView>
    private lateinit var binding: ActivitySmsRechargeBinding

    /**
     * Re-reads the edit field on every access, so it always reflects the current text; an empty
     * field counts as 0.
     */
    private val amount: Long get() = if (TextUtils.isEmpty(binding.etRechargeCount.text)) 0 else binding.etRechargeCount.text.toString().toLong()
    /**
     * Both cached responses stay null until the presenter delivers them, and handlers return early
     * while the one for the current mode is missing.
     */
    private var smsDetails: SmsDetailsModel.SmsDetailsData? = null
    private var liveStreamData: LiveStreamResponseModel? = null
    /**
     * Fixed once in onCreate from LIVE_PARAM; it picks the branch in every handler and in
     * onActivityResult.
     */
    private var isLive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySmsRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must precede any presenter call below, because it both fills the lateinit
        // presenter and attaches this view.
        injectDependencies()
        // The help redirect runs before the mode or permission is checked; finish plus return
        // keeps the rest of onCreate from running on a closing activity.
        if (presenter.shouldRedirectToHelp()) {
            val deeplinkModel = presenter.organizationDetails?.helpAndSupport?.deeplink
            deeplinkModel?.let {
                DeeplinkNavigator.openDeeplink(this, it, presenter.getCurrentUser().type)
            }
            finish()
            return
        }
        isLive = intent.getBooleanExtra(LIVE_PARAM, false)
        setupClickListeners()
        // Without permission the activity shows a toast and closes, so neither details fetch is
        // ever issued.
        if (presenter.hasRechargePermission()) {
            if (isLive) {
                presenter.fetchLiveStreamDetails()
            } else {
                presenter.fetchSmsDetails()
            }
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    override fun onDestroy() {
        // Detaches the presenter before super.onDestroy.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resets every summary label to 0 and clears the input, so a reload starts from an empty
     * recharge. The three quick-add labels show 1x, 2x and 5x minimumSMS, e.g. 100 gives +100,
     * +200 and +500, matching the SMS branches of the click handlers.
     */
    override fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?) {
        this.smsDetails = smsDetails
        binding.tvLeftLabel.text = getString(R.string.sms_left)
        binding.tvLeftCount.text = smsDetails!!.smsLeft.toString()
        binding.tvAddFirst.text = String.format("+ %d", smsDetails.minimumSMS)
        binding.tvAddSecond.text = String.format("+ %d", smsDetails.minimumSMS.times(2))
        binding.tvAddThird.text = String.format("+ %d", smsDetails.minimumSMS.times(5))
        binding.tvInfo.text = smsDetails.text
        binding.tvRechargeCount.text = "0"
        binding.tvTotalAmount.text = "0"
        binding.tvCostAmount.text = "0"
        binding.tvTaxAmount.text = "0"
        binding.etRechargeCount.text = null
        binding.btnRecharge.text = getString(R.string.recharge)

        binding.tvTotalLabel.text = getString(R.string.total_sms)
        // The tax row is shown only for a positive tax; the percentage label receives the raw tax
        // value.
        smsDetails.tax!!.let { tax ->
            if (tax > 0) {
                binding.layoutGst.visibility = View.VISIBLE
                binding.tvGstPercent.text = getString(R.string.gst_percent, smsDetails.tax)
            } else {
                binding.layoutGst.visibility = View.GONE
            }
        }
        updateSmsSummary()
    }

    override fun onSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Mirrors showSmsDetails for live hours, but its quick-add multiples are 1x, 2x and 4x
     * minimumLive, e.g. 2 gives +2, +4 and +8. The tax row stays untouched when tax is null.
     */
    override fun showLiveStreamData(liveStreamData: LiveStreamResponseModel){
        this.liveStreamData = liveStreamData

        binding.tvLeftLabel.text = getString(R.string.duration_left)
        binding.tvLeftCount.text = liveStreamData.data?.durationLeft
        binding.tvAddFirst.text = String.format("+ %d", liveStreamData.data?.minimumLive)
        binding.tvAddSecond.text = String.format("+ %d", liveStreamData.data?.minimumLive!!.times(2))
        binding.tvAddThird.text = String.format("+ %d", liveStreamData.data?.minimumLive!!.times(4))
        binding.tvInfo.text = liveStreamData.data?.text
        binding.tvRechargeCount.text = "0"
        binding.tvTotalAmount.text = "0"
        binding.tvCostAmount.text = "0"
        binding.tvTaxAmount.text = "0"
        binding.etRechargeCount.text = null
        binding.btnRecharge.text = getString(R.string.recharge)

        binding.tvTotalLabel.text = getString(R.string.total_duration_in_hrs)
        liveStreamData.data?.tax?.toFloat()?.let {
            binding.layoutGst.visibility = (it > 0).toVisibility()
            if (it > 0) {
                binding.tvGstPercent.text = getString(R.string.gst_percent, it)
            }
        }

        updateLiveSummary()
    }

    override fun onLiveRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(RESULT_OK, Intent())
        finish()
    }

    // The default locale may format with a comma as decimal separator
    private fun roundToTwoDecimals(value: Float): Float {
        val roundedString = String.format(Locale.getDefault(), "%.2f", value)
        return roundedString.replace(",", ".").toFloat()
    }

    /**
     * Request code 6009 here must match the check in onActivityResult. The id extra carries the
     * recharge count as a string, and idLabel names the kind of purchase.
     */
    private fun startPayment(amount: Long, id: Long, idLabel: String) {
        Log.d("amount", amount.toString())
        startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", id.toString())
                .putExtra("PARAM_ID_LABEL", idLabel), 6009)
    }

    private fun injectDependencies() = getActivityComponent().inject(this).run {
        presenter.attachView(this@SmsRechargeActivity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 6009 is handled. A result without the payment id
        // extra shows an error and records nothing.
        if (requestCode == 6009 && resultCode == RESULT_OK) {
            val razorpayId = data?.getStringExtra("PARAM_RAZORPAY_ID")
            if (data == null || razorpayId == null) {
                showError(R.string.error_occured)
                return
            }
            // Uses PARAM_ID from the result when it parses as a Long, otherwise the count
            // currently in the edit field; the amount comes from the result and defaults to 0.
            val id = data.getStringExtra("PARAM_ID")?.toLongOrNull() ?: amount
            if (isLive) {
                presenter.rechargeLiveStream(razorpayId, data.getLongExtra("PARAM_AMOUNT", 0), id)
            } else {
                presenter.rechargeSms(razorpayId, data.getLongExtra("PARAM_AMOUNT", 0), id)
            }
        }
    }

    /**
     * The title depends on the mode, so it has to be called after isLive is set.
     */
    private fun setupToolbar(isLiveRecharge: Boolean = false) {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            if (isLiveRecharge) title = getString(R.string.recharge_live)
            else title = getString(R.string.sms_recharge_header)
        }
    }

    private fun setupClickListeners() {
        setupToolbar(isLive)
        binding.tvAddFirst.setOnClickListener(::onFirstQuickAddClick)
        binding.tvAddSecond.setOnClickListener(::onSecondQuickAddClick)
        binding.tvAddThird.setOnClickListener(::onThirdQuickAddClick)
        binding.tvClear.setOnClickListener(::onClearAmountClick)
        binding.btnRecharge.setOnClickListener(::onRechargeClick)
    }

    /**
     * Quick adds accumulate: each tap adds its step to the current count instead of replacing it,
     * e.g. 3 then +2 gives 5, and the summary is recomputed right away.
     */
    private fun onFirstQuickAddClick(view: View) {
        if (isLive) {
            if (liveStreamData?.data == null) return
            binding.etRechargeCount.setText((amount.plus(this.liveStreamData?.data?.minimumLive!!)).toString())
            updateLiveSummary()
            return
        }
        if (smsDetails == null) return
        binding.etRechargeCount.setText((amount.plus(smsDetails!!.minimumSMS)).toString())
        updateSmsSummary()
    }

    private fun onSecondQuickAddClick(view: View) {
        if (isLive) {
            if (liveStreamData?.data == null) return
            binding.etRechargeCount.setText((amount.plus(this.liveStreamData?.data?.minimumLive?.times(2)!!)).toString())
            updateLiveSummary()
            return
        }
        if (smsDetails == null) return
        binding.etRechargeCount.setText((amount.plus(smsDetails!!.minimumSMS.times(2))).toString())
        updateSmsSummary()
    }

    private fun onThirdQuickAddClick(view: View) {
        if (isLive) {
            if (liveStreamData?.data == null) return
            binding.etRechargeCount.setText((amount.plus(this.liveStreamData?.data?.minimumLive?.times(4)!!)).toString())
            updateLiveSummary()
            return;
        }
        if (smsDetails == null) return
        binding.etRechargeCount.setText((amount.plus(smsDetails!!.minimumSMS.times(5))).toString())
        updateSmsSummary()
    }

    /**
     * Clearing empties the field, so amount reads 0 and the summary shows zero totals with the
     * clear label dimmed.
     */
    private fun onClearAmountClick(view: View) {
        binding.etRechargeCount.setText(null)
        if(isLive) {
            updateLiveSummary()
            return
        }
        updateSmsSummary()
    }

    /**
     * Rejects a zero count first, then validates and prices per mode before starting the payment.
     */
    private fun onRechargeClick(view: View) {
        if (amount == 0L) {
            showError(R.string.select_non_zero_value)
            return
        }
        if (isLive) {
            if (liveStreamData?.data == null) return
            // The minimum is outstanding negative credits plus minimumLive, e.g. 3 + 2 = 5, so a
            // request for 4 hours is refused.
            val minimumLiveHours = (liveStreamData?.data?.negativeCredits?.toLong() ?: 0L) + (liveStreamData?.data?.minimumLive!!)
            Log.d("mincredits", minimumLiveHours.toString())
            if (amount < minimumLiveHours) {
                showErrorMessage(getString(R.string.minimun_recharge_should_be_of, minimumLiveHours))
                return
            }

            // Cost and tax are each rounded to two decimals before summing, the same steps as
            // updateLiveSummary, so the charged total equals the displayed one. Example: 10 hours
            // at 50 per hour with 18% tax gives 500.00 + 90.00 = 590.00, sent as 59000.
            val costBeforeTax = amount.toFloat() * liveStreamData?.data?.perLiveCost!!
            val roundedCostBeforeTax = roundToTwoDecimals(costBeforeTax)
            val tax = liveStreamData?.data?.tax!! * roundedCostBeforeTax / 100
            val roundedTax = roundToTwoDecimals(tax)
            val total: Float = roundedCostBeforeTax + roundedTax
            startPayment( (total * 100).toLong(), amount,"Live Recharge")
            return
        }
        if (smsDetails == null) return
        // The SMS cost here is count times perSmsCost, tax is rounded to two decimals, and the
        // total is truncated with toLong before being sent as the payment amount.
        val cost: Float = amount.toFloat() * smsDetails!!.perSmsCost
        val sgst: Float = smsDetails?.tax!! * cost / 100
        val total: Float = cost + roundToTwoDecimals(sgst)
        startPayment(total.toLong(), amount, "SMS Recharge")
    }

    /**
     * Recomputes the live summary from the current count and cached pricing. Each figure is
     * rounded to two decimals before formatting. The clear label is dimmed only when the count is
     * 0.
     */
    private fun updateLiveSummary() {
        if (liveStreamData?.data == null) return
        binding.tvRechargeCount.text = amount.toString()
        val costBeforeTax = amount.toFloat() * liveStreamData?.data?.perLiveCost!!
        val roundedCostBeforeTax = roundToTwoDecimals(costBeforeTax)
        val taxAmount = liveStreamData?.data?.tax!! * roundedCostBeforeTax / 100
        val roundedTaxAmount = roundToTwoDecimals(taxAmount)
        val totalAmount = roundedCostBeforeTax + roundedTaxAmount
        binding.tvCostAmount.text = CurrencyFormatter.getInstance().format(roundedCostBeforeTax.toString())
        binding.tvTaxAmount.text = CurrencyFormatter.getInstance().format(roundedTaxAmount.toString())
        binding.tvTotalAmount.text = CurrencyFormatter.getInstance().format(totalAmount.toString())
        binding.btnRecharge.text = getString(R.string.recharge_for, CurrencyFormatter.getInstance().format(roundToTwoDecimals(totalAmount).toString(),2))
        if (amount == 0L) binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun updateSmsSummary() {
        if (smsDetails == null) return
        binding.tvRechargeCount.text = amount.toString()
        // Here perSmsCost is divided by 100 before applying the count. The tax is a percentage of
        // that cost, and only the tax is rounded before it is added to the total.
        val cost: Float = amount.toFloat() * smsDetails!!.perSmsCost / 100
        val sgst: Float = smsDetails?.tax!! * cost / 100
        val total: Float = cost + roundToTwoDecimals(sgst)
        binding.tvCostAmount.text = CurrencyFormatter.getInstance().format(cost.toString(), 0)
        binding.tvTaxAmount.text = CurrencyFormatter.getInstance().format(roundToTwoDecimals(sgst).toString())
        binding.tvTotalAmount.text = CurrencyFormatter.getInstance().format(total.toString())
        binding.btnRecharge.text = getString(R.string.recharge_for, CurrencyFormatter.getInstance().format(total.toString(),2))
        if (amount == 0L) binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

        // The estimated-days line starts hidden on every update. It appears again only when the
        // organization's SMS-cost flag is on, the field holds text and the average daily
        // consumption is above zero.
        binding.tvSmsDaysLeft.hide()
        val isLpEnabled = presenter.organizationDetails?.isSmsCostEnabled.isTrue()
        if (isLpEnabled) {
            if (binding.etRechargeCount.text.toString().isNotEmpty()) {
                val isVisible = smsDetails != null && smsDetails?.averageSmsConsumed.isGreaterThan(0)
                binding.tvSmsDaysLeft.visibility = isVisible.toVisibility()
                if (isVisible) {
                    // Days are the entered count divided by the average consumption, rounded up,
                    // e.g. 500 SMS at 30 per day gives 16.67, shown as 17; the number is
                    // highlighted inside the label.
                    val estimatedNoOfDays = (ceil(binding.etRechargeCount.text.toString().toDouble() / (smsDetails?.averageSmsConsumed ?: 1 )).toInt()).toString()
                    binding.tvSmsDaysLeft.text = getString(R.string.sms_recharge_estimated_days, estimatedNoOfDays).highlight(estimatedNoOfDays)
                }
            }
        }
    }

    companion object {
        /**
         * Key of the boolean extra that a caller sets to open the live-stream mode; it defaults to
         * SMS when absent.
         */
        private const val LIVE_PARAM = "live"
    }
}
