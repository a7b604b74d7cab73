/*
 * Backs the login screens: it loads and stores the organisation's login settings, asks the server
 * to send or resend an OTP, and signs in with the OTP or as a guest. Every request runs on the io
 * scheduler and posts its Resource on the ui scheduler, loading first, then success or error. OTP
 * results go to one shared LiveData, read through responseLiveData. The settings load and the OTP
 * sign-in each hand back a fresh LiveData per call. setAppHash should come before an OTP request,
 * as the body carries whatever hash is set at that moment.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The login landing, the login sheet and its OTP page: the organisation's login settings, the OTP request and resend,
 * and the OTP sign-in, whose answer is stored as the signed-in user.
 */
class LoginViewModel @Inject constructor(
    val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /** What the screens show of the stored session: the login settings and the last sign-in's number or e-mail. */
    inner class UserSession {
        /**
         * Each getter reads the data manager on every access, so it shows what is stored now; only
         * lastDeeplink lives in memory.
         */
        val orgSettings: OrgSettingsResponse? get() = dataManager.getOrgDetails()
        val savedLogin: String? get() = dataManager.getSavedUserPhone()
        val savedEmail: String? get() = dataManager.getSavedUserEmail()
        val displayName: String? get() = dataManager.getUserName()
        /**
         * Held only in memory, so it is lost with the view model.
         */
        var lastDeeplink: String? = null
    }

    fun interface LoaderHandler {
        fun setLoading(loading: Boolean)
    }

    val userSession = UserSession()
    val forceUpdateLiveData = MutableLiveData<Resource<ForceUpdateModel.ForceUpdate>>()
    val userDetailsLiveData = MutableLiveData<Resource<UserLoginDetails>>()
    val loginStateLiveData = MutableLiveData<Resource<OrgSettingsResponse>>()
    private val otpLiveData = MutableLiveData<Resource<GenerateOtpResponse>>()
    private var appHash: String? = null
    private var chatFlow = false
    private var alternateFlow = false

    fun dataManager(): DataManager = dataManager

    /**
     * Runs the request on the io scheduler and delivers on the ui scheduler, where setting a
     * LiveData's value is allowed.
     */
    private fun <T> Single<T>.onUi() = subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())

    /**
     * Any throwable that is not a RetrofitException is wrapped with unexpectedError, so every
     * error Resource carries a RetrofitException.
     */
    private fun error(throwable: Throwable) = ResourceError(throwable as? RetrofitException ?: RetrofitException.unexpectedError(throwable))

    /** The login settings of the organisation, stored for the next screens. */
    fun fetchOrgSettings(deviceId: String?, timezone: String?): LiveData<Resource<OrgSettingsResponse>> {
        // Starts as loading, so an observer sees the loading state before the answer.
        val result = MutableLiveData<Resource<OrgSettingsResponse>>(Resource.loading())
        compositeDisposable.add(dataManager.getOrgSettings(ConfigProvider.orgId.toInt(), deviceId, timezone).onUi()
            .subscribe({
                // Stored before the success is posted, so anything reacting to it reads the new
                // settings.
                dataManager.saveOrgSettings(it)
                result.value = Resource.success(it)
            }, { result.value = Resource.error(error(it)) }))
        return result
    }

    fun fetchUserDetails(deviceId: String?, timezone: String?) {
        loginStateLiveData.value = Resource.loading()
        // Forwards only the final success or error into loginStateLiveData, which already shows
        // loading. The inner LiveData has no lifecycle owner here, so it is observed with
        // observeForever.
        fetchOrgSettings(deviceId, timezone).observeForever { if (it.status != ResourceStatus.LOADING) loginStateLiveData.value = it }
    }

    fun getSavedOrgSettings(): OrgSettingsResponse? = dataManager.getOrgSettings()

    /** Refreshes the stored login settings of the organisation the params name. */
    fun loadSettings(params: Map<String, String>) {
        // Nothing is requested when orgId is missing or is not a whole number.
        val orgId = params["orgId"]?.toIntOrNull() ?: return
        // Sent without a device id or timezone. A failure is ignored, and the stored settings stay
        // as they were.
        compositeDisposable.add(dataManager.getOrgSettings(orgId, null, null).onUi()
            .subscribe({ dataManager.saveOrgSettings(it) }, { }))
    }

    /** An update is offered when the organisation's latest app version differs from the running one. */
    fun checkOrgVersion(orgCode: String, version: String) {
        // When no latest version is stored, nothing is posted at all.
        val latest = dataManager.getLatestApkVersion() ?: return
        // Any difference counts, not only a newer version: latest "2.3" against running "2.4"
        // still gives YES. The stored force flag and the latest version go along with it.
        forceUpdateLiveData.value = Resource.success(ForceUpdateModel.ForceUpdate(
            if (latest != version) AppConstants.TriState.YES.value else AppConstants.TriState.NO.value,
            dataManager.isForceUpdateApkEnabled(), latest))
    }

    /** Signs this device in as the organisation's guest, where its settings allow it. */
    fun onGuestLogin(deviceId: String) {
        userDetailsLiveData.value = Resource.loading()
        val body = JsonObject().apply {
            addProperty("deviceId", deviceId)
            addProperty("orgId", ConfigProvider.orgId.toInt())
        }
        compositeDisposable.add(dataManager.loginAsGuest(body).onUi().subscribe({
            // Stored like an OTP sign-in, but without role details, sign-in settings or the last
            // login.
            val details = UserLoginDetails.parseUserDetailsV2(it)
            saveUserDetails(details)
            saveTokens(details)
            saveOrgDetails(details.organizationDetails)
            userDetailsLiveData.value = Resource.success(details)
        }, { userDetailsLiveData.value = Resource.error(error(it)) }))
    }

    /**
     * Gives screens a handle that drives this view model's loader.
     */
    fun getLoaderHandler() = LoaderHandler { showLoading(it) }

    fun responseLiveData(): LiveData<Resource<GenerateOtpResponse>> = otpLiveData

    fun setAppHash(hash: String?) {
        appHash = hash
    }

    fun isAlternateFlow() = alternateFlow

    private fun otpBody(credentials: String, otpModeVia: Int, eventType: String?, reqType: String?, iso: String) = JsonObject().apply {
        // Mode 1 sends the credential as e-mail; any other mode sends it as a mobile number.
        if (otpModeVia == 1) {
            addProperty("email", credentials)
            addProperty("viaEmail", 1)
        } else {
            addProperty("mobile", credentials)
            addProperty("viaSms", 1)
        }
        addProperty("countryExt", iso)
        addProperty("orgId", ConfigProvider.orgId.toInt())
        // A hash not set yet is sent as JSON null, since Gson's addProperty stores a null string
        // that way.
        addProperty("appHash", appHash)
        addProperty("eventType", eventType)
        addProperty("reqType", reqType)
    }

    private fun sendOtp(call: Single<GenerateOtp>) {
        // Shared by request and resend, so a screen observing responseLiveData sees both.
        otpLiveData.value = Resource.loading()
        compositeDisposable.add(call.onUi().subscribe({ otpLiveData.value = Resource.success(it.data) }, {
            // A 424 from either call switches on the alternate flow that isAlternateFlow reports.
            // Nothing in this class switches it back off.
            if ((it as? RetrofitException)?.code == 424) alternateFlow = true
            otpLiveData.value = Resource.error(error(it))
        }))
    }

    /**
     * Request and resend build the same body; the resend adds the countdown state and the voice
     * retry flag.
     */
    fun requestOtp(credentials: String, otpModeVia: Int, autoRead: Boolean, eventType: String?, reqType: String?, iso: String) =
        sendOtp(dataManager.generateOtp(otpBody(credentials, otpModeVia, eventType, reqType, iso)))

    fun requestCall(credentials: String, otpModeVia: Int, autoRead: Boolean, eventType: String?, countDownState: Int, reqType: String?, iso: String) =
        sendOtp(dataManager.resendOtp(otpBody(credentials, otpModeVia, eventType, reqType, iso).apply {
            // autoRead true sends retryVoice 1; false sends 0.
            addProperty("retryVoice", if (autoRead) 1 else 0)
            addProperty("otpCount", countDownState)
        }))

    /** Signs in with the OTP; on success the user, tokens and role details are stored, as the next start reads them. */
    fun login(credentials: String, otp: String, otpMode: Int, sessionId: Long): LiveData<Resource<UserLoginDetails>> {
        // A new LiveData per call, starting as loading.
        val result = MutableLiveData<Resource<UserLoginDetails>>(Resource.loading())
        val body = JsonObject().apply {
            // Mode 1 names the credential e-mail and any other mode mobile, matching otpBody.
            addProperty(if (otpMode == 1) "email" else "mobile", credentials)
            addProperty("otp", otp)
            addProperty("sessionId", sessionId)
            addProperty("orgId", ConfigProvider.orgId.toInt())
        }
        compositeDisposable.add(dataManager.login(body).onUi().subscribe({
            val data = it.getAsJsonObject("data")
            // The role comes from data.user.type. Students and parents get their own models, and
            // every other value is read as a tutor.
            val details = when (data.getAsJsonObject("user").get("type").asInt) {
                AppConstants.UserRole.STUDENT.value -> Gson().fromJson(data, StudentLoginDetails::class.java).also { d -> saveStudentDetails(d) }
                AppConstants.UserRole.PARENT.value -> Gson().fromJson(data, ParentLoginDetails::class.java).also { d -> saveParentDetails(d) }
                else -> Gson().fromJson(data, TutorLoginDetails::class.java).also { d -> saveTutorDetails(d) }
            }
            saveUserDetails(details)
            saveTokens(details)
            saveOrgDetails(details.organizationDetails)
            dataManager.saveSignInSettings(data)
            // Remembers the credential under the field it was signed in with.
            if (otpMode == 1) dataManager.setLastLoginEmail(credentials) else dataManager.setLastLoginMobile(credentials)
            // Set after everything is stored and before the success is posted.
            ValmeraApplication.isSessionActive = true
            result.value = Resource.success(details)
        }, { result.value = Resource.error(error(it)) }))
        return result
    }

    fun isGuestLoggedIn() = dataManager.isGuestLoggedIn()
    fun isSignUpClickedFromGuest() = dataManager.isSignUpClickedFromGuest()
    fun setSignUpClickedFromGuest(clicked: Boolean) = dataManager.setSignUpClickedFromGuest(clicked)
    fun isTutorUser() = isTutor()
    fun isStudentUser() = isStudent()
    fun isParentUser() = isParent()
    /**
     * Marketing access is open only to tutors.
     */
    fun canAccessMarketing() = isTutor()

    /**
     * Kept only in memory and read back by isChatFlow.
     */
    fun setCwt(cwt: Boolean) {
        chatFlow = cwt
    }

    /** A student opened by a chat-with-tutor link lands on the chats. */
    fun isChatFlow() = chatFlow

    /**
     * Sent under the single name funnel_event. Null values go into the map as they are.
     */
    fun trackFunnelEvent(eventId: Int, source: String?, action: String?, value: String?, extra: String?) =
        Analytics.trackEvent("funnel_event", mapOf("event_id" to eventId, "source" to source, "action" to action, "value" to value,
            "extra" to extra), application)
}
