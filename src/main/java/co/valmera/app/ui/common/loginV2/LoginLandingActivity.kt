/*
 * Runs the sign-in landing screen. It offers mobile-number or e-mail entry, a shortcut for a saved
 * login, guest entry, and one-tap sign-in through the Truecaller and Otpless SDKs. The chosen
 * credential goes either to a login/registration deeplink or to OtpSubmitHandler. onCreate reads
 * the launch extras and then takes one of two paths: it fetches user details when there is neither
 * a session nor cached org settings, or it builds the screen from the cached settings.
 * LoginViewModel answers through LiveData observers, which rebuild the screen or route to a home
 * screen. setupLoginScreen turns an ACTION_VIEW link's path segments into extras on the activity's
 * own intent, and navigateToHome copies those extras to the student, parent or tutor home screen
 * and then finishes. The fields loginType, countryCode, savedLoginId and the TriState flags are
 * written by readIntentExtras, loadOrgSettings and the click handlers, and are read by the input,
 * hint and activity-result code.
 */
package co.valmera.app.ui.common.loginV2

import co.valmera.app.utils.analytics.Analytics
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Annotation
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import co.valmera.app.utils.PackageUtils
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.TrialLiveClassData
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AppConstants
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.otpless.views.OtplessManager
import com.truecaller.android.sdk.ITrueCallback
import com.truecaller.android.sdk.TrueError
import com.truecaller.android.sdk.TrueProfile
import com.truecaller.android.sdk.TruecallerSDK
import com.truecaller.android.sdk.TruecallerSdkScope
import co.valmera.app.config.ConfigProvider
import co.valmera.app.config.EnvironmentConfig
import co.valmera.app.databinding.LoginLandingBinding
import co.valmera.app.utils.analytics.FunnelEvent
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger


import com.otpless.views.OtplessResult
import co.valmera.app.ui.common.loginV2.ViewPagerTransformer
import co.valmera.app.utils.DeviceUtils
import co.valmera.app.utils.ViewUtils
import java.util.TimeZone

class LoginLandingActivity : BaseActivity() {

    /**
     * Selects the input mode. updateInputMode treats 0 as mobile number and any other value as
     * e-mail, while validateAndSubmitInput treats only 1 as e-mail. The launch extra sets it,
     * loadOrgSettings overwrites it, and the clickable span in buildPrivacyText toggles it between
     * 0 and 1.
     */
    private var loginType = 0
    /**
     * These flags hold AppConstants.TriState int values rather than booleans. They are tested with
     * ViewUtils.isTrue or compared against YES.value, and they stay NO until launch extras or org
     * settings supply a value.
     */
    private var showAlternateOptions: Int = AppConstants.TriState.NO.value
    private var guestLoginEnabled: Int = AppConstants.TriState.NO.value
    private var singleImageEnabled: Int = AppConstants.TriState.NO.value
    /**
     * Set only from org settings in loadOrgSettings. While it is not YES, isTruecallerUsable
     * returns false without touching the SDK.
     */
    private var truecallerEnabled: Int = AppConstants.TriState.NO.value
    /**
     * Gates the WhatsApp entry through isWhatsAppAvailable. It also stops updateInputMode from
     * opening the hint picker automatically.
     */
    private var renderUiForOtpless: Int = AppConstants.TriState.NO.value
    /**
     * Holds the saved mobile number or e-mail. The switchTo handler clears it to "", and it is
     * passed as the input of the registration deeplink, where an empty value makes paramTwo fall
     * back to the login type.
     */
    private var savedLoginId: String? = null
    /**
     * Read from the manifest meta-data in buildTruecallerScope. It is attached to every Truecaller
     * analytics event when present.
     */
    private var truecallerPartnerKey: String? = null
    private var pagerAdapter: LoginPagerAdapter? = null
    /**
     * Reposts itself through scheduleAutoScroll, which gives a 3-second carousel loop. The loop
     * stops once the activity is finishing or when onDestroy removes the callback.
     */
    private val autoScrollRunnable = Runnable {
        if (!isFinishing) {
            advanceCarousel()
            scheduleAutoScroll()
        }
    }
    /**
     * Drives the visibility of the explore-as-guest button in updateViewVisibility. When guest
     * login is disabled and a saved id exists, it keeps whatever value it had before.
     */
    private var isLoginSectionVisible = false
    /**
     * Built in onCreate before setupLoginScreen can request a hint. requestHintCredential does
     * nothing while it is null.
     */
    private var credentialsClient: GoogleApiClient? = null
    private lateinit var viewModel: LoginViewModel
    /**
     * Once the switchTo handler sets this, hasSavedLogin returns false for the rest of this
     * activity's life, so the saved-login shortcut stays hidden.
     */
    private var isSignupMode: Boolean = false
    /**
     * Filled only from the hint picker result in onActivityResult, after the number has been
     * normalised. validateAndSubmitInput substitutes a single space when it is null.
     */
    private var enteredCredential: String? = null
    private lateinit var binding: LoginLandingBinding
    /**
     * Holds the org's countryISO value (or "" when absent). It is shown after a "+" next to the
     * number field and stripped from picked phone numbers in onActivityResult.
     */
    private var countryCode: String = ""
    /**
     * Created lazily on the first onResume, replaced on each checkForAppUpdate call, and created
     * on demand in showRestartUpdateDialog. onDestroy unregisters installStateListener from
     * whichever instance is current.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Assigned in onCreate before TruecallerSDK.init. isTruecallerUsable and the request-code-100
     * result path re-initialise the SDK with it, so it must be set before either runs.
     */
    lateinit var trueScope: TruecallerSdkScope

