/*
 * Runs a login flow as three fragment pages in a view pager and moves between them by string level
 * names. onCreate either hands off to KSplashActivity or loads org settings, from saved data or
 * from the view model's fetch, and builds the pager in setupPager only after that. setupPager then
 * jumps to the level named by the deeplink. Page callbacks mostly route into navigateToLevel,
 * which changes the current page and often pushes credentials into a page after a 200 ms delay.
 * Back presses go to the current page first, and OTP submissions go to a lazily built
 * LoginController.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppConstants.TriState
import co.valmera.app.utils.DeviceUtils
import co.valmera.app.utils.extensions.isNotNullOrBlank
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import com.truecaller.android.sdk.TrueProfile
import co.valmera.app.databinding.ActivityLoginBottomSheetBinding
import java.util.TimeZone

/**
 * Serves as the callback target for the page fragments; each callback becomes a navigateToLevel
 * call, a finish, or a back press.
 */
class LoginBottomSheetActivity : BaseActivity(),LastLoginDetailsFragment.Callbacks, LoginSignupFragment.Callbacks, OtpFragment.OtpCallbacks, OtpFragment.OtpSubmitListener{

    companion object {}

    lateinit var binding: ActivityLoginBottomSheetBinding
    private lateinit var viewModel: LoginViewModel
    /**
     * Null until loadOrgSettings gets a result; it stays null when the fetch errors without data,
     * and setupPager then builds the signup page from default settings.
     */
    private var orgSettings: OrgSettingsResponse? = null
    /**
     * Set only by the verification_only branch of navigateToLevel, after its delay, and read
     * through getOtp.
     */
    private var otp:String?=null

    /**
     * With null credentials the bundle is empty, so level_1 finds nothing to prefill and only
     * changes the page.
     */
    override fun showPrefilledLogin(prefilledCredentials: String?) {
        val bundle = Bundle()
        prefilledCredentials?.let { bundle.putString("param_prefilled_cred", it) }
        navigateToLevel("level_1", bundle)
    }

    override fun onPrefilledLogin(credentials: String?) {
        showPrefilledLogin(credentials)
    }

    /**
     * Uses the "received" key, the only key the level_2 branch reads.
     */
    override fun onLevel2Credentials(credentials: String) {
        val bundle = Bundle()
        bundle.putString("received", credentials)
        navigateToLevel("level_2", bundle)
    }

    /**
     * Calls the base back handling directly, so the current page's handleBackPress is not
     * consulted, unlike onBackPressed below.
     */
    override fun onRetryVerification() {
        super.onBackPressed()
    }

    override fun onLoginRetry() {
        finish()
    }

    /**
     * An empty bundle makes level_1 skip the delayed prefill, so only the page changes.
     */
    override fun onManualEntry() {
        navigateToLevel("level_1", Bundle())
    }

