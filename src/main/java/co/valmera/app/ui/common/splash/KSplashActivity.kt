/*
 * Runs the splash screen: shows the logo, checks that the app runs under the expected application
 * id and process, then starts organization setup through SplashViewModel and routes the user to
 * LoginLandingActivity. Results come back through six LiveData streams, each with its own handler.
 * Responses are kept as text in fields and handed to the login landing screen, while orgSettings
 * decides whether navigation goes ahead or a network error dialog appears. In parallel, it reads
 * the Play install referrer to store UTM data and start an upload service, and sends install and
 * version-update analytics events. onDestroy cancels any pending delayed navigation.
 */
package co.valmera.app.ui.common.splash

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.utils.AppConstants
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.bumptech.glide.Glide
import com.google.gson.Gson
import co.valmera.app.config.ConfigProvider
import co.valmera.app.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import co.valmera.app.data.DataManager
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.localization.LocaleHelper
import co.valmera.app.utils.localization.LocalePreferences
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.utils.analytics.ReferralTracker
import co.valmera.app.ui.base.Resource
import java.net.URLDecoder
import javax.inject.Inject
import co.valmera.app.databinding.ActivitySplashBinding

class KSplashActivity : BaseActivity() {


    /**
     * Built on first access, which happens inside onCreate or a later callback rather than at
     * construction.
     */
    private val viewModel: SplashViewModel by lazy{
        ViewModelProvider(this, viewModelFactory).get(SplashViewModel::class.java)
    }

    lateinit var binding: ActivitySplashBinding

    /**
     * Main-looper handler for the delayed navigation in proceedAfterDelay; onDestroy clears it so
     * a pending post cannot start LoginLandingActivity from a destroyed activity.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Inject
    lateinit var dataManager: DataManager

    /**
     * Text forms of three responses, null until their result arrives; navigateToLoginLanding
     * passes any still-null one as an empty string.
     */
    var orgDetailsResponse: String? = null
    var userLoginDetails: String? = null
    var bottomTabsResponse: String? = null

    /**
     * Set by onOrgSettingsResult; proceedAfterDelay navigates only when it is non-null and
     * otherwise shows the network error.
     */
    var orgSettings: OrgSettingsResponse.OrgSettings? = null