    /**
     * Registered only for flexible updates in checkForAppUpdate. On DOWNLOADED it opens the
     * restart dialog, which unregisters it again.
     */
    private var installStateListener = InstallStateUpdatedListener { installState ->
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            showRestartUpdateDialog()
        }
    }

    /**
     * Lazy because viewModel is lateinit. The handler is first built from the Otpless or
     * Truecaller callbacks, after onCreate has assigned viewModel.
     */
    private val otpFragment: OtpFragment.OtpSubmitListener by lazy { OtpSubmitHandler(this, null, viewModel) }
    /**
     * Evaluated once on first read and then cached. It reflects renderUiForOtpless at that moment,
     * so later writes from loadOrgSettings do not change it. It requires the Otpless UI flag plus
     * either the consumer or business WhatsApp package to be installed.
     */
    private val isWhatsAppAvailable by lazy {
        ViewUtils.isTrue(renderUiForOtpless) && (PackageUtils.isInstalled(packageManager, "com.whatsapp") ||
                PackageUtils.isInstalled(packageManager, "com.whatsapp.w4b"))
    }

    companion object {
        /**
         * Packs the flags into the extras that readIntentExtras expects, and always marks the
         * launch as coming from the splash screen. The three response strings are added only when
         * non-empty, so navigateToHome's hasExtra checks forward them only in that case. A null or
         * empty countryCode is stored as "IN".
         */
        fun startLoginWithParams(
            context: Context,
            loginType: Int,
            showAlternateOptions: Int,
            isRetryViaCallEnabled: Int,
            isMobileVerificationRequired: Int,
            isParentLoginAvailable: Int,
            countryCode: String?,
            isOtpMandate: Int,
            guestLoginEnabled: Int,
            singleImageEnabled: Int,
            userDetailsResponse: String?,
            isOrgDetailsResponse: String?,
            isHomeTabsResponse: String?,
            tabName: String? = null
        ) {
            val intent = Intent(context, LoginLandingActivity::class.java).apply {
                putExtra("param_login_type", loginType)
                putExtra("param_to_show_alternate_options", showAlternateOptions)
                putExtra("param_is_retry_via_call_enabled", isRetryViaCallEnabled)
                putExtra("param_is_mobile_verification_required", isMobileVerificationRequired)
                putExtra("param_is_parent_login_available", isParentLoginAvailable)
                putExtra("param_otp_mandate", isOtpMandate)
                putExtra("param_guest_login_enabled", guestLoginEnabled)
                putExtra("param_single_image_enabled", singleImageEnabled)
                putExtra("param_is_from_splash_launch", true)
                // Put even when tabName is null. navigateToHome copies this extra without a
                // hasExtra check.
                putExtra("PARAM_TAB_NAME", tabName)
                if (ViewUtils.isNotEmpty(userDetailsResponse)){
                    putExtra("PARAM_IS_USER_DETAILS_RESPONSE", userDetailsResponse)
                }
                if (ViewUtils.isNotEmpty(isOrgDetailsResponse)){
                    putExtra("PARAM_IS_ORG_DETAILS_RESPONSE", isOrgDetailsResponse)
                }
                if (ViewUtils.isNotEmpty(isHomeTabsResponse)){
                    putExtra("PARAM_IS_HOME_TABS_RESPONSE", isHomeTabsResponse)
                }
                if (ViewUtils.isNotEmpty(countryCode)) {
                    putExtra("param_country_code", countryCode)
                }else {
                    putExtra("param_country_code", "IN")
                }
            }
            context.startActivity(intent)
        }

        /**
         * PARAM_EXIT_APP = 1 makes setupLoginScreen finish this activity right after building the
         * screen. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance in the
         * task.
         */
        fun createLoginIntent(activity: BaseActivity): Intent {
            return Intent(activity, LoginLandingActivity::class.java).apply {
                putExtra("PARAM_EXIT_APP", 1)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        /**
         * Clears the whole task, so the login screen becomes its only activity.
         */
        fun createLoginIntentNewTask(activity: BaseActivity): Intent {
            return Intent(activity, LoginLandingActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        fun createIntent(activity: BaseActivity): Intent = createLoginIntentNewTask(activity)

        /**
         * Restarts at the splash screen with a cleared task.
         */
        fun createSplashIntent(activity: BaseActivity): Intent {
            return Intent(activity, KSplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

    }

    /**
     * The order matters. The binding and viewModel must exist before readIntentExtras reads the
     * session and before the observers attach. trueScope must be built before any
     * isTruecallerUsable call. credentialsClient must exist before setupLoginScreen, because
     * updateInputMode may ask for a hint.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LoginLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java]

        readIntentExtras()
        observeViewModel()

        trueScope = buildTruecallerScope()
        TruecallerSDK.init(trueScope)

        OtplessManager.g(this) { otplessResult ->
            onOtplessResult(otplessResult)
        }

        credentialsClient = GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build()

        // With no session and no cached org settings, the screen is not built here. In that case
        // setupLoginScreen is called only by the loginStateLiveData observer once it succeeds.
        if (!viewModel.isLoggedIn() && viewModel.userSession.orgSettings == null) {
            val deviceId = DeviceUtils.getDeviceId(this)
            val timezone = TimeZone.getDefault().id
            viewModel.fetchUserDetails(deviceId, timezone)
        }else {
            setupLoginScreen()
            // Shows a single hero image instead of the carousel. tvText is visible only when the
            // org settings flag single-image mode on, and a missing settings object yields
            // toVisibility(null).
            if (ViewUtils.isTrue(singleImageEnabled)) {
                binding.vHero.visibility = View.VISIBLE
                binding.tvText.visibility = ViewUtils.toVisibility(viewModel.userSession.orgSettings?.data?.let { ViewUtils.isTrue(it.isSingleImageEnabled) })
                binding.tvText.text = viewModel.userSession.orgSettings?.data?.loginText
            } else {
                setupViewPager()
            }
        }

        // Applies only to plain launches (no intent action) for a logged-out user with no pending
        // snackbar message. When WhatsApp or Truecaller can be used, the get-started layout
        // replaces the landing layout.
        if (intent.action == null) {
            if (!viewModel.isLoggedIn() && !intent.hasExtra("PARAM_SNACK_BAR")) {
                if (isWhatsAppAvailable || isTruecallerUsable()) {
                    binding.layoutLanding.visibility = View.GONE
                    binding.layoutGetStarted.apply {
                        root.visibility = View.VISIBLE

                        // When Truecaller is usable and the is_apk resource is not true, the
                        // Truecaller sheet opens at once by simulating a tap on its button.
                        // Otherwise that button is hidden.
                        if (isTruecallerUsable() && !ViewUtils.isTrue(getString(R.string.is_apk))) {
                            tvContinueWithTruecaller.performClick()
                        } else {
                            tvContinueWithTruecaller.visibility = View.GONE
                        }

                        if (!isWhatsAppAvailable) {
                            tvContinueWithWhatsapp.visibility = View.GONE
                        }
                    }
                }
            }
        }
        OtplessManager.h(getString(R.string.otpless_redirect_url, getString(R.string.otpless_package_name)))
        // The lambda routes any result to onOtplessResult, the same handler that onNewIntent uses.
        OtplessManager.i(this, intent) {
            onOtplessResult(it)
        }
    }

    /**
     * Creates the update manager only on the first resume. An immediate update already in progress
     * is resumed with request code 70, which onActivityResult retries when the result is not OK.
     * An update that is already downloaded opens the restart dialog instead.
     */
    override fun onResume() {
        super.onResume()

        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    (application as ValmeraApplication).isUpdateInProgress = false
                    try {
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo, AppUpdateType.IMMEDIATE, this, 70
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        ErrorLogger.logException(e)
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showRestartUpdateDialog()
                }
            }
        }

        // The server version check runs only while the application-wide flag is set and the is_apk
        // resource is true. handleForceUpdate clears the flag, so later resumes skip the check.
        if (ValmeraApplication.shouldCheckForceUpdate && ViewUtils.isTrue(getString(R.string.is_apk))) {
            viewModel.checkOrgVersion(getString(R.string.valmera_org_code), "1.4.89.4")
        }
    }

    /**
     * Stops the carousel loop, detaches the install listener and releases the Truecaller SDK
     * before the base class tears down.
     */
    override fun onDestroy() {
        binding.vpCarousel.removeCallbacks(autoScrollRunnable)
        appUpdateManager?.unregisterListener(installStateListener)
        TruecallerSDK.clear()
        super.onDestroy()
    }


    /**
     * For an intent delivered to a running instance, only trial-class links are acted on. Such a
     * link needs more than three path segments with "lc" second; for example, /x/lc/A/B gives
     * segments [x, lc, A, B].
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        OtplessManager.i(this, intent) {
            onOtplessResult(it)
        }
        if (intent != null) {
            intent.data?.let {
                val pathSegments: List<String>? = it.pathSegments
                if (pathSegments != null) {
                    if (pathSegments.size > 3 && pathSegments[1] == "lc") {
                        handleTrialClassLink(pathSegments)
                    }
                }
            }

        }
    }

    override fun onBackPressed() {
        // When OtplessManager.e returns true, the press counts as handled and the activity stays
        // open.
        if (OtplessManager.e(this)) return
        super.onBackPressed()
    }

    /**
     * Ignores null results and results without a token. Anything else is submitted through
     * OtpSubmitHandler with the current loginType.
     */
    private fun onOtplessResult(response: OtplessResult?) {
        if (response == null || response.token == null) {
            return
        }
        otpFragment.onLoginSubmit(loginType = loginType, otplessResponse = response)
    }


    /**
     * Copies the values only when all seven extras are present, which startLoginWithParams
     * guarantees. Any other launch keeps the field defaults. savedLoginId is read from the session
     * in either case.
     */
    private fun readIntentExtras() {
        if (intent.hasExtra("param_login_type") &&
            intent.hasExtra("param_to_show_alternate_options") &&
            intent.hasExtra("param_is_retry_via_call_enabled") &&
            intent.hasExtra("param_is_mobile_verification_required") &&
            intent.hasExtra("param_is_parent_login_available") &&
            intent.hasExtra("param_country_code") &&
            intent.hasExtra("param_guest_login_enabled")) {
            loginType = intent.getIntExtra("param_login_type", 0)
            showAlternateOptions = intent.getIntExtra("param_to_show_alternate_options", AppConstants.TriState.YES.value)
            val isRetryViaCallEnabled = intent.getIntExtra("param_is_retry_via_call_enabled", AppConstants.TriState.YES.value)
            val isMobileVerificationRequired = intent.getIntExtra("param_is_mobile_verification_required", AppConstants.TriState.YES.value)
            val isParentLoginAvailable = intent.getIntExtra("param_is_parent_login_available", AppConstants.TriState.YES.value)
            guestLoginEnabled = intent.getIntExtra("param_guest_login_enabled", AppConstants.TriState.NO.value)
            singleImageEnabled = intent.getIntExtra("param_single_image_enabled", AppConstants.TriState.NO.value)
            val countryCode = intent.getStringExtra("param_country_code")
            val isFromSplashActivity = intent.getBooleanExtra("param_is_from_splash_launch", false)
        }
        savedLoginId = viewModel.userSession.savedLogin
    }

    /**
     * Org settings overwrite the values taken from the extras. A logged-in user is sent home at
     * once, but this method does not return at that point, so the steps below still run. A
     * logged-out user triggers a settings load instead.
     */
    private fun setupLoginScreen() {
        loadOrgSettings()
        bindClickListeners()
        updateViewVisibility()

        if (viewModel.isLoggedIn())
            navigateToHome()
        else
            viewModel.loadSettings(ConfigProvider.getSettingsParams())

        if (hasSavedLogin()) {
            loadLastSavedLogin()

            // An e-mail is shown in full. Otherwise the last ten characters of the saved number
            // are shown; for example, "919876543210" becomes "9876543210".
            val displayValue = if (ViewUtils.isNotEmpty(savedLoginId) &&
                ViewUtils.isValidEmail(savedLoginId!!)) {
                savedLoginId
            } else {
                val maskedNumber = savedLoginId?.takeLast(10)
                maskedNumber
            }
            binding.btnContinue.text = String.format(getString(R.string.continue_with_lastSavedNumberOrEmail), displayValue)
            viewModel.userSession.displayName?.let { displayName ->
                binding.tvHi.text = getString(R.string.hello_user, displayName)
            }
            binding.tvSubtitle.text = getString(R.string.glad_to_have_you_back_login_to_continue)
        } else if (!viewModel.isLoggedIn()) {
            // The input field is reset for the current type only when there is no saved login and
            // no session.
            updateInputMode(loginType)
        }

        if (intent.hasExtra("PARAM_SNACK_BAR")) {
            showPendingSnackBar()
        }

        // Set by createLoginIntent. The screen is built and then closed immediately.
        if (intent != null && intent.getIntExtra("PARAM_EXIT_APP", 0) == 1) {
            finish()
            return
        }

        // Only ACTION_VIEW links go on to path parsing. Every other launch stops here.
        if (intent == null || intent.action == null ||
            intent.action != Intent.ACTION_VIEW) return

        try {
            // Segment 0 is not inspected, and segment 1 selects the route. For example,
            // /x/batch/B12/notes/v9 gives [x, batch, B12, notes, v9], which maps to batch code
            // B12, batch tab notes and video v9. A link of five or more segments whose second
            // segment is neither batch nor material matches nothing and ends without navigation.
            val path = intent?.data?.pathSegments

            if (path != null && path.size > 4) {
                when (path[1]) {
                    "batch" -> {
                        intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                        intent.putExtra("PARAM_BATCH_CODE", path[2])
                        intent.putExtra("PARAM_BATCH_TAB_NAME", path[3])
                        intent.putExtra("PARAM_VIDEO_ID", path[4])
                        navigateToHome()
                        return
                    }

                    "material" -> {
                        intent.putExtra("PARAM_ACTIVITY_NAME", "SCREEN_MATERIAL")
                        intent.putExtra("PARAM_TAB_NAME", path[2])
                        intent.putExtra("PARAM_VIDEO_ID", path[3])
                        navigateToHome()
                        return
                    }
                }
            } else if (path != null && path.size > 2) {
                // Path segments with size > 2
                if (path.size > 3 && path[1] == "lc") {
                    handleTrialClassLink(path)
                }
                when {

                    // Segment 2 is a broadcast course id. It is forwarded as OPEN_BATCH_REQUEST
                    // when non-empty.
                    path[1] == "br" -> {
                        println(path)
                        val broadcastCourseId = path[2]
                        if (!TextUtils.isEmpty(broadcastCourseId)) {
                            intent.putExtra("OPEN_BATCH_REQUEST", broadcastCourseId)
                        }
                        navigateToHome()
                        return
                    }

                    // Opens the store tab with segment 2 as the tab id and records the funnel
                    // action. navigateToHome forwards both values.
                    path[1] == "store" -> {
                        intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                        val onAppLink = path[2]
                        intent.putExtra("PARAM_TAB_ID", onAppLink)
                        intent.putExtra("LAST_FUNNEL_ACTION", "onAppLink")
                        navigateToHome()
                        return
                    }

                    path[1] == "browser" -> {
                        // Segment 2 is read as Base64 and decoded as UTF-8 into a URL for the
                        // in-app browser screen. An empty result matches this branch but does
                        // nothing, and a malformed value throws into the catch below.
                        val url = String(Base64.decode(path[2], Base64.DEFAULT), Charsets.UTF_8)
                        if (!TextUtils.isEmpty(url)) {
                            val deeplink = DeeplinkModel().apply {
                                screen = "UTIL_BROWSER"
                                paramOne = url
                            }
                            DeeplinkNavigator.navigate(this, deeplink, null)
                            finish()
                            return
                        }
                    }

                    // Tested only after the segment-1 routes above. Tutors finish without
                    // navigating, whether or not a fourth segment exists, and other users go home.
                    path[2] == "chat" -> {
                        if (viewModel.isTutorUser()) {
                            if (path.size > 3) {
                                finish()
                                return
                            }
                            finish()
                            return
                        }
                        navigateToHome()
                        return
                    }

                    // A logged-in tutor with marketing access opens marketing collateral with
                    // paramOne "1" and the category query value. Other logged-in users go home,
                    // and a logged-out user gets no action.
                    path[1] == "grow" && path[2] == "videos" -> {
                        if (viewModel.isLoggedIn()) {
                            if (viewModel.isTutorUser() && viewModel.canAccessMarketing()) {
                                val deeplink = DeeplinkModel().apply {
                                    screen = "SCREEN_MARKETING_COLLATERAL"
                                    paramOne = "1"
                                    paramTwo = this@LoginLandingActivity.intent?.data?.getQueryParameter("category")
                                }
                                DeeplinkNavigator.navigate(this, deeplink)
                                finish()
                                return
                            }
                            navigateToHome()
                            return
                        }
                    }

                    // Segment 2 carries the conversation id in paramFour.
                    path[1] == "conversation" -> {
                        DeeplinkNavigator.navigate(
                            this,
                            DeeplinkModel().apply {
                                screen = "CHAT_DETAILS"
                                paramFour = path[2]
                                paramSource = "PARAM_IS_FROM_ON_APP_LINK"
                            },
                            null
                        )
                        finish()
                        return
                    }

                    // Only students and tutors open course details. paramFive comes from
                    // mapCategoryToTab when a fourth segment exists and is "1" otherwise, and the
                    // raw category is also put as PARAM_TAB.
                    path[1] == "oc" -> {
                        if (!viewModel.isStudentUser() && !viewModel.isTutorUser()) {
                            navigateToHome()
                            return
                        }
                        val deeplink = DeeplinkModel().apply {
                            screen = "COURSE_DETAILS"
                            paramOne = path[2]
                            paramSource = "onAppLink"
                            paramFive = if (path.size > 3) mapCategoryToTab(path[3]) else "1"
                        }
                        val courseIntent = DeeplinkNavigator.resolveIntent(this, deeplink)
                        if (path.size > 3) {
                            courseIntent?.putExtra("PARAM_TAB", path[3])
                        }
                        startActivity(courseIntent)
                        finish()
                        return
                    }

                    // Needs four segments: segment 2 and segment 3 fill paramOne and paramTwo.
                    path[1] == "content" && path.size > 3 -> {
                        DeeplinkNavigator.navigate(
                            this,
                            DeeplinkModel().apply {
                                screen = "CONTENT_DETAILS"
                                paramOne = path[2]
                                paramTwo = path[3]
                            }
                        )
                        finish()
                        return
                    }
                }
            } else {
                // This branch covers paths of at most two segments. With zero or one segment the
                // user goes straight home. With two, segment 1 picks a home tab; for example,
                // /x/chats gives SCREEN_CHATS.
                if (path == null || path.size <= 1) {
                    navigateToHome()
                    return
                }
                if (!TextUtils.isEmpty(path[1])) {
                    // Cases that only set an extra, and values not listed here, reach
                    // navigateToHome at the end. Cases that return skip it.
                    when (path[1]) {
                        "home" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_HOME")
                        "chat" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_CHATS")
                        "batch" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                        "batches" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                        "chats" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_CHATS")
                        "store" -> {
                            intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                            intent.putExtra("LAST_FUNNEL_ACTION", "onAppLink")
                        }
                        "grow" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_GROW")
                        "chat_br" -> {
                            // A logged-out user falls through to navigateToHome, which returns at
                            // once without a session.
                            if (viewModel.isLoggedIn()) {
                                if (viewModel.isTutorUser()) {
                                    DeeplinkNavigator.navigate(
                                        this,
                                        DeeplinkModel().apply {
                                            screen = "SCREEN_START_BROADCAST"
                                        }
                                    )
                                    finish()
                                    return
                                }
                                navigateToHome()
                                return
                            }
                        }
                        "report" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_REPORTS")
                        "reports" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_REPORTS")
                        "timetable" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_TIMETABLE")
                        "create_coupon" -> {
                            if (viewModel.isTutorUser()) {
                                DeeplinkNavigator.navigate(
                                    this,
                                    DeeplinkModel().apply {
                                        screen = "COUPON_CREATE"
                                    },
                                    null
                                )
                                finish()
                                return
                            }
                        }
                        "cwt" -> {
                            // Sets the cwt flag on the view model and then continues to
                            // navigateToHome.
                            viewModel.setCwt(true)
                        }
                        "posters" -> {
                            // Uses paramOne "0" and the categoryId query value. The grow/videos
                            // route uses paramOne "1" and category instead.
                            if (viewModel.isTutorUser() && viewModel.canAccessMarketing()) {
                                DeeplinkNavigator.navigate(
                                    this,
                                    DeeplinkModel().apply {
                                        screen = "SCREEN_MARKETING_COLLATERAL"
                                        paramOne = "0"
                                        paramTwo = intent?.data?.getQueryParameter("categoryId")
                                    }
                                )
                                finish()
                                return
                            }
                        }
                        "faq" -> {
                            // Tutors and students open the help screen, and everyone else goes
                            // home.
                            if (viewModel.isTutorUser() || viewModel.isStudentUser()) {
                                DeeplinkNavigator.navigate(
                                    this,
                                    DeeplinkModel().apply {
                                        screen = "SCREEN_HOW"
                                    }
                                )
                                finish()
                                return
                            } else {
                                navigateToHome()
                                return
                            }
                        }
                        "help" -> {
                            // Tutors finish without navigating. Other users fall through to
                            // navigateToHome.
                            if (viewModel.isTutorUser()) {
                                finish()
                                return
                            }
                        }
                    }

                    navigateToHome()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            navigateToHome()
        }
    }


    /**
     * Does nothing without a session. The home screen depends on the role: students get
     * StudentHomeActivity plus an APP_LAUNCH funnel event, parents go to openParentHome, and every
     * other user gets the tutor HomeActivity. It then copies the extras that setupLoginScreen or
     * the launcher put on this activity's intent.
     */
    private fun navigateToHome() {
        if (!viewModel.isLoggedIn()) {
            return
        }

        try {
            // Any exception while storing the last deeplink is printed and does not stop
            // navigation.
            viewModel.userSession.lastDeeplink?.let { DeeplinkNavigator.storeToken(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val intent: Intent

        if (viewModel.isStudentUser()) {
            viewModel.trackFunnelEvent(FunnelEvent.APP_LAUNCH.eventId, null, null, null, null)
            intent = Intent(this, StudentHomeActivity::class.java)
            if (viewModel.isChatFlow()) {
                intent.putExtra("IS_CHAT_WITH_TUTOR_FLOW", true)
                // Written to this activity's own intent so the PARAM_TAB_NAME copy below picks up
                // SCREEN_CHATS, replacing any tab a link had set.
                this.intent.putExtra("PARAM_TAB_NAME", "SCREEN_CHATS")
            }
        } else if (viewModel.isParentUser()) {
            openParentHome()
            return
        } else {
            intent = Intent(this, HomeActivity::class.java)
        }

        if (this.intent.hasExtra("PARAM_TAB_ID"))
            intent.putExtra("PARAM_TAB_ID", this.intent.getStringExtra("PARAM_TAB_ID"))

        if (this.intent.hasExtra("LAST_FUNNEL_ACTION"))
            intent.putExtra("LAST_FUNNEL_ACTION", this.intent.getStringExtra("LAST_FUNNEL_ACTION"))

        // Copied without a hasExtra check, so the home screen may receive a null tab name.
        intent.putExtra("PARAM_TAB_NAME", this.intent.getStringExtra("PARAM_TAB_NAME"))

        if (this.intent.hasExtra("PARAM_BATCH_CODE"))
            intent.putExtra("PARAM_BATCH_CODE", this.intent.getStringExtra("PARAM_BATCH_CODE"))

        if (this.intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST"))
            intent.putExtra("OPEN_TRIAL_CLASS_REQUEST", this.intent.getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST"))

        if (this.intent.hasExtra("PARAM_BATCH_TAB_NAME"))
            intent.putExtra("PARAM_BATCH_TAB_NAME", this.intent.getStringExtra("PARAM_BATCH_TAB_NAME"))

        if (this.intent.hasExtra("PARAM_SURVEY_HASH"))
            intent.putExtra("PARAM_SURVEY_HASH", this.intent.getStringExtra("PARAM_SURVEY_HASH"))

        if (this.intent.hasExtra("PARAM_ACTIVITY_NAME"))
            intent.putExtra("PARAM_ACTIVITY_NAME", this.intent.getStringExtra("PARAM_ACTIVITY_NAME"))

        if (this.intent.hasExtra("PARAM_VIDEO_ID"))
            intent.putExtra("PARAM_VIDEO_ID", this.intent.getStringExtra("PARAM_VIDEO_ID"))

        if (this.intent.hasExtra("OPEN_BATCH_REQUEST"))
            intent.putExtra("OPEN_BATCH_REQUEST", this.intent.getStringExtra("OPEN_BATCH_REQUEST"))

        if (this.intent.hasExtra("PARAM_IS_USER_DETAILS_RESPONSE"))
            intent.putExtra("PARAM_IS_USER_DETAILS_RESPONSE", this.intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE"))

        if (this.intent.hasExtra("PARAM_IS_ORG_DETAILS_RESPONSE"))
            intent.putExtra("PARAM_IS_ORG_DETAILS_RESPONSE", this.intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE"))

        if (this.intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE"))
            intent.putExtra("PARAM_IS_HOME_TABS_RESPONSE", this.intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"))

        // Finishing after the start keeps the login screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Forwards a smaller set of extras than navigateToHome: PARAM_TAB_ID, LAST_FUNNEL_ACTION,
     * PARAM_SURVEY_HASH and OPEN_BATCH_REQUEST are not passed. The chat flow sets only the flag
     * and does not force the chat tab.
     */
    private fun openParentHome() {
        val intent = Intent(this, ParentHomeActivity::class.java).apply {
            putExtra("PARAM_TAB_NAME", this@LoginLandingActivity.intent.getStringExtra("PARAM_TAB_NAME"))
            if (viewModel.isChatFlow()) putExtra("IS_CHAT_WITH_TUTOR_FLOW", true)
        }
        if (this.intent.hasExtra("PARAM_BATCH_CODE"))
            intent.putExtra("PARAM_BATCH_CODE", this.intent.getStringExtra("PARAM_BATCH_CODE"))
        if (this.intent.hasExtra("PARAM_ACTIVITY_NAME"))
            intent.putExtra("PARAM_ACTIVITY_NAME", this.intent.getStringExtra("PARAM_ACTIVITY_NAME"))
        if (this.intent.hasExtra("PARAM_VIDEO_ID"))
            intent.putExtra("PARAM_VIDEO_ID", this.intent.getStringExtra("PARAM_VIDEO_ID"))
        if (this.intent.hasExtra("PARAM_BATCH_TAB_NAME"))
            intent.putExtra("PARAM_BATCH_TAB_NAME", this.intent.getStringExtra("PARAM_BATCH_TAB_NAME"))
        if (this.intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST"))
            intent.putExtra("OPEN_TRIAL_CLASS_REQUEST", this.intent.getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST"))
        if (this.intent.hasExtra("PARAM_IS_USER_DETAILS_RESPONSE"))
            intent.putExtra("PARAM_IS_USER_DETAILS_RESPONSE", this.intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE"))
        if (this.intent.hasExtra("PARAM_IS_ORG_DETAILS_RESPONSE"))
            intent.putExtra("PARAM_IS_ORG_DETAILS_RESPONSE", this.intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE"))
        if (this.intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE"))
            intent.putExtra("PARAM_IS_HOME_TABS_RESPONSE", this.intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"))

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * For segments [x, lc, A, B], this builds TrialLiveClassData(B, A), with segment 3 first and
     * segment 2 second. The object is stored on the intent so navigateToHome can forward it, or
     * launchLoginRegistrationDeeplink can serialise it for a logged-out user.
     */
    private fun handleTrialClassLink(pathSegments: List<String>) {
        println(pathSegments)
        intent.putExtra("OPEN_TRIAL_CLASS_REQUEST", TrialLiveClassData(pathSegments[3], pathSegments[2]))
        navigateToHome()
    }

    private fun observeViewModel() {
        // Only results that carry data reach handleForceUpdate. The data is cast to the
        // ForceUpdate type.
        viewModel.forceUpdateLiveData.observe(this) {
            if (it.hasData)
                it.data?.let { data ->
                    handleForceUpdate(data as ForceUpdateModel.ForceUpdate)
                }
        }

        // On success this goes home, and navigateToHome still returns early if no session exists.
        // An error hides the loader and shows the message.
        viewModel.userDetailsLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(it.error?.localizedMessage)
                }
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    navigateToHome()
                }
                else -> {}
            }
        }

        // On success this builds the screen the same way as the cached-settings branch of
        // onCreate.
        viewModel.loginStateLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(resource.error?.localizedMessage)
                }
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    setupLoginScreen()
                    if (ViewUtils.isTrue(singleImageEnabled)) {
                        binding.vHero.visibility = View.VISIBLE
                        binding.tvText.visibility = ViewUtils.toVisibility(viewModel.userSession.orgSettings?.data?.let { ViewUtils.isTrue(it.isSingleImageEnabled) })
                        binding.tvText.text = viewModel.userSession.orgSettings?.data?.loginText
                    } else {
                        setupViewPager()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Immediate and flexible updates differ in three ways. Immediate updates use request code 70,
     * flexible ones use 69, and only flexible ones register installStateListener. Each call
     * creates a new manager that replaces the field, so the listener is attached to the newest
     * instance. The flow starts only when an update is available and the Play API allows the
     * requested type.
     */
    private fun checkForAppUpdate(isForceUpdate: Boolean) {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            if (!isForceUpdate) {
                appUpdateManager?.registerListener(installStateListener)
            }
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(if (isForceUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE)) {
                    try {
                        if (isForceUpdate)
                            (application as ValmeraApplication).isUpdateInProgress = false
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            if (isForceUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE,
                            this,
                            if (isForceUpdate) 70 else 69
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        ErrorLogger.logException(e)
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Acts only when the server asks for an update. Below Lollipop, or when in-app updates are
     * disabled, the dialog appears only if the server version string differs from the built-in
     * one. The application-wide flag is cleared in every case.
     */
    private fun handleForceUpdate(data : ForceUpdateModel.ForceUpdate) {
        if (data.getToUpdate() == AppConstants.TriState.YES.value) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (isVersionDifferent("1.4.89.4", data.versionName)) {
                    showForceUpdateDialog(data)
                }
            } else {
                if (data.isEnableInAppUpdate) {
                    try {
                        checkForAppUpdate(data.isForceUpdate)
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                } else {
                    if (isVersionDifferent("1.4.89.4", data.versionName)) {
                        showForceUpdateDialog(data)
                    }
                }
            }
        }
        ValmeraApplication.shouldCheckForceUpdate = false
    }


    /**
     * Does nothing when there are no cached settings or their data is null. Otherwise it
     * overwrites the login type, country and feature flags that the input and visibility code
     * read.
     */
    private fun loadOrgSettings() {
        viewModel.userSession.orgSettings?.let { settingsResponse ->
            settingsResponse.data?.let { settings ->
                showAlternateOptions = settings.toShowAlternateOption
                countryCode = settings.countryISO ?: ""
                val isMobileVerificationRequired = settings.isMobileVerificationRequired
                val isRetryViaCallEnabled = settings.isRetryViaCallEnabled
                val isParentLoginAvailable = settings.isParentLoginAvailable
                loginType = settings.loginType
                guestLoginEnabled = settings.guestLoginEnabled
                truecallerEnabled = settings.isTruecallerEnabled
                renderUiForOtpless = settings.renderUIForOTPLess
            }
        }
    }

    /**
     * Type 0 shows the country code and limits input to ten digits. Any other type hides the
     * country code and allows a 50-character e-mail. The text is cleared in both cases. The hint
     * picker opens on its own only when neither Truecaller nor the Otpless UI is offered. It
     * receives the loginType field, which every caller here passes as type.
     */
    private fun updateInputMode(type: Int) {
        binding.ccpCountryCode.visibility = ViewUtils.toVisibility(type == 0)
        binding.vDividerCountryCode.visibility = ViewUtils.toVisibility(type == 0)
        binding.ccpCountryCode.text = "+$countryCode"
        if (type == 0) {
            binding.etInput.setText("")
            binding.etInput.filters = arrayOf(InputFilter.LengthFilter(10))
            binding.etInput.inputType = InputType.TYPE_CLASS_PHONE
            binding.etInput.keyListener = DigitsKeyListener.getInstance("0123456789")
            binding.etInput.hint = getString(R.string.label_mobile_number_hint)
            updateHintText(type)
        } else {
            updateHintText(type)
            binding.etInput.setText("")
            binding.etInput.filters = arrayOf(InputFilter.LengthFilter(50))
            binding.etInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            binding.etInput.hint = getString(R.string.email_id_hint)
        }

        if (!isTruecallerUsable() && !ViewUtils.isTrue(renderUiForOtpless))
            requestHintCredential(loginType)
    }

    private fun validateAndSubmitInput() {
        // A null credential becomes a single space, so validation fails and the check message is
        // shown.
        val input = enteredCredential?.trim() ?: " "
        if (loginType == 1) {
            if (ViewUtils.isValidEmail(input)) {
                launchLoginRegistrationDeeplink(input, loginType)
            } else {
                showMessage(getString(R.string.check_entered_email))
            }
        } else {
            if (ViewUtils.isValidMobile(input)) {
                launchLoginRegistrationDeeplink(input, loginType)
            } else {
                showMessage(getString(R.string.check_entered_number))
            }
        }
    }

    /**
     * paramOne is the flow variant: "level_1" by default, or "continue_with_prefilled" from the
     * continue button. paramTwo is the input, or the login type as text when the input is empty;
     * for example, an input of "" with loginType 1 gives "1". A pending trial-class request
     * travels as JSON in paramThree.
     */
    private fun launchLoginRegistrationDeeplink(input: String?, loginType: Int?, variant: String? = "level_1") {
        val deeplink = DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = variant
            if (ViewUtils.isNotEmpty(input)) {
                paramTwo = input
            } else {
                paramTwo = loginType.toString()
            }
            if (intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
                paramThree = Gson().toJson(intent.getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST"))
                paramFour = "IS_TRIAL_CLASS_LINK_FLOW"
            }
        }

        DeeplinkNavigator.navigate(this, deeplink)

    }

    /**
     * Builds a phone-number picker for type 0 and a Google-account e-mail picker otherwise. The
     * chosen credential comes back in onActivityResult under request code 200.
     */
    private fun requestHintCredential(type: Int) {
        var hintRequestBuilder = HintRequest.Builder()
            .setHintPickerConfig(
                CredentialPickerConfig.Builder()
                    .setShowCancelButton(true)
                    .build()
            )

        if (type == 0) {
            hintRequestBuilder = hintRequestBuilder.setPhoneNumberIdentifierSupported(true)
        } else {
            hintRequestBuilder = hintRequestBuilder.setEmailAddressIdentifierSupported(true)
                .setAccountTypes("https://accounts.google.com")
        }

        val intent =
            credentialsClient?.let {
                Auth.CredentialsApi.getHintPickerIntent(
                    it,
                    hintRequestBuilder.build()
                )
            }
        if (intent != null) {
            try {
                startIntentSenderForResult(
                    intent.intentSender,
                    200,
                    null,
                    0,
                    0,
                    0
                )
            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A saved login shows the continue button and the switch link. Without one, the input
     * container is shown. With guest login on, the guest button appears only when there is no
     * saved login. With guest login off and no saved id, the button and the divider are hidden.
     * The divider is turned back on whenever the guest or switch control is visible. The
     * environment indicator shows only on staging builds.
     */
    private fun updateViewVisibility() {
        binding.btnContinue.visibility = ViewUtils.toVisibility(hasSavedLogin())
        binding.vInputContainer.visibility = ViewUtils.toVisibility(!hasSavedLogin())
        binding.switchTo.visibility = ViewUtils.toVisibility(hasSavedLogin())
        if (ViewUtils.isTrue(guestLoginEnabled)) {
            isLoginSectionVisible = !hasSavedLogin()
        } else {
            if (savedLoginId.isNullOrEmpty()) {
                binding.viewOr.visibility = View.GONE
                isLoginSectionVisible = false
            }
        }
        binding.exploreAsGuest.visibility = ViewUtils.toVisibility(isLoginSectionVisible)
        if (binding.exploreAsGuest.visibility == View.VISIBLE || binding.switchTo.visibility == View.VISIBLE) {
            binding.viewOr.visibility = View.VISIBLE
        }
        binding.vIndicatorContainer.visibility = ViewUtils.toVisibility(EnvironmentConfig.isStaging(application))
    }

    /**
     * True when a mobile number or e-mail is saved and signup mode is off.
     */
    private fun hasSavedLogin(): Boolean =
        !isSignupMode && (ViewUtils.isNotEmpty(viewModel.userSession.savedLogin) ||
                ViewUtils.isNotEmpty(viewModel.userSession.savedEmail))

    /**
     * Sets up the three-page carousel. Overscroll is turned off on the pager's inner RecyclerView,
     * the indicator tabs are attached with no per-tab setup, and the auto-scroll loop starts.
     */
    private fun setupViewPager() {
        binding.vpCarousel.visibility = View.VISIBLE
        pagerAdapter = LoginPagerAdapter(this)
        binding.vpCarousel.adapter = pagerAdapter
        binding.vpCarousel.setPageTransformer(ViewPagerTransformer())

        val childView = binding.vpCarousel.getChildAt(0)
        if (childView is RecyclerView) {
            childView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }

        TabLayoutMediator(binding.tabLayoutIndicators, binding.vpCarousel
        ) { _, _ -> }.attach()

        scheduleAutoScroll()
    }

    private fun scheduleAutoScroll() {
        binding.vpCarousel.postDelayed(autoScrollRunnable, 3000L)
    }

    private fun advanceCarousel() {
        val currentItem = binding.vpCarousel.currentItem
        // pagerAdapter is set before scheduleAutoScroll first posts the runnable.
        val itemCount = pagerAdapter!!.itemCount
        // With three pages, the carousel goes 0 to 1 to 2 and then wraps back to 0, animating each
        // step.
        if (currentItem < itemCount - 1) {
            binding.vpCarousel.setCurrentItem(binding.vpCarousel.currentItem + 1, true)
        } else {
            binding.vpCarousel.setCurrentItem(0, true)
        }
    }

    /**
     * Prefers the saved mobile number and falls back to the saved e-mail.
     */
    private fun loadLastSavedLogin() {
        savedLoginId = if (ViewUtils.isNotEmpty(viewModel.userSession.savedLogin)) {
            viewModel.userSession.savedLogin
        } else {
            viewModel.userSession.savedEmail
        }
    }

    /**
     * Checks the constants in the order overview, content, live, announcements, updates. The first
     * value that contains the category gives tab "1" to "5", and no match gives "1".
     */
    private fun mapCategoryToTab(category: String): String {
        return when {
            AppConstants.CourseTab.OVERVIEW.value.contains(category) -> "1"
            AppConstants.CourseTab.CONTENT.value.contains(category) -> "2"
            AppConstants.CourseTab.LIVE.value.contains(category) -> "3"
            AppConstants.CourseTab.ANNOUNCEMENTS.value.contains(category) -> "4"
            AppConstants.CourseTab.UPDATES.value.contains(category) -> "5"
            else -> "1"
        }
    }


    /**
     * The store URI is the app_link_header resource followed by the package name. Nothing happens
     * if no activity can open it.
     */
    private fun openAppStore() {
        val marketUri = Uri.parse(getString(R.string.app_link_header) + packageName)
        val intent = Intent(Intent.ACTION_VIEW, marketUri)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * A plain string comparison. Any mismatch counts as different, including a server version
     * older than the built-in one, while two nulls count as equal.
     */
    private fun isVersionDifferent(current: String?, server: String?): Boolean {
        return !current.equals(server)
    }

    /**
     * The listener is unregistered before the dialog appears, so a later DOWNLOADED state does not
     * open it again. Restart completes the update, and any error while showing the dialog is
     * logged.
     */
    private fun showRestartUpdateDialog() {
        if (appUpdateManager == null) appUpdateManager = AppUpdateManagerFactory.create(this)
        try {
            appUpdateManager?.unregisterListener(installStateListener)
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_downloaded))
                .setMessage(getString(R.string.please_restart_app_to_update))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.restart)) { _, _ ->
                    appUpdateManager?.completeUpdate()
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create().show()
        }catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Releases the Truecaller SDK when it is usable and hides the keyboard. It then shows the
     * PARAM_SNACK_BAR text in an indefinite, multi-line snackbar that the user dismisses.
     */
    private fun showPendingSnackBar() {
        if (isTruecallerUsable()) {
            TruecallerSDK.clear()
        }

        hideKeyboard()

        val snackbar = Snackbar.make(
            findViewById<View>(android.R.id.content),
            intent.getStringExtra("PARAM_SNACK_BAR").toString(),
            Snackbar.LENGTH_INDEFINITE
        )
        (snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView).setSingleLine(false)
        snackbar.setAction(R.string.dismiss) { snackbar.dismiss() }
        snackbar.show()
    }

    private fun showForceUpdateDialog(data: ForceUpdateModel.ForceUpdate) {
        // Back and outside taps can close the dialog only when the update is not forced. Update
        // opens the store listing.
        val dialog = AlertDialog.Builder(this)
            .setTitle(data.title)
            .setMessage(data.message)
            .setCancelable(!data.isForceUpdate)
            .setPositiveButton(getString(R.string.update)) { _, _ ->
                openAppStore()
            }
            .create()
        dialog.show()
    }

    /**
     * Re-initialises the SDK with trueScope on each call before asking whether it is usable, so it
     * must not run before onCreate assigns trueScope.
     */
    private fun isTruecallerUsable(): Boolean {
        if (truecallerEnabled != AppConstants.TriState.YES.value) {
            return false
        }
        TruecallerSDK.init(trueScope)
        return TruecallerSDK.getInstance().isUsable
    }

    /**
     * Reads the partner key from the manifest meta-data and builds the SDK scope with its display
     * options. A shared profile goes to OtpSubmitHandler with the current loginType. Failures and
     * verification requests are tracked and usually show an error.
     */
    private fun buildTruecallerScope(): TruecallerSdkScope {
        val appInfo = packageManager.getApplicationInfo(packageName, 128)
        truecallerPartnerKey = appInfo.metaData.getString("com.truecaller.android.sdk.PartnerKey")

        return TruecallerSdkScope.Builder(this, object : ITrueCallback {
            override fun onFailureProfileShared(error: TrueError) {
                val properties = hashMapOf<String, Any>().apply {
                    truecallerPartnerKey?.let { put("partner_key", it) }
                    put("error_code", error.errorType)
                }
                Analytics.trackEvent("truecaller_failure", properties, this@LoginLandingActivity)

                when (error.errorType) {
                    // These error types are tracked but show no message. Every other type shows
                    // the generic Truecaller error.
                    2, 13, 14 -> { }
                    3 -> {
                        showErrorMessage(getString(R.string.truecaller_error))
                    }
                    else -> showErrorMessage(getString(R.string.truecaller_error))
                }
            }

            override fun onSuccessProfileShared(trueProfile: TrueProfile) {
                val properties = hashMapOf<String, Any>().apply {
                    truecallerPartnerKey?.let { put("partner_key", it) }
                }
                Analytics.trackEvent("truecaller_success", properties, this@LoginLandingActivity)
                otpFragment.onLoginSubmit(loginType = loginType, trueProfile = trueProfile)
            }

            override fun onVerificationRequired(trueError: TrueError?) {
                val properties = hashMapOf<String, Any>().apply {
                    truecallerPartnerKey?.let { put("partner_key", it) }
                    trueError?.let { put("error_code", it.errorType) }
                }
                Analytics.trackEvent("truecaller_failure", properties, this@LoginLandingActivity)
                showErrorMessage(getString(R.string.truecaller_error))
            }
        })
            .consentMode(4)
            .loginTextPrefix(0)
            .loginTextSuffix(0)
            .ctaTextPrefix(0)
            .buttonShapeOptions(1024)
            .footerType(256)
            .consentTitleOption(0)
            .sdkOptions(16)
            .build()
    }

    /**
     * With alternate options off, the subtitle gets the annotated prompt whose link switches input
     * type. With them on, it gets a plain prompt. LinkMovementMethod is needed for the
     * ClickableSpan to receive taps, and the transparent highlight hides the tap colour.
     */
    private fun updateHintText(type: Int) {
        val hintHisTextLink: SpannableStringBuilder? = if (type == 0) {
            if (!ViewUtils.isTrue(showAlternateOptions)) {
                buildPrivacyText(false)
            } else {
                binding.tvSubtitle.text = getString(R.string.enter_your_mobile_number)
                null
            }
        } else {
            if (!ViewUtils.isTrue(showAlternateOptions)) {
                buildPrivacyText(true)
            } else {
                binding.tvSubtitle.text = getString(R.string.enter_your_email_address)
                null
            }
        }
        if (hintHisTextLink != null) {
            binding.tvSubtitle.text = hintHisTextLink
        }
        binding.tvSubtitle.movementMethod = LinkMovementMethod.getInstance()
        binding.tvSubtitle.highlightColor = Color.TRANSPARENT
    }

    /**
     * The string resource must contain markup so that getText returns a SpannedString; a plain
     * resource would fail the cast. Each annotation with key "click" becomes a clickable range at
     * the same offsets. Tapping it switches e-mail to mobile (0), or mobile to e-mail (1), and
     * rebuilds the input.
     */
    private fun buildPrivacyText(isEmailLogin: Boolean): SpannableStringBuilder {
        val originalText = if (isEmailLogin) {
            getText(R.string.please_enter_your_email_address)
        } else {
            getText(R.string.please_enter_your_mobile_number)
        }
        val spannedString = originalText as SpannedString
        val spannableStringBuilder = SpannableStringBuilder(spannedString)
        val spans = spannedString.getSpans(0, spannedString.length, Annotation::class.java)

        if (spans != null && spans.isNotEmpty()) {
            for (annotation in spans) {
                if (annotation.key == "click") {
                    // Tapping the annotated part switches between mobile and e-mail input
                    val clickSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            loginType = if (isEmailLogin) 0 else 1
                            updateInputMode(loginType)
                        }
                    }
                    spannableStringBuilder.setSpan(
                        clickSpan,
                        spannedString.getSpanStart(annotation),
                        spannedString.getSpanEnd(annotation),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        return spannableStringBuilder
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindClickListeners() {

        // Passes the saved id, which may be "" after switching, so the deeplink then carries the
        // login type instead.
        binding.vInputContainer.setOnClickListener {
            launchLoginRegistrationDeeplink(savedLoginId, loginType)
        }

        binding.layoutGetStarted.apply {
            // Leaves the get-started layout for the regular landing layout and opens the
            // credential hint picker.
            tvUseAnotherNumber.setOnClickListener {
                binding.layoutLanding.visibility = View.VISIBLE
                root.visibility = View.GONE
                requestHintCredential(loginType)
            }

            tvContinueWithTruecaller.setOnClickListener {
                TruecallerSDK.getInstance().getUserProfile(this@LoginLandingActivity)
            }

            tvContinueWithWhatsapp.setOnClickListener {
                val otplessUrl = Uri.parse(getString(R.string.otpless_url))
                OtplessManager.f(this@LoginLandingActivity, otplessUrl)
            }

        }

        // An analytics failure is logged and does not block guest login. Nothing is submitted when
        // getGuestLoginParam returns null.
        binding.exploreAsGuest.setOnClickListener {
            try {
                val exploreEvent = hashMapOf<String, Any>(
                    "screen_name" to "login_screen"
                )
                Analytics.trackEvent("guest_exploreasguest_click", exploreEvent, this@LoginLandingActivity)
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
            getGuestLoginParam()?.let {
                viewModel.onGuestLogin(it)
            }
        }

        // Clears the saved id and enters signup mode, so hasSavedLogin turns false. The visibility
        // pass then shows the input container, and the input resets for the current type.
        binding.switchTo.setOnClickListener {
            savedLoginId = ""
            isSignupMode = true
            updateViewVisibility()
            binding.tvHi.text = getString(R.string.login_or_signup)
            updateInputMode(loginType)
        }

        binding.btnContinue.setOnClickListener {
            launchLoginRegistrationDeeplink(savedLoginId, loginType, "continue_with_prefilled")
        }

        // Taps on the text field act like taps on its container and open the registration
        // deeplink.
        binding.etInput.setOnClickListener {
            binding.vInputContainer.callOnClick()
        }

        binding.vIndicatorContainer.setOnClickListener {  }
    }

    /**
     * Request code 100 goes to the Truecaller SDK after re-initialising it. Code 70 that did not
     * return OK restarts the immediate update, so declining a forced update prompts again. Code
     * 200 with OK handles the picked credential.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 100) {
            TruecallerSDK.init(trueScope)
            TruecallerSDK.getInstance().onActivityResultObtained(this, requestCode, resultCode, data)
        }

        if (requestCode == 70 && resultCode != RESULT_OK) {
            checkForAppUpdate(true)
        }

        if (requestCode == 200 && resultCode == RESULT_OK) {
            val credential = data?.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential")
            credential?.let { cred ->
                if (loginType == 0) {
                    val idCred = cred.id
                    if (ViewUtils.isNotEmpty(idCred)) {
                        var number = idCred
                        // Only one prefix is removed, tried in this order: a leading 0, then the
                        // bare country code, then "+" with the code. With countryCode "91",
                        // "+919876543210" matches only the third test and gives "9876543210", and
                        // "09876543210" loses its leading 0.
                        if (number.startsWith("0")) {
                            number = number.substring(1)
                        } else if (countryCode.isNotEmpty() && number.startsWith(countryCode)) {
                            number = number.substring(countryCode.length)
                        } else if (countryCode.isNotEmpty() && number.startsWith("+$countryCode")) {
                            number = number.substring(countryCode.length + 1)
                        }
                        // The number is validated against the org's mobileRegex when one is set,
                        // and a null regex is passed otherwise. An invalid number leaves
                        // enteredCredential unchanged.
                        if (ViewUtils.isValidMobile(number,
                                viewModel.userSession.orgSettings?.data?.mobileRegex?.let {
                                    Regex(it)
                                })) {
                            enteredCredential = number
                        }
                    }
                } else {
                    if (ViewUtils.isValidEmail(cred.id)) {
                        enteredCredential = cred.id
                    }
                }
            }
            // Runs whenever the picker returns OK, even without a usable credential, in which case
            // the check message appears.
            validateAndSubmitInput()
        }
    }

    /**
     * A fixed three-page adapter. Each page is LoginPagerFragment.newInstance(position), and
     * nothing is read from the enclosing activity.
     */
    inner class LoginPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun createFragment(position: Int): LoginPagerFragment = LoginPagerFragment.newInstance(position)

        override fun getItemCount(): Int = 3
    }

}