    /**
     * Needs viewModel, so it runs from onCreate after the ViewModelProvider call. Saved settings
     * build the pager at once; otherwise the pager is built inside the observer when the fetch
     * reports SUCCESS or ERROR.
     */
    fun loadOrgSettings(model: DeeplinkModel?)
    {
        val orgResponse = viewModel.getSavedOrgSettings()
        if (orgResponse != null){
            Log.v(LoginBottomSheetActivity::class.java.simpleName, "OrgSettingsResponse found saved!!" )
            orgSettings = orgResponse
            setupPager(model)
        } else {
            Log.v(LoginBottomSheetActivity::class.java.simpleName, "OrgSettingsResponse not found saved. Making API call!!" )
            val imeiId = DeviceUtils.getDeviceId(this)
            val timezone = TimeZone.getDefault().id
            // The observer is tied to this activity's lifecycle; LOADING turns the loader on, both
            // end states turn it off before building the pager, and other statuses are ignored.
            viewModel.fetchOrgSettings(imeiId, timezone)
                .observe(this@LoginBottomSheetActivity) {
                    when(it.status) {
                        ResourceStatus.LOADING -> viewModel.getLoaderHandler().setLoading(true)
                        ResourceStatus.SUCCESS -> {
                            viewModel.getLoaderHandler().setLoading(false)
                            orgSettings = it.data
                            setupPager(model)
                        }
                        // An error still builds the pager from whatever data the resource carries;
                        // null data leads setupPager to its default settings.
                        ResourceStatus.ERROR -> {
                            viewModel.getLoaderHandler().setLoading(false)
                            orgSettings = it.data
                            setupPager(model)
                        }
                        else -> {}
                    }
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Only request code 1378 with RESULT_OK is handled here: the returned value prefills page
        // 1 with navigation flow 101, and a missing extra does nothing. Other results go to the
        // base class.
        if (requestCode == 1378 && resultCode == Activity.RESULT_OK)
        {
            data?.getStringExtra("param_email_num")?.let {
                val bundle = Bundle().apply {
                    putString("param_prefilled_cred", it)
                    putInt("param_navigation_flow", 101)
                }
                navigateToLevel("level_1", bundle)
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Falls back to the base back handling when getCurrentPageFragment yields no page callback.
     */
    override fun onBackPressed() {
        getCurrentPageFragment()?.handleBackPress() ?: super.onBackPressed()
    }

    override fun onCreate(instance: Bundle?)
    {
        super.onCreate(instance)
        binding = ActivityLoginBottomSheetBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(LoginViewModel::class.java)
        // Read from the data manager's saved settings before any fetch, so it reflects the last
        // stored creditsExhausted flag.
        val creditsAvailable = viewModel.dataManager.getOrgSettingsResponse()?.data?.creditsExhausted
        // When this holds, the sign-up-from-guest flag is reset and the task is cleared and
        // restarted at KSplashActivity, marked with IS_SIGN_UP_CLICKED_GUEST_LOGIN.
        if (creditsAvailable.isTrue() && (viewModel.isGuestLoggedIn() && viewModel.isSignUpClickedFromGuest())) {
            viewModel.setSignUpClickedFromGuest(false)
            val intent  = Intent(this@LoginBottomSheetActivity, KSplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN", true)
            startActivity(intent)
            // Returns before the click listeners and the pager are set up; the cleared task
            // removes this activity.
            return
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Set to portrait for all Android versions except 8.0.0
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        binding.ivBack.setOnClickListener {
            getCurrentPageFragment()?.handleBackClick()
        }
        binding.ivClose.setOnClickListener {
            closeScreen()
        }

        // A missing intent or extra gives a null model, which setupPager treats as level_1 with no
        // prefill data.
        val deepLinkModel: DeeplinkModel? = intent?.extras?.getParcelable("DEEPLINK_MODEL")
        loadOrgSettings(deepLinkModel)
    }

    /**
     * Yields null when no BatchDetailsPagerAdapter is attached yet, when the page is not a
     * LoginPageCallbacks, or when the lookup throws.
     */
    fun getCurrentPageFragment() = try {
        (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getFragment(binding.viewPager.currentItem) as? LoginPageCallbacks
    } catch (ex: Exception) { null }

    fun getOtp() : String? {
        return otp
    }

    /**
     * Only contact, code, mode, parent id and email flag reach the listener; profile and
     * pkceParams are not passed on.
     */
    override fun onOtpSubmit(contactNo: String, otp: String, otpMode: Int, parentId: Long, isEmail: Boolean, profile : TrueProfile?, pkceParams : PkceParams?) {
        otpListener.onOtpSubmit(contactNo, otp, otpMode, parentId, isEmail)
    }

    /**
     * Runs each time settings arrive in loadOrgSettings and attaches a new adapter each time.
     */
    private fun setupPager(deeplinkModel: DeeplinkModel?) {

        // Clear the stored last login details once credits are exhausted
        val communicateViaCallEnabled = orgSettings?.data?.creditsExhausted
        // When creditsExhausted is true, both last-login values are blanked before page 0 is
        // created.
        if (communicateViaCallEnabled.isTrue()) {
            viewModel.dataManager.setLastLoginMobile("")
            viewModel.dataManager.setLastLoginEmail("")
        }

        // Deeplink params map by position: paramOne is the level (default level_1), paramTwo goes
        // under data1, paramThree is the entry point and paramFour the country extension. Example:
        // paramOne "verification_only" with paramTwo "12345" opens page 2 and gives "12345" to the
        // OTP page after 200 ms.
        val destLevel  = deeplinkModel?.paramOne ?: "level_1"
        val mobileNum  = deeplinkModel?.paramTwo
        val entryPt = deeplinkModel?.paramThree
        val countryExt = deeplinkModel?.paramFour

        val bundle = Bundle().apply {
            putString("data1", mobileNum)
            putString("entryPt", entryPt)
            putString("countryExt", countryExt)
        }

        // Page order is fixed: 0 last login, 1 login/signup, 2 OTP. The indices in navigateToLevel
        // depend on it.
        // A restored activity reuses the pages the manager brought back, so the shown pages get the calls below.
        val restored = { position: Int -> BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) }
        val adapter = BatchDetailsPagerAdapter(supportFragmentManager).apply {
            addFragment(restored(0) ?: LastLoginDetailsFragment())
            // Without fetched settings, the signup page gets a default object with every option
            // flag at TriState.NO, loginType 0 and no device country.
            addFragment(restored(1) ?: LoginSignupFragment.newInstance(orgSettings?.data ?: OrgSettingsResponse.OrgSettings().apply {
                toShowAlternateOption = TriState.NO.value
                guestLoginEnabled = TriState.NO.value
                parentLoginAvailable = TriState.NO.value
                loginType = 0
                retryViaCallEnabled = TriState.NO.value
                mobileVerificationRequired = TriState.NO.value
                deviceCountry = null
            }))
            // Only the entry point search_student_screen builds the OTP page with the link-student
            // event and the deeplink's country extension. Any other value uses the login event and
            // no extension. Both use TriState.YES for manual OTP when settings are missing.
            if(entryPt == "search_student_screen") {
                addFragment(restored(2) ?:
                    OtpFragment.createInstance(
                        orgSettings?.data?.isManualOTP ?: TriState.YES.value,
                        AppConstants.AnalyticsEvent.LINK_STUDENT_EVENT,
                        countryExt
                    )
                )
            }else{
                addFragment(restored(2) ?:
                    OtpFragment.createInstance(
                        orgSettings?.data?.isManualOTP ?: TriState.YES.value,
                        AppConstants.AnalyticsEvent.LOGIN_EVENT,
                        null
                    )
                )
            }
        }
        // The adapter must be attached before navigateToLevel, since every branch sets currentItem
        // and looks pages up through it.
        binding.viewPager.adapter = adapter
        navigateToLevel(destLevel, bundle)
    }

    /**
     * Maps level_0 to page 0, level_1 to page 1, and level_2, continue_with_prefilled and
     * verification_only to page 2. An unknown name changes nothing. The delayed branches wait 200
     * ms on the calling thread's looper and skip their work if the activity is finishing. A blank
     * or missing value skips the data push, but the page still changes.
     */
    fun navigateToLevel(level: String, bundle:Bundle) {
        when(level) {
            "level_0" -> {
                binding.viewPager.currentItem = 0
                Handler().postDelayed({
                    if (!isFinishing) {
                        (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getFragment(0)
                            ?.let { frag -> (frag as? LastLoginDetailsFragment)?.showLastLoginDetails(true) }
                    }
                }, 200)
            }
            "level_1" -> {
                binding.viewPager.currentItem = 1
                // param_prefilled_cred wins over data1, so callback credentials override the
                // deeplink number. The flow defaults to 100 here; for example, onActivityResult
                // passes 101, and the login page receives Pair(101, value).
                val data1 = bundle.getString("param_prefilled_cred") ?:
                                bundle.getString("data1")
                if (data1.isNotNullOrBlank()) {
                    Handler().postDelayed({
                        if (!isFinishing) {
                            (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getFragment(1)?.let { frag -> (frag as? LoginSignupFragment)?.setPrefilledCredentials(Pair(bundle.getInt("param_navigation_flow", 100), data1)) }
                        }
                    }, 200)
                }
            }
            "level_2" -> {
                binding.viewPager.currentItem = 2
                // Pushed at once, without the delay or finishing check of the other branches; a
                // null or blank value leaves the OTP page untouched.
                bundle.getString("received")?.let {
                    if (it.isNotNullOrBlank()) {
                        (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getFragment(2)
                            ?.let { frag -> (frag as? OtpFragment)?.setCredentialsValue(it) }
                    }
                }
            }
            "continue_with_prefilled" -> {
                // Shows the OTP page but fills both page 1 and page 2 with the same data1; here
                // the flow defaults to 101.
                binding.viewPager.currentItem = 2
                val data1 = bundle.getString("data1")
                if (data1.isNotNullOrBlank()) {
                    Handler().postDelayed({
                        if (!isFinishing) {
                            (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getFragment(1)?.let { frag ->
                                (frag as? LoginSignupFragment)?.setPrefilledCredentials(Pair(
                                    bundle.getInt("param_navigation_flow", 101), data1))
                            }
                            (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getFragment(2)?.let { frag -> (frag as? OtpFragment)?.apply {
                                setCredentialsValue(data1)
                            }}
                        }
                    }, 200)
                }
            }

            "verification_only" -> {
                binding.viewPager.currentItem = 2
                val data1 = bundle.getString("data1")
                val entryPoint = bundle.getString("entryPt")
                if (data1.isNotNullOrBlank()) {
                    Handler().postDelayed({
                        if (!isFinishing) {
                            (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getFragment(2)?.let { frag -> (frag as? OtpFragment)?.apply {
                                setCredentialsValue(data1)
                            }}
                            // Stores the entry point, or the literal level name when none was
                            // given, only when data1 was present and the activity was not
                            // finishing.
                            otp  = entryPoint ?: "verification_only"
                        }
                    }, 200)
                }
            }
        }
    }

    override fun onCredentialsPrefilled(bundle: Bundle) {
        navigateToLevel("level_1", bundle)
    }

    /**
     * Built on the first OTP submit, after onCreate has set viewModel.
     */
    private val otpListener: OtpFragment.OtpSubmitListener  by lazy {
        LoginController(this, viewModel, null)
    }
}