    /**
     * Only a non-null success body is serialized. An error does not stop the flow: it calls
     * proceedAfterDelay, which uses whatever orgSettings has arrived so far.
     */
    private fun onOrgDetailsResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                val response = resource.data as OrgDetailsResponse?
                response?.let{
                    orgDetailsResponse = Gson().toJson(response, OrgDetailsResponse::class.java)
                    println("orgDetailsResponse: ${orgDetailsResponse}")
                }
            }
            ResourceStatus.ERROR -> proceedAfterDelay()
            else -> { }
        }
    }

    private fun onBottomTabsResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                // Serialized before the null check, so the field is set on every success.
                bottomTabsResponse = Gson().toJson(resource.data, BottomTabsResponse::class.java)

                // saves the home tab query; without a home tab -> open login landing
                val response = resource.data as BottomTabsResponse?
                response?.data?.tabs?.let{openHomeTab(it)}
            }
            ResourceStatus.ERROR -> navigateToLoginLanding()
            else -> { }
        }
    }

    /**
     * Each success saves the cards and marks them loaded, but navigation waits until the view
     * model reports all cards loaded; any error navigates at once.
     */
    private fun onFetchCardsResult(resource: Resource<*>) {
   when (resource.status) {
            ResourceStatus.SUCCESS -> {
                dataManager.saveCardsResponse(resource.data as FetchCardsResponseModel?)
                viewModel.setCardsLoaded(true)
                if(viewModel.isAllCardsLoaded()) navigateToLoginLanding()
            }
            ResourceStatus.ERROR ->  navigateToLoginLanding()
            else -> { }

        }
    }

    /**
     * False values are ignored; a true value records the flag and navigates if isFlagLoaded() then
     * holds.
     */
    private fun onPendingFlagChanged(flag: Boolean) {
        if(flag){
            viewModel.setFlagLoaded(true)
            if(viewModel.isFlagLoaded()) navigateToLoginLanding()
        }
    }

    /**
     * A success with a null body still calls proceedAfterDelay, which then shows the network error
     * because orgSettings is null.
     */
    fun onOrgSettingsResult(resource: Resource<*>){
        when(resource.status){
            ResourceStatus.SUCCESS ->{
                orgSettings=resource.data as OrgSettingsResponse.OrgSettings?
                proceedAfterDelay()
            }
            ResourceStatus.ERROR -> {
                showNetworkError()
            }
            else -> {}
        }
    }

    /**
     * Kotlin's toString() on a null body gives the text "null", so the field is never null after a
     * success.
     */
    private fun onUserLoginResult(resource: Resource<*>){
        when(resource.status){
            ResourceStatus.SUCCESS ->{
                userLoginDetails =resource.data.toString()
                println("userLoginDetailsResponse: ${userLoginDetails}")
            }
            ResourceStatus.ERROR -> proceedAfterDelay()
            else -> {}
        }
    }




    /**
     * Runs only while no referrer is recorded as sent. The decoded referrer is split into
     * key=value pairs: "utm_source=abc&utm_medium=cpc" gives source "abc" and medium "cpc". Parts
     * without '=' are skipped, a repeated key keeps its last value, and text after a second '=' is
     * dropped.
     */
    private fun checkInstallReferrer() {
        if (!viewModel.dataManager.isReferrerSent()) {
            val referrerClient: InstallReferrerClient? = InstallReferrerClient.newBuilder(this).build()
            referrerClient?.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            val response: ReferrerDetails? = referrerClient?.installReferrer
                            val intentSource =
                                URLDecoder.decode(response?.installReferrer, "UTF-8")
                            val referrerClickTime: Long? =
                                response?.referrerClickTimestampSeconds
                            val appInstallTime: Long? = response?.installBeginTimestampSeconds

                            if (!TextUtils.isEmpty(intentSource)) {
                                val keyMap = HashMap<String, String?>()
                                val intentArray =
                                    intentSource.split("&".toRegex()).toTypedArray()
                                for (utm in intentArray) {
                                    val splitUtm =
                                        utm.split("=".toRegex()).toTypedArray()
                                    if (splitUtm.size >= 2) keyMap[splitUtm[0]] = splitUtm[1]
                                }

                                // Read before the extra keys below are added, so these come only
                                // from the referrer; a missing key gives null, which toString()
                                // turns into the text "null" in UtmModel.
                                val source: String? = keyMap["utm_source"]
                                val medium: String? = keyMap["utm_medium"]
                                val term: String? = keyMap["utm_term"]
                                val content: String? = keyMap["utm_content"]
                                val campaign: String? = keyMap["utm_campaign"]
                                val anid: String? = keyMap["anid"]

                                // A missing timestamp likewise becomes the text "null".
                                keyMap["referrerClickTime"] = referrerClickTime.toString()
                                keyMap["appInstallTime"] = appInstallTime.toString()
                                keyMap["orgCode"] = ConfigProvider.orgCode
                                keyMap["orgId"] = ConfigProvider.orgId
                                keyMap["userType"] = viewModel.getCurrentUser().type.toString()
                                keyMap["userId"] = viewModel.getCurrentUser().id.toString()

                                println("keyMap $keyMap")

                                val utmModel = UtmModel(source.toString(),medium.toString(),campaign.toString(),term.toString(),content.toString(),anid.toString())
                                // The values are saved, the upload service is started, then the
                                // referral and app_installed events go out; an exception in any
                                // step skips the rest and goes to the catch block.
                                viewModel.saveUtm(utmModel, intentSource)
                                startUtmService()
                                ReferralTracker.track(source.toString(), keyMap, this@KSplashActivity)
                                val params = HashMap<String, Any>()
                                // toInt() throws on a non-numeric orgId, which is caught below
                                // like any other failure.
                                params["org_id"] = ConfigProvider.orgId.toInt()
                                params["device_id"] = ValmeraApplication.getDeviceId()
                                params["platform"] = "Mobile-Android"
                                params["app_version"] = "1.4.89.4"
                                params["version"] = Build.VERSION.SDK_INT
                                Analytics.trackEvent(
                                    "app_installed",
                                    params,
                                    this@KSplashActivity
                                )
                            }
                        } catch (e: Exception) {
                            // Failures are reported with the stored session, user and org values;
                            // the finally block closes the connection on both outcomes.
                            e.printStackTrace()
                            Analytics.logInstallFailure(viewModel.dataManager.getSessionKey(), viewModel.dataManager.getUserIdValue(), viewModel.dataManager.getOrgIdValue(), applicationContext)
                        } finally {
                            referrerClient?.endConnection()
                        }
                    } else {
                        // A non-OK response only closes the connection; nothing is recorded here.
                        referrerClient?.endConnection()
                    }
                }

                // Empty: a dropped connection is not retried.
                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        }
    }
    /**
     * proceedAfterDelay uses this to choose between no wait and a 3000 ms wait.
     */
    private fun isLogoGif():Boolean{
        // resId is 0 when the drawable does not exist, or its header can't be read: mimeType then stays empty, and the check
        // returns false.
        val resId = resources.getIdentifier("ic_logo_full", "drawable", packageName)
        var mimeType =""
        if (resId != 0) {
            val options = BitmapFactory.Options().apply {
                // Reads only the image header, so no bitmap is allocated just to learn the MIME
                // type.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeResource(resources, resId, options)
            mimeType=options.outMimeType ?: ""
        }
        return mimeType.startsWith("image/gif")

    }

    /**
     * Uses the first tab whose screen is SCREEN_HOME. A home tab with a null query still counts as
     * visible; only its query is not saved. With no home tab, including an empty list, the login
     * landing opens.
     */
    private fun openHomeTab(bottomTabs: ArrayList<BottomTabs>) {
        var isHomeVisible = false
        for (tab in bottomTabs) {
            if(tab.screen == "SCREEN_HOME") {
                isHomeVisible = true
                tab.query?.let {
                    viewModel.saveHomeQuery(it)
                }
                break
            }
        }

        if(!isHomeVisible)  navigateToLoginLanding()


    }
    /**
     * Logged-in users skip the dialog and go to the login landing. Other users get a
     * non-cancelable dialog: Retry runs setupOrg again, and its results come back through the same
     * observers; Exit finishes the activity.
     */
    private fun showNetworkError() {
        if(viewModel.isLoggedIn()){
            navigateToLoginLanding()
            return
        }
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { dialog, which ->
                dialog.dismiss()
                viewModel.performOrgSetup {
                        viewModel.setupOrg(this@KSplashActivity, ConfigProvider.orgId.toInt(), ConfigProvider.orgCode)
                }

            }
            .setNegativeButton(R.string.exit) { dialog, which ->
                dialog.dismiss()
                finish()
            }
            .create()
            .show()
    }

    private fun proceedAfterDelay(){
       // No wait when the guest-login sign-up extra is present, when the logo is not a GIF, or
       // when the user is logged in. For example, a logged-out user with a GIF logo and no extra
       // waits 3000 ms.
       val dellay:Long = if (intent.hasExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN")|| !isLogoGif() || viewModel.isLoggedIn()){
            0
        } else{
            3000
        }

        // The locale is saved before the orgSettings check, so it applies even when the network
        // error follows. The defaults are en and IN.
        val lang : String = dataManager.language?.lowercase() ?: "en"
        val country: String = dataManager.countryCode?.uppercase() ?: "IN"
        saveLocale(lang, country)
       orgSettings?.let {
           settings ->

           handler.postDelayed({
               // The check runs again when the post fires. A logged-in user without the guest
               // extra gets no navigation from this callback.
               if(!viewModel.isLoggedIn()||intent.hasExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN")){
                   val deviceCountry = if (TextUtils.isEmpty(settings.deviceCountry)) viewModel.getDeviceCountry(this) else settings.deviceCountry
                   // loginType 1 maps to 1 and any other value maps to 0. An empty deviceCountry
                   // falls back to the view model's device country.
                   LoginLandingActivity.startLoginWithParams(this,
                       if (settings.loginType == 1) 1 else 0,
                       settings.toShowAlternateOption,
                       settings.isRetryViaCallEnabled,
                       settings.isMobileVerificationRequired,
                       settings.isParentLoginAvailable,
                       deviceCountry,settings.isManualOTP, settings.guestLoginEnabled, settings.isSingleImageEnabled,
                       null, null, null)

                   finish()
               }
           }, dellay)

       } ?:run {
          showNetworkError()
       }
    }



    /**
     * Several observers can call this; the isFinishing guard stops a second launch once finish()
     * has run.
     */
    private fun navigateToLoginLanding() {
        if (isFinishing) return
        // Fixed default options are used, with the tab a deeplink named. Responses not yet received
        // are passed as empty strings.
        LoginLandingActivity.startLoginWithParams(
            this,
            0,
            AppConstants.TriState.NO.value,
            AppConstants.TriState.NO.value,
            AppConstants.TriState.NO.value,
            AppConstants.TriState.YES.value,
            viewModel.getDeviceCountry(this),
            AppConstants.TriState.YES.value,
            AppConstants.TriState.NO.value,
            AppConstants.TriState.NO.value,
            userLoginDetails?:"",
            orgDetailsResponse?:"",
            bottomTabsResponse?:"",
            intent.getStringExtra("PARAM_TAB_NAME")
        )

        finish()
    }



    /**
     * A null stored version means a fresh install: the current version is saved and
     * app_fresh_install is sent. Otherwise, an update is tracked only when the is_apk resource is
     * true and the stored version is older. Saving the new version at that point means the event
     * fires once per update.
     */
    private fun trackVersionUpdate() {
        Log.d("WEBENGAGE_EVENT", "pushClickhouseEvents: ${dataManager.storedVersion}")
        val properties = HashMap<String, Any>()
        val storedVersion = dataManager.storedVersion
        if (storedVersion == null) {
            properties["fresh_installed_version"] = "1.4.89.4"
            viewModel.saveVersion("1.4.89.4")
            Analytics.trackEvent("app_fresh_install", properties, this)
        } else {
            if (ViewUtils.isTrue(getString(co.valmera.app.R.string.is_apk))) {
                if (viewModel.isVersionOlder("1.4.89.4")) {
                    properties["old_version"] = storedVersion
                    properties["updated_version"] = "1.4.89.4"
                    viewModel.saveVersion("1.4.89.4")
                    Analytics.trackEvent("apk_updated", properties, this)
                }
            }
        }
    }

    /**
     * makeRestartActivityTask clears the task and relaunches the launcher activity; exit(0) then
     * ends the current process.
     */
    private fun restartApp() {
        showMessage(getString(R.string.attempting_restart))
        val packageManager = packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val componentName = intent?.component
        val mainIntent = Intent.makeRestartActivityTask(componentName)
        startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }


    /**
     * Writes the language and country to preferences and applies them to the application context,
     * so screens started afterwards use this locale.
     */
    private fun saveLocale(lang:String, country:String) {
        LocalePreferences(this).saveLanguageCode(lang)
        LocalePreferences(this).saveCountryCode(country)
        LocaleHelper.setLocale(applicationContext, lang, country)
    }


    /**
     * Must run before dataManager is read.
     */
    private fun initComponents() { activityComponent.inject(this) }


    /**
     * On Android O and later, the service is started as a foreground service. Exceptions are
     * logged and swallowed, so referrer handling continues.
     */
    private fun startUtmService() {
        try {
            val serviceIntent = Intent(applicationContext, UtmUpdateService::class.java).apply {
                action = "ACTION_POST_UTM"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view and injection come first so that the later checks can use the binding and the
        // injected fields.
        binding = ActivitySplashBinding.inflate(layoutInflater).apply { setContentView(root) }
        initComponents()
        Glide.with(this).load(R.drawable.ic_logo_full).into(binding.logo)

        // One specific org id gets a black background in place of the layout default.
        if (getString(R.string.valmera_org_id).equals("562001")) binding.background.background = ColorDrawable(ContextCompat.getColor(this, R.color.tint_black))

        // When this returns true, the rest of startup is skipped.
        if(handleStartupRedirect())return
        if (intent.action == "ACTION_KILL") {
            restartApp()
            return
        }



        runStartupChecks()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending post, including the delayed navigation.
        handler.removeCallbacksAndMessages(null)
    }

    private fun runStartupChecks() {
        /**
         * Clone check runs in a coroutine, without waiting for any of the viewModel results
         */
        CoroutineScope(Dispatchers.IO).launch {
            // The process lookup runs on the IO dispatcher; its result is handled on Main.
            val processName = getProcessName(this@KSplashActivity, Process.myPid())
            CoroutineScope(Dispatchers.Main).launch {
                // Setup runs only when both the configured application id and this process name
                // equal the expected id; otherwise a message is shown and the screen closes.
                if ("co.valmera.origin" == ConfigProvider.applicationId && "co.valmera.origin" == processName) {
                    // Logged-in users without the guest extra go to proceedToLogin after setup.
                    // Everyone else goes through setupOrg, whose orgSettings result drives
                    // proceedAfterDelay.
                    if (viewModel.isLoggedIn() && !intent.hasExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN")) {
                        viewModel.performOrgSetup {
                            viewModel.proceedToLogin()
                        }
                        val lang : String = dataManager.language?.lowercase() ?: "en"
                        val country: String = dataManager.countryCode?.uppercase() ?: "IN"
                        saveLocale(lang, country)
                    }else {
                        viewModel.performOrgSetup {
                            viewModel.setupOrg(this@KSplashActivity, ConfigProvider.orgId.toInt(), ConfigProvider.orgCode)
                        }
                    }
                } else {
                    showMessage(R.string.cloning_is_restricted)
                    finish()
                }
            }
        }

        // These run at once, without waiting for the check above, so observers are attached
        // whatever its outcome.
        observeViewModel()
        /**
         * install referral source
         */
        checkInstallReferrer()

        /**
         * event for track app upgrade
         */
        trackVersionUpdate()
    }
    /**
     * Returns an empty string when no running process has this pid, which makes the clone check
     * fail.
     */
    private fun getProcessName(context: Context, pid: Int): String {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName
            }
        }
        return ""
    }


    private fun observeViewModel() {
        // Organization settings: on success proceeds after the splash delay, on error shows the network error
        viewModel.orgSettingsLiveData.observe(this) { onOrgSettingsResult(it) }

        // User login details: kept for the login landing screen, on error proceeds after the delay
        viewModel.userLoginLiveData.observe(this) { onUserLoginResult(it) }

        // Organization details: kept as JSON for the login landing screen, on error proceeds after the delay
        viewModel.orgDetailsLiveData.observe(this) { onOrgDetailsResult(it) }

        // Bottom tabs: saves the home tab query, without a home tab or on error opens the login landing
        viewModel.bottomTabsLiveData.observe(this) { onBottomTabsResult(it) }

        // Cards: stored, then opens the login landing once isAllCardsLoaded() holds
        viewModel.cardsLiveData.observe(this) { onFetchCardsResult(it) }

        // Pending flag: when true, opens the login landing once isFlagLoaded() holds
        viewModel.pendingFlagLiveData.observe(this) { onPendingFlagChanged(it) }
    }

    companion object {

    }

}
