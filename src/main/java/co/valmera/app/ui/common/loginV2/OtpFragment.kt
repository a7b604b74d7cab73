/*
 * Runs the one-time-code step of login: it requests a code for a phone number or email address,
 * counts down to a resend option, and sends the entered or received code onward. Credentials
 * arrive through setCredentialsValue, whose observable delegate picks email or mobile mode and
 * reruns initViews, and initViews asks LoginViewModel for a code. The view model's response
 * LiveData drives the screen: loading hides the retry options, errors open dialogs or an error
 * sheet, and success stores the session id and starts a one-second countdown. A code typed in or
 * delivered through the local "INTENT_FILTER_SMS" broadcast reaches verifyOtp. verifyOtp either
 * returns the code as the activity result or passes it to the host's OtpSubmitListener.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.truecaller.android.sdk.TrueProfile
import co.valmera.app.databinding.OtpBinding
import co.valmera.app.ui.common.utils.dialogs.AlternateOptionDialog
import co.valmera.app.ui.common.utils.dialogs.InfoDialog
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import co.valmera.app.utils.ViewUtils
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.utils.AppSignatureHelper
import com.otpless.views.OtplessResult

class OtpFragment : BaseFragment(), LoginPageCallbacks {

    /**
     * The delegate object is kept in a field so that assigning receivedCredentials runs
     * CredentialsProperty.afterChange.
     */
    private val credentialsDelegate = CredentialsProperty(null)
    private var receivedCredentials by credentialsDelegate
    /**
     * Chooses the back-press route and is passed on as the isManualOtp argument of onOtpSubmit.
     */
    private var retryViaCall = false
    private val viewCache = mutableMapOf<Int, View>()
    private var callbacks: OtpCallbacks? = null
    private var submitListener: OtpSubmitListener? = null

    private var isEmailMode = false
    private var isMobileMode = false


    /**
     * 0 means the code goes to a mobile number and 1 means it goes to an email address; initViews
     * recomputes it from isMobileMode.
     */
    private var otpMode = 0
    private val manualOtpEnabled = AppConstants.TriState.NO.value

    /**
     * The host activity implements this; onAttach picks it up through a cast.
     */
    interface OtpSubmitListener {
        fun onOtpSubmit(
            credentials: String = "",
            otp: String = "",
            otpMode: Int,
            sessionId: Long = -1,
            isManualOtp: Boolean = false,
            trueProfile: TrueProfile? = null,
            pkceParams: PkceParams? = null
        )

        fun onLoginSubmit(loginType: Int, otplessResponse: OtplessResult? = null, trueProfile: TrueProfile? = null) {}
    }


    /**
     * Also taken from the host context in onAttach; when the host does not implement it, every
     * call through callbacks is skipped.
     */
    interface OtpCallbacks {
        fun onRetryVerification()
        fun onLoginRetry()
        fun onManualEntry()
        fun onCredentialsPrefilled(data: Bundle)
    }

    private var credentials: String? = null
    private var activityToken: String? = null

    /**
     * Starts as the createInstance argument; handleOtpResponse can overwrite it. validateAndVerify
     * blocks typed codes in mobile mode while it is 0.
     */
    private var manualOtpFlag = AppConstants.TriState.YES.value
    private var attemptCount: Int = 0
    private var eventType: String? = null
    private var handler: Handler? = null
    /**
     * Seconds left before the resend options appear; resetCountdown sets it to 46 for SMS or 16
     * for a call.
     */
    private var countdownSeconds = 46
    private var countryIso: String? = null
    private var maxRetryCount: Int = AppConstants.TriState.NO.value
    private var smsReceiver: SMSBroadcastReceiver? = null
    private var sessionId: Long = 0

    /**
     * Set in onStop when a countdown tick was still queued, so that onStart can resume the
     * countdown.
     */
    private var resendPending = false

    private var mobileDescription: String? = null
    private var emailDescription: String? = null
    private var heading: String? = null
    private var resendRunnable: Runnable? = null
    private val countdownHandler = Handler()
    private var countdownIsCall = false

    /**
     * Reacts to each assignment of receivedCredentials. It copies the value into credentials and
     * sets the modes. Email is detected with ViewUtils.isValidEmail, and any other value counts as
     * mobile.
     */
    inner class CredentialsProperty(initialValue: String?) :
        ObservableProperty<String?>(initialValue) {

        override fun afterChange(
            property: KProperty<*>,
            oldValue: String?,
            newValue: String?
        ) {

            // The UI is rebuilt only while the fragment is attached and shown. A value set before
            // then is held only in receivedCredentials, so no code is requested for it here.
            if (isAdded && isVisible) {
                credentials = newValue
                isEmailMode = ViewUtils.isValidEmail(credentials)
                if (isEmailMode) otpMode = 1
                isMobileMode = !isEmailMode
                initViews(null)
            }
        }
    }


    lateinit var otpBinding: OtpBinding


    companion object {

        /**
         * The argument keys written here are read back in initViews, so their spellings must match
         * there.
         */
        fun createInstance(
            manualOtp: Int,
            otpEventType: AppConstants.AnalyticsEvent,
            countryExtension: String?
        ): OtpFragment {

            val otpFragment = OtpFragment()
            val bundle = Bundle()
            bundle.putInt("param_manual_otp", manualOtp)
            bundle.putString("PARAM_OTP_EVENT_TYPE", otpEventType.eventType)
            bundle.putString("PARAM_COUNTRY_EXT", countryExtension)
            otpFragment.arguments = bundle

            return otpFragment
        }
    }

    private lateinit var viewModel: LoginViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement the interface gives null here.
        callbacks = context as? OtpCallbacks

        submitListener = context as? OtpSubmitListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        otpBinding = OtpBinding.inflate(inflater, container, false)
        val view = otpBinding.root
        // Injection must come before ViewModelProvider because viewModelFactory is supplied by it.
        // observeViewModel also needs the view lifecycle owner, which exists once onCreateView
        // runs.
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java]

        observeViewModel()
        initViews(view)

        smsReceiver = SMSBroadcastReceiver()

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        smsReceiver = null
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume, so codes are only delivered
        // while the screen is in the foreground.
        smsReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts a new SMS Retriever session and registers the receiver. smsReceiver
        // is null only after onDestroy.
        smsReceiver?.let {
            startSmsRetriever()
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(it, IntentFilter("INTENT_FILTER_SMS"))
        }
    }

    override fun onStart() {
        super.onStart()
        // The countdown resumes with the same mode. startCountdown subtracts one second on entry,
        // so each stop and start drops one extra second from the count.
        if (resendPending) {
            resendPending = false
            startCountdown(isCall = countdownIsCall)
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes the queued tick so the countdown does not run while stopped; a non-null runnable
        // means a tick was pending.
        resendRunnable?.let { countdownHandler.removeCallbacks(it) }
        resendPending = resendRunnable != null
    }

    override fun onBackPressed() {
        if (retryViaCall) {
            callbacks?.onRetryVerification()
        } else {
            callbacks?.onManualEntry()
        }
    }


    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

        // Only toggles the verify button. Length checks happen on click in validateAndVerify.
        override fun afterTextChanged(arg0: Editable) {
            updateVerifyButtonState()
        }
    }


    private fun observeViewModel() {
        viewModel.responseLiveData().observe(viewLifecycleOwner) {
            handleOtpStateChanged(it)
        }
    }

    /**
     * Routes each code-request state to the UI. LOADING with no network only shows a toast and
     * leaves the views unchanged.
     */
    private fun handleOtpStateChanged(state: Resource<GenerateOtpResponse>) {
        when (state.status) {
            ResourceStatus.LOADING -> {
                if (!isNetworkConnected()) {
                    showToast(R.string.no_internet_error)
                    return
                }
                updateViewVisibility(false)
                showToast(R.string.lbl_otp_generate_msg)
            }

            ResourceStatus.ERROR -> {
                state.error?.let {
                    val error = it as ResourceError
                    error.exception?.let { exception ->
                        val creditsExhausted =
                            viewModel.dataManager()?.orgSettingsResponse?.data?.creditsExhausted
                        // Case 402 applies only when org settings flag exhausted credits and the
                        // error body is not empty. The title and description are read from the
                        // body's data.error object, and an absent object gives empty strings.
                        if (ViewUtils.isTrue(creditsExhausted) && exception.code == 402
                            && ViewUtils.isNotEmpty(exception.errorBody.toString())) {
                            val errorObj = exception.errorBody?.getJSONObject("data")?.getJSONObject("error")
                            val title = errorObj?.optString("title") ?: ""
                            val description = errorObj?.optString("description") ?: ""
                            showLoginError(title, description)
                            return
                        }

                        // Case 424 outside the alternate flow opens the alternate-option dialog
                        // only if org settings allow it; otherwise it falls through to the generic
                        // error.
                        if (!viewModel.isAlternateFlow() && exception.code == 424) {
                            val showAlternateOption =
                                viewModel.dataManager().orgSettingsResponse?.data?.toShowAlternateOption
                            if (ViewUtils.isTrue(showAlternateOption)) {
                                showAlternateOptionDialog()
                                return
                            }
                        }

                        // Any error without an exception shows nothing.
                        onError(error.exception?.errorMessage)
                    }
                }
            }

            // Stores the session id and restarts a fresh 46-second SMS countdown: 45 seconds are
            // shown, and resend appears on the 46th tick.
            ResourceStatus.SUCCESS -> {
                state.data?.let { handleOtpResponse(it) }
                resetCountdown(false)
                startCountdown(false)
            }

            else -> {}
        }
    }


    /**
     * Runs from onCreateView and again after every credentials change. It resets the input, the
     * attempt count and the verify button, then loads org settings and arguments and requests a
     * code. view is not used, so passing null is allowed.
     */
    override fun initViews(view: View?) {
        setClickListeners()
        viewModel.setAppHash(getAppHash())

        otpBinding.otpEt.requestFocus()
        otpBinding.otpEt.setText("")
        otpBinding.termsTv.visibility = View.GONE
        attemptCount = 0

        ViewUtils.setEnabledState(otpBinding.llVerifyOtp, false)
        otpBinding.llVerifyOtp.setState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)

        // Before credentials are set, both modes are false, so this yields 1.
        otpMode = if (isMobileMode) 0 else 1

        val manualOtpSettingsResp = viewModel.dataManager().orgSettingsResponse
        if (manualOtpSettingsResp != null) {
            val data = manualOtpSettingsResp.data
            if (data != null) {
                countryIso = data.countryISO
                maxRetryCount = data.retryOtpCount
                mobileDescription = data.otpDescriptionForMobile
                emailDescription = data.otpDescriptionForEmail
                heading = data.otpHeading
            }
        }

        // A non-empty country extension argument overrides countryISO from org settings.
        arguments?.apply {
            manualOtpFlag = getInt("param_manual_otp")
            eventType = getString("PARAM_OTP_EVENT_TYPE")

            if (ViewUtils.isNotEmpty(getString("PARAM_COUNTRY_EXT")))
                countryIso = getString("PARAM_COUNTRY_EXT")

        }

        if (isMobileMode || isEmailMode) {

            // Builds the highlighted target for the description. In mobile mode it reads
            // "+<countryIso>-<credentials>", and in email mode it is the address alone.
            val content = "<font color='#000000'>" + (if (isMobileMode) "+$countryIso-$credentials" else credentials) + "</font>"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                otpBinding.verifyInfoDescTv.text = Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, content),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                otpBinding.verifyInfoDescTv.text = Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, content)
                )
            }

            if (isMobileMode) {
                otpBinding.verifyHeadingTv.text = getString(R.string.verify_your_mobile_number)
            } else {
                otpBinding.verifyHeadingTv.text = getString(R.string.verify_your_email_address)
            }
        }

        // A code is requested only when credentials, eventType and a request type are all
        // non-null. On the first pass from onCreateView, credentials is usually still null.
        credentials?.let {
            eventType?.let { event ->
                getSmsRequestType()?.let { reqType ->
                    viewModel.requestOtp(credentials = it, otpModeVia = otpMode,
                        autoRead = false, eventType = event, reqType = reqType, iso = countryIso ?: "")
                }
            }
        }

        // Removing the watcher first keeps one watcher attached, since initViews can run many
        // times.
        otpBinding.otpEt.removeTextChangedListener(textWatcher)
        otpBinding.otpEt.addTextChangedListener(textWatcher)
    }

    /**
     * Puts the whole broadcast text in the field and verifies it directly. It skips the
     * four-character and manual-entry checks of validateAndVerify.
     */
    private fun fillOtpAndVerify(otp: String) {
        otpBinding.otpEt.setText(otp)
        verifyOtp(otp)
    }

    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        /**
         * A broadcast without a non-null "PARAM_SMS" extra prompts the user to type the code.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("PARAM_SMS")) {
                val messageText = intent.getStringExtra("PARAM_SMS")
                if (messageText != null) {
                    fillOtpAndVerify(messageText)
                    return
                }
            }
            showMessage(R.string.please_enter_otp)
        }
    }



    private fun setClickListeners() {
        otpBinding.resendCodeTv.setOnClickListener { onRetryRequested() }
        otpBinding.otpEt.setOnClickListener { it.requestFocus() }
        otpBinding.llVerifyOtp.setOnClickListener { validateAndVerify() }
        otpBinding.manualOtpTv.setOnClickListener { onManualOtpRequest() }
        otpBinding.verifyHeader.setOnClickListener { showOtpInfoDialog() }
    }

    fun setRetryCall(isCall: Boolean) {
        retryViaCall = isCall
    }

    /**
     * Assigning through the delegate triggers CredentialsProperty.afterChange.
     */
    fun setCredentialsValue(value: String?) {
        receivedCredentials = value
    }

    /**
     * Returns the first signature hash from AppSignatureHelper, or null if there is none.
     * initViews hands it to the view model before requesting a code.
     */
    fun getAppHash(): String? {
        return AppSignatureHelper(requireContext()).appSignatures.firstOrNull()
    }

    /**
     * Starts a Play services SMS Retriever session; success and failure are only logged.
     */
    fun startSmsRetriever() {
        val client = SmsRetriever.getClient(requireActivity())
        val task = client.startSmsRetriever()
        task.addOnSuccessListener { Log.e("SMS", "success") }
        task.addOnFailureListener { Log.d("SMS", "failure") }
    }

    /**
     * Sends the code on by one of two routes, chosen by whether the host LoginBottomSheetActivity
     * has a token.
     */
    private fun verifyOtp(otp: String) {
        handler?.removeCallbacksAndMessages(null)

        hideKeyboard()

        // This cast is null for any other host activity, and then the listener route is used.
        val ctx = activity as? LoginBottomSheetActivity
        val token = ctx?.getOtp()
        activityToken = token

        // With a token, the code, session id and 0/1 channel flags go back as RESULT_OK, and the
        // activity finishes without calling the listener.
        if (token != null) {
            val dataIntent = Intent()
            val bundle = Bundle()

            bundle.putString("param_otp_token", otp)
            bundle.putLong("param_session_id", sessionId)
            bundle.putInt("param_via_sms", if (isMobileMode) 1 else 0)
            bundle.putInt("param_via_email", if (isEmailMode) 1 else 0)

            dataIntent.putExtras(bundle)
            ctx?.setResult(Activity.RESULT_OK, dataIntent)
            ctx?.finish()
            return
        }

        if (isEmailMode)
            otpBinding.llVerifyOtp.setLoading(true, getString(R.string.verifying_email))
        else
            otpBinding.llVerifyOtp.setLoading(true, getString(R.string.verifying_mobile_no))

        // Only one login field keeps the value: phone in mobile mode, credential otherwise. The
        // other is cleared to an empty string.
        credentials?.let {
            if (isMobileMode) {
                viewModel.dataManager().setLoginPhone(it)
                viewModel.dataManager().setLoginCredential("")
            } else {
                viewModel.dataManager().setLoginPhone("")
                viewModel.dataManager().setLoginCredential(it)
            }
            // retryViaCall fills the isManualOtp parameter.
            submitListener?.onOtpSubmit(it, otp, otpMode, sessionId, retryViaCall)
            // The verify button leaves its loading state 800 ms after submission, whatever the
            // outcome.
            Handler().postDelayed({
                resetVerifyButton()
            }, 800)
        }
    }

    private fun resetVerifyButton() {
        if (!isAdded && !isVisible) return
        otpBinding.llVerifyOtp.setState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)
    }

    /**
     * Asks for a call-based or manual code with autoRead true and the current attempt count. If
     * manual OTP is not enabled, it only shows a message.
     */
    private fun onManualOtpRequest() {
        if (manualOtpEnabled == AppConstants.TriState.YES.value) {
            credentials?.let { c ->
                getSmsRequestType()?.let { type ->
                    viewModel.requestCall(
                        credentials = c, otpModeVia = otpMode, autoRead = true,
                        eventType = eventType, countDownState = attemptCount, reqType = type, iso = countryIso ?: ""
                    )

                }
            }
        } else {
            showMessage(R.string.this_feature_not_available)
        }
    }

    /**
     * Hides the resend link at once, then asks the view model for a new code with autoRead false
     * and the attempt count reached so far.
     */
    override fun onRetryRequested() {
        otpBinding.resendCodeTv.visibility = View.GONE
        credentials?.let { c ->
            getSmsRequestType()?.let { type ->
                viewModel.requestCall(
                    credentials = c, otpModeVia = otpMode, autoRead = false,
                    eventType = eventType, countDownState = attemptCount, reqType = type, iso = countryIso ?: ""
                )
            }
        }
    }

    /**
     * manualOtpFlag changes only when the response marks manual OTP as true; a false or absent
     * value keeps the previous flag.
     */
    private fun handleOtpResponse(data: GenerateOtpResponse) {
        sessionId = data.sessionId

        if (ViewUtils.isTrue(data.isManualOtp)) {
            manualOtpFlag = data.isManualOtp
        }
    }

    /**
     * Because startCountdown subtracts one on entry, 46 gives 45 visible seconds and 16 gives 15.
     */
    private fun resetCountdown(isCall: Boolean) {
        countdownSeconds = if (isCall) 16 else 46
    }

    /**
     * Schedules one tick a second later. Each tick shows the remaining seconds and reschedules
     * itself. The tick at zero increments attemptCount and shows the retry options.
     */
    private fun startCountdown(isCall: Boolean) {
        countdownSeconds -= 1
        countdownIsCall = isCall
        // Clearing resendRunnable first lets onStop see that no tick is queued.
        val runnable = Runnable {
            resendRunnable = null
            // If the fragment is no longer shown, the chain stops here and is not rescheduled.
            if (isAdded && isVisible) {
                // Setting countdownSeconds to 0, as validateAndVerify does, ends the countdown on
                // the next tick.
                if (countdownSeconds <= 0) {
                    attemptCount++
                    updateViewVisibility(true)
                } else {
                    otpBinding.retryTv.visibility = View.VISIBLE
                    otpBinding.retryTv.setTextColor(resources.getColor(R.color.gray100))
                    if (isCall) {
                        otpBinding.retryTv.text =
                            getString(R.string.retry_via_call_in_seconds, countdownSeconds.toString())
                    } else {
                        otpBinding.retryTv.text =
                            getString(R.string.resend_code_in, countdownSeconds.toString())
                    }
                    startCountdown(isCall)
                }
            }
        }
        resendRunnable = runnable
        countdownHandler.postDelayed(runnable, 1000)
    }

    /**
     * showRetry true swaps the countdown text for the resend link and, if manual OTP is enabled,
     * the manual option. false hides them.
     */
    private fun updateViewVisibility(showRetry: Boolean) {
        // The terms text appears once the attempts reach the org's retry limit, and stays visible
        // until initViews runs again.
        if (attemptCount >= maxRetryCount) {
            otpBinding.termsTv.visibility = View.VISIBLE
        }
        if (showRetry) {
            otpBinding.retryTv.visibility = View.GONE
        }
        otpBinding.resendCodeTv.visibility = ViewUtils.toVisibility(showRetry)
        if (manualOtpEnabled == AppConstants.TriState.YES.value) {
            otpBinding.manualOtpTv.visibility = ViewUtils.toVisibility(showRetry)
            otpBinding.orContainer.visibility = ViewUtils.toVisibility(showRetry)
        }
    }

    /**
     * Enabled for any non-empty input.
     */
    private fun updateVerifyButtonState() {

        val verifyButton = otpBinding.llVerifyOtp
        val inputText = otpBinding.otpEt.text.toString()

        ViewUtils.setEnabledState(verifyButton, inputText.isNotEmpty())
    }

    /**
     * Runs when verify is clicked. A four-character code is verified. Any other length shows an
     * error for two seconds and hides the retry options meanwhile.
     */
    private fun validateAndVerify() {
        // Typed codes are refused in mobile mode when manualOtpFlag is 0, except for credentials
        // equal to this literal.
        if (credentials != "5550100123"
            && manualOtpFlag == 0
            && otpMode == 0) {

            showToast(R.string.manual_entry_otp_has_been_disabled_by_app_owner)
            return
        }

        val otpCode = otpBinding.otpEt.text.toString()

        // Zeroing the countdown stops the visible count at its next tick and lets the error
        // handler below show the retry options.
        if (otpCode.length == 4) {
            countdownSeconds = 0
            verifyOtp(otpCode)
            return
        }

        // An empty input shows please_enter_valid_otp, and any other wrong length shows wrong_otp.
        otpBinding.tvErrorInfo.visibility = View.VISIBLE

        if (otpCode.isEmpty()) {
            otpBinding.tvErrorInfo.text = getString(R.string.please_enter_valid_otp)
        } else {
            otpBinding.tvErrorInfo.text = getString(R.string.wrong_otp)
        }

        ViewUtils.animateIn(otpBinding.tvErrorInfo)

        otpBinding.resendCodeTv.visibility = View.GONE
        otpBinding.manualOtpTv.visibility = View.GONE
        otpBinding.orContainer.visibility = View.GONE

        // After two seconds the options are shown again only if the countdown has already ended.
        Handler().postDelayed({
            otpBinding.tvErrorInfo.visibility = View.GONE

            if (countdownSeconds <= 0) {
                if (manualOtpEnabled == AppConstants.TriState.YES.value) {
                    otpBinding.manualOtpTv.visibility = View.VISIBLE
                    otpBinding.orContainer.visibility = View.VISIBLE
                }
                otpBinding.resendCodeTv.visibility = View.VISIBLE
            }
        }, 2000)
    }

    /**
     * Empties viewCache; onDestroyView calls it when the view goes away.
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Primary action asks the host to prefill credentials with the "param_prefilled_cred" flag;
     * secondary goes to manual entry.
     */
    private fun showAlternateOptionDialog() {
        val dialog = AlternateOptionDialog(requireContext(), null, object : AlternateOptionDialog.Listener {
                override fun onPrimaryAction() {
                    callbacks?.onCredentialsPrefilled(Bundle().apply {
                        putString("param_prefilled_cred", "1")
                    })
                }

                override fun onSecondaryAction() {
                    callbacks?.onManualEntry()
                }
            })
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * The description depends on the current mode; the heading comes from org settings.
     */
    private fun showOtpInfoDialog() {
        val description = if (isEmailMode) emailDescription else mobileDescription
        InfoDialog(requireContext(), description, heading).show()
    }


    private fun showLoginError(title: String, message: String) {
        // Dismisses any sheet already open, so at most one error sheet is shown.
        loginErrorSheet?.dismiss()
        // Login again hands control to the host's retry callback. Close calls finishAffinity,
        // which finishes this activity and those below it in the task that share its affinity.
        loginErrorSheet = LoginErrorDynamicBottomSheet(
            title = title,
            message = message,
            onLoginAgain = {
                callbacks?.onLoginRetry()
            },
            onClose = {
                requireActivity().finishAffinity()
            }
        )
        loginErrorSheet?.show(childFragmentManager, "LoginErrorDynamicBottomSheet")
    }


    /**
     * Holds the current error sheet so that showLoginError can dismiss it before showing another.
     */
    private var loginErrorSheet: LoginErrorDynamicBottomSheet? = null
}
