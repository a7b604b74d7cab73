/*
 * Holds the session and error-handling logic shared by the app's screens: it persists login,
 * tutor, parent, student, guest and organization data through DataManager, and reads roles,
 * permissions and organization settings back out of it. Network calls run as RxJava chains that
 * subscribe on the provider's io scheduler, observe on its ui scheduler, and are all added to one
 * CompositeDisposable, which onCleared disposes. Results and failures become ViewAction objects
 * sent through the application's action bus by dispatchAction. A 401 from a refreshable request
 * triggers refreshAuthToken, which stores the new token and replays the request through
 * retryApiCall using the bundle and tag the failure carried. Logout can first sync pending offline
 * data, then clears push topics, analytics identity and the stored session.
 */
package co.valmera.app.ui.base

import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import com.freshchat.consumer.sdk.Freshchat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.webengage.sdk.android.WebEngage
import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.DataManager
import co.valmera.app.utils.extensions.isFalse
import co.valmera.app.utils.extensions.isGreaterThan
import co.valmera.app.utils.extensions.isInvalid
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.OfflineSyncHelper
import co.valmera.app.utils.PermissionHelper.getPermissionEnums
import co.valmera.app.utils.PermissionHelper.getPermissionEnumsList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rebus.permissionutils.PermissionEnum
import co.valmera.app.data.network.RequestBodies
import co.valmera.app.utils.rx.SchedulerProvider

/**
 * Open base for screen ViewModels that also implements ViewListener itself, so subclasses can
 * override any hook. Every Rx subscription made here goes into the injected compositeDisposable.
 * Because of that, no call that starts a request should be made after onCleared has disposed it.
 */
open class BaseViewModel @Inject constructor(
    private val dataManager: DataManager,
    val schedulerProvider: SchedulerProvider,
    val application: Application,
    private val firebaseMessaging: FirebaseMessaging,
    val compositeDisposable: CompositeDisposable
) : ViewModel(), ViewListener {

    /**
     * The constants below are matched against RetrofitException.code in handleHttpError, next to
     * the standard HttpURLConnection codes.
     */
    companion object {
        /**
         * Grouped with 503 and 504 in handleHttpError, so it uses the same limited-retry path.
         */
        private const val SOMETHING_WENT_WRONG = 502
        /**
         * A response with this code makes handleHttpError dispatch a retry action in UPDATE_MODE
         * instead of a plain error.
         */
        private const val APP_UPDATE_NEEDED = 510
        /**
         * This is the limit for the application-wide apiRetryCount, not a limit per request.
         */
        private const val MAX_RETRY_COUNT = 3

        /**
         * Every UI event this class emits is one of these subclasses. The constructor's code
         * argument is not kept as a property, so receivers can only tell actions apart by their
         * type and fields.
         */
        sealed class ViewAction(code: Int) {
            data class ShowError(val message: String?) : ViewAction(-1)
            /**
             * The bundle and tag are carried back unchanged, so the screen can hand them to
             * retryApiCall and replay the exact request that failed. errorCode holds an
             * AppConstants.AppUpdateState value.
             */
            data class ShowRetry(
                val bundle: Bundle?,
                val tag: String?,
                val errorCode: String?
            ) : ViewAction(0)
            /**
             * Built by showCodedMessage, whose first argument lands in message even though that
             * parameter is named errorCode.
             */
            data class ShowCodedMessage(val message: String? = null, val code: Int? = null) : ViewAction(1)
            data class ShowConflict(val conflictMessage: String?) : ViewAction(15)
            /**
             * Dispatched at the end of logoutUser only when showNotice is true.
             */
            class ShowLogoutNotice : ViewAction(2)
            class ClearSession : ViewAction(3)
            class NavigateToWelcome : ViewAction(4)
            class ShowLoading(val loading: Boolean) : ViewAction(5)
            class FeeSettingsLoaded(val feeSettings: FeeSettingsModel) : ViewAction(7)
            class ShowTaxError() : ViewAction(8)
            data class LeadCreated(val leadResponse: CreateLeadResponse?) : ViewAction(9)
            class OrgDetailsLoaded() : ViewAction(10)
            data class BlockedPackagesLoaded(val blockedPackages: ArrayList<String>) : ViewAction(11)
            data class CmsBlockedPackagesLoaded(val cmsBlockedPackages: ArrayList<String>) : ViewAction(14)
            data class ShowTitleMessage(val title: String?) : ViewAction(12)
            data class SocketEventReceived(val socketEvent: GlobalSocketEvent) : ViewAction(13)
        }
    }

    /**
     * Routing keys for retryApiCall. A failed fee-settings or org-details request carries one of
     * these tags, so its retry is handled here rather than by the listener.
     */
    val feeSettingsTag = "API_FEE_SETTINGS"
    val orgDetailsTag = "API_ORG_DETAILS"

    private val navigatorMutableLiveData = MutableLiveData<ViewAction>()
    /**
     * Set through setListener. It receives retryApiCall for every tag this class does not handle
     * itself, and with no listener set those retries are silently dropped.
     */
    private var listener: ViewListener? = null

    /**
     * Exchanges the stored refresh token for a new access token, using the body from
     * buildRefreshBody. On success the original request is replayed with the same bundle and tag.
     * On failure the user is forced out through forceLogout(true), which also shows the logged-out
     * message.
     */
    open fun refreshAuthToken(bundle: Bundle?, tag: String?) {
        showLoading(true)

        compositeDisposable.add(
            dataManager.getNewAuthToken(buildRefreshBody())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ authTokenModel: AuthTokenModel ->
                    onRefreshTokenSuccess(bundle, tag, authTokenModel)
                },
                    { throwable: Throwable ->
                        onRefreshTokenError(throwable)
                    })
        )
    }

    /**
     * Error policy that shows retry prompts instead of messages; onOrgDetailsError uses it. A null
     * exception does nothing at all, and a 401 that is not refreshable also dispatches nothing.
     */
    open fun handleHttpError(retrofitException: RetrofitException?, bundle: Bundle?, tag: String?) {
        if (retrofitException == null) {
            return
        }
        when (retrofitException.kind) {
            RetrofitException.Kind.HTTP -> {
                // The counter lives on the application object, not on this request, so failures
                // from different screens all count against the same limit.
                val updateCount = ValmeraApplication.apiRetryCount
                when (retrofitException.code) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        // When the token can't be refreshed, nothing is dispatched, so the screen
                        // gets no prompt.
                        if (retrofitException.isRefreshable) refreshAuthToken(bundle, tag)
                    }
                    // The retry action carries UPDATE_MODE so the screen can ask for an app update
                    // instead of a simple retry.
                    APP_UPDATE_NEEDED -> {
                        dispatchAction(
                            ViewAction.ShowRetry(
                                bundle,
                                tag,
                                AppConstants.AppUpdateState.UPDATE_MODE.value
                            )
                        )
                    }
                    SOMETHING_WENT_WRONG, HttpURLConnection.HTTP_UNAVAILABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                        // gateway errors are retried a limited number of times before reporting an interruption
                        if (updateCount < MAX_RETRY_COUNT) {
                            // Worked example: with the counter at 0, 1 and 2, each failure bumps
                            // it and shows SOMETHING_WENT_WRONG. Once it reaches 3, every further
                            // failure shows INTERRUPTION until something resets it;
                            // onOrgDetailsFetched does that in this class.
                            ValmeraApplication.apiRetryCount = updateCount + 1
                            dispatchAction(
                                ViewAction.ShowRetry(
                                    bundle,
                                    tag,
                                    AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.value
                                )
                            )
                        } else dispatchAction(
                            ViewAction.ShowRetry(
                                bundle,
                                tag,
                                AppConstants.AppUpdateState.INTERRUPTION.value
                            )
                        )
                    }
                    else -> {
                        dispatchAction(
                            ViewAction.ShowRetry(
                                bundle,
                                tag,
                                AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.value
                            )
                        )
                    }
                }
            }
            RetrofitException.Kind.NETWORK -> {
                // Only socket timeouts count against the shared retry limit. Other network
                // failures fall to the else branch and always get the plain SOMETHING_WENT_WRONG
                // retry.
                if (retrofitException.cause is SocketTimeoutException) {
                    val updateCount = ValmeraApplication.apiRetryCount
                    if (updateCount < MAX_RETRY_COUNT) {
                        // This shares the counter with the HTTP gateway branch above. For example,
                        // two gateway errors followed by one timeout bring it to 3, so the next
                        // timeout already reports INTERRUPTION.
                        ValmeraApplication.apiRetryCount = updateCount + 1
                        dispatchAction(
                            ViewAction.ShowRetry(
                                bundle,
                                tag,
                                AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.value
                            )
                        )
                    } else {
                        dispatchAction(
                            ViewAction.ShowRetry(
                                bundle,
                                tag,
                                AppConstants.AppUpdateState.INTERRUPTION.value
                            )
                        )
                    }
                } else {
                    // This branch does not read or change apiRetryCount.
                    dispatchAction(
                        ViewAction.ShowRetry(
                            bundle,
                            tag,
                            AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.value
                        )
                    )
                }
            }
            else -> {
                // Kinds other than HTTP and NETWORK never touch the retry counter.
                dispatchAction(
                    ViewAction.ShowRetry(
                        bundle,
                        tag,
                        AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.value
                    )
                )
            }
        }
    }

    /**
     * Narrowest error policy: it only reacts to a refreshable 401 by refreshing the token and
     * replaying the request. Every other error, including a null exception, is ignored silently.
     */
    open fun retryOnUnauthorized(retrofitException: RetrofitException?, bundle: Bundle?, tag: String?) {
        if (retrofitException == null) {
            return
        }
        when (retrofitException.kind) {
            RetrofitException.Kind.HTTP -> {
                if (retrofitException.code == HttpURLConnection.HTTP_UNAUTHORIZED && retrofitException.isRefreshable) refreshAuthToken(bundle, tag)
            }
            else -> {}
        }
    }

    /**
     * Error policy that shows a message; this is the ViewListener override. A null exception means
     * the cause is unknown, so the generic default error text is shown.
     */
    override fun handleApiError(retrofitException: RetrofitException?, bundle: Bundle?, tag: String?) {
        if (retrofitException == null) {
            dispatchAction(ViewAction.ShowError(getStringSafe(R.string.api_default_error)))
            return
        }

        when (retrofitException.kind) {
            RetrofitException.Kind.HTTP -> {
                // A 409 conflict is reported with its own action, so the screen can show the
                // server's conflict message differently from ordinary errors.
                if (retrofitException.code == HttpURLConnection.HTTP_CONFLICT) {
                    dispatchAction(ViewAction.ShowConflict(retrofitException.errorMessage))
                } else if (retrofitException.code == HttpURLConnection.HTTP_UNAUTHORIZED && retrofitException.isRefreshable) refreshAuthToken(bundle, tag)
                else if (retrofitException.errorMessage != null) dispatchAction(ViewAction.ShowError(retrofitException.errorMessage))
                else dispatchAction(ViewAction.ShowError(getStringSafe(R.string.some_error)))
            }
            // Network failures always show the connection-error string and ignore errorMessage,
            // unlike the HTTP branch above, which prefers the server's message.
            RetrofitException.Kind.NETWORK -> dispatchAction(ViewAction.ShowError(getStringSafe(R.string.connection_error)))
            else -> dispatchAction(ViewAction.ShowError(getStringSafe(R.string.some_error)))
        }
    }

    /**
     * Replays a request after a token refresh or a user retry. A fee-settings retry needs a
     * non-null bundle, because the tutor id is read from it; getInt gives 0 if the key is missing.
     * The org-details tag needs no bundle. Every other tag goes to the listener.
     */
    override fun retryApiCall(bundle: Bundle?, tag: String?) {
        if (bundle != null && tag == feeSettingsTag)
            fetchFeeSettings(bundle.getInt("CARETAKER_TUTOR_ID"))
        else if (tag == orgDetailsTag) {
            fetchOrganizationDetails()
        }
        else
            listener?.retryApiCall(bundle, tag)
    }

    /**
     * Loads organization settings with the stored access token. Success saves them through
     * saveOrgDetails and resets the shared retry counter, while failure goes through
     * handleHttpError with orgDetailsTag so a retry comes back here.
     */
    override fun fetchOrganizationDetails() {
        showLoading(true)
        compositeDisposable.add(
            dataManager.getOrgDetails(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response: OrgDetailsResponse ->
                    onOrgDetailsFetched(response)
                }, { throwable: Throwable ->
                    onOrgDetailsError(throwable)
                })
        )
    }

    /**
     * Reads and parses the stored organization JSON twice. The result is true only when
     * isInternational is true and isPaymentEnabled is false; with no stored details both reads
     * give null.
     */
    override fun isInternationalPaymentDisabled(): Boolean {
        return getOrganizationDetails()?.isInternational.isTrue()
                && getOrganizationDetails()?.isPaymentEnabled.isFalse()
    }

    override fun sendLeadDetails(
        caretakerOrTutorId: Int?,
        totalLearners: String?,
        mobile: String?,
        name: String?,
        packageName: String?
    ) {
        // Only students get past this check. For every other role the call returns without
        // building a request body.
        if (!isStudent())
            return
        submitLeadRequest(
            RequestBodies.leadDetailsBody(caretakerOrTutorId, totalLearners, mobile, name, packageName)
        )
    }

    /**
     * When id is null, the lead is created with an empty JSON body; otherwise the body holds a
     * single instalmentId property.
     */
    override fun createLead(id: Int?) {
        val instalmentData = JsonObject().apply {
            // Example: createLead(7) sends {"instalmentId":7}, while createLead(null) sends {}.
            if (id != null)
                addProperty("instalmentId", id)
        }
        showLoading(true)
        compositeDisposable.add(
            dataManager.createLead(dataManager.getAccessToken(), instalmentData)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    onLeadCreated(response)
                }, { throwable ->
                    onInstalmentError(throwable)
                })
        )
    }

    /**
     * contentEquals compares the stored premium type exactly, case included, so "Faculty" would
     * not match.
     */
    override fun isFacultyTutor(): Boolean {
        val premiumType = dataManager.getPremiumType()
        return premiumType != null && premiumType.contentEquals("faculty")
    }

    override fun isProTutor(): Boolean {
        val premiumType = dataManager.getPremiumType()
        return premiumType != null && premiumType.contentEquals("premium")
    }

    override fun getHelpVideos(): ArrayList<HelpVideoData> {
        return dataManager.getHelpVideos()
    }

    /**
     * Always read from local storage, never from the network; use fetchOrganizationDetails to
     * refresh what is stored.
     */
    override fun getOrganizationDetails(): OrganizationDetails? {
        return getStoredOrganizationDetails()
    }

    /**
     * Gives back whatever saveUserDetails or saveOrgDetails last serialized with Gson. An absent
     * or empty string gives null, while malformed JSON makes Gson throw instead of returning null.
     */
    override fun getStoredOrganizationDetails(): OrganizationDetails? {
        val orgDetails = dataManager.getOrganizationDetailsJson()
        return if (orgDetails.isNullOrEmpty()) null
        else Gson().fromJson<OrganizationDetails>(
            orgDetails,
            object : TypeToken<OrganizationDetails>() {}.type
        )
    }

    /**
     * Like the other role checks, this compares the stored user type with an AppConstants.UserRole
     * value, so it reflects whatever saveUserDetails last stored.
     */
    override fun isGuest(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.GUEST.value
    }

    /**
     * Builds a new model from the individually stored fields on every call. The mobile value comes
     * back with the "+" prefix that saveUserDetails added.
     */
    override fun getUserBaseModel(): UserBaseModel {
        val model = UserBaseModel()
        model.id = dataManager.getUserId()
        model.name = dataManager.getUserName()
        model.email = dataManager.getUserEmail()
        model.mobile = dataManager.getUserMobile()
        model.type = dataManager.getUserType()
        return model
    }

    /**
     * Any exception from the lookup, for example an unknown resource id, yields an empty string
     * instead of a crash. A caller can therefore receive "" as the message text.
     */
    fun getStringSafe(resourceId: Int): String {
        return try {
            application.getString(resourceId)
        } catch (e: Exception) {
            ""
        }
    }

    override fun getPermissionList(vararg permissions: String): List<PermissionEnum> {
        return getPermissionEnumsList(*permissions)
    }

    override fun getPermissionArray(vararg permissions: String): Array<PermissionEnum> {
        return getPermissionEnums(*permissions)
    }

    /**
     * Always passes showNotice as true, so a forced logout ends with a ShowLogoutNotice action.
     * isRenewalPending decides whether the logged-out message is also shown.
     */
    override fun forceLogout(isRenewalPending: Boolean) {
        logoutOrSync(isRenewalPending, true)
    }

    public override fun onCleared() {
        super.onCleared()
        // After dispose, any disposable later added to this composite is disposed right away by
        // RxJava, so requests started after clearing never deliver results.
        compositeDisposable.dispose()
    }

    override fun isTutor(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.TUTOR.value
    }

    override fun isParent(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.PARENT.value
    }

    override fun isStudent(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.STUDENT.value
    }

    override fun isLoggedIn(): Boolean {
        return dataManager.isLoggedIn()
    }

    /**
     * A null org code does nothing, not even clearing the stored token.
     */
    override fun refreshFcmToken(orgCode: String?) {
        if (orgCode == null) return
        // The stored token is cleared before the new one is requested. It is saved again only
        // after the backend accepts it in onDeviceTokenRegistered, so a failed registration leaves
        // it null.
        dataManager.setFcmToken(null)
        // This uses FirebaseMessaging.getInstance() to obtain the token, while topic subscriptions
        // in registerTopics go through the injected firebaseMessaging.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onFcmTokenReceived(orgCode, task)
        }
    }

    /**
     * The raw id, including -1, is passed on to both callbacks. On success it is stored as the
     * tax-settings tutor id, and on failure it is put into the retry bundle.
     */
    override fun fetchFeeSettings(caretakerOrTutorId: Int) {
        showLoading(true)
        compositeDisposable.add(
            // -1 means no caretaker or tutor is selected
            dataManager.getFeeSettings(dataManager.getAccessToken(), if (caretakerOrTutorId == -1)
                null else caretakerOrTutorId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ feeSettings: FeeSettingsModel ->
                    onFeeSettingsFetched(caretakerOrTutorId, feeSettings)
                }, { throwable: Throwable -> onFeeSettingsError(caretakerOrTutorId, throwable) })
        )
    }

    /**
     * Returns false straight away for anyone who is not a parent. A null or empty children list
     * also gives false.
     */
    override fun hasChildren(): Boolean {
        if (!isParent()) return false
        val dataJson = dataManager.getChildrenJson()
        val studentBaseModels: ArrayList<StudentBaseModel>? =
            Gson().fromJson<ArrayList<StudentBaseModel>>(
                dataJson,
                object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
            )
        return if (studentBaseModels != null && studentBaseModels.size > 0) {
            // -1 marks "no child selected". The first child is picked as a side effect, so once
            // this returns true a selected student id is always stored.
            if (dataManager.getSelectedStudentId() == -1) {
                dataManager.setSelectedStudentId(
                    studentBaseModels[0].studentId
                )
            }
            true
        } else {
            false
        }
    }

    /**
     * Whether a null stored flag counts as disabled depends on the isTrue extension.
     */
    override fun isFeatureFlagEnabled(): Boolean {
        return dataManager.getFeatureFlag().isTrue()
    }

    /**
     * Listens on the application's socket event bus and re-emits events through the action bus.
     * Only GlobalSocketEvent instances are forwarded, as onSocketEvent filters the rest. The
     * subscription lives in compositeDisposable and ends with onCleared.
     */
    open fun subscribeSocketEvents() {
        compositeDisposable.add(
            (application as ValmeraApplication).getSocketEventBus().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    onSocketEvent(event as BaseSocketEvent?)
                }

        )
    }

    /**
     * Passing null removes the listener, after which retries for foreign tags do nothing.
     */
    fun setListener(listener: ViewListener?) {
        this.listener = listener
    }

    /**
     * Pending offline data is pushed before logging out, but only for students. Other roles, or a
     * student with nothing pending, are logged out at once.
     */
    open fun logoutOrSync(isRenewalPending: Boolean, showNotice: Boolean) {
        if (dataManager.getPendingSyncCount() > 0L && isStudent()) syncData(isRenewalPending, showNotice)
        else logoutUser(isRenewalPending, showNotice)
    }

    /**
     * Stores the user profile after login. It returns on null input without touching the login
     * mode, so callers can pass the response field directly.
     */
    open fun saveUserDetails(dataModel: UserLoginDetails?) {
        if (dataModel == null) return

        // The login mode is set before any profile field, so it reads as logged in even while the
        // fields below are still being written.
        dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
        dataManager.setUserId(
            dataModel.user.id
        )

        // Written only while no valid initial id exists, so it keeps the first user id seen on
        // this install across later logins.
        if (dataManager.getInitialUserId().isInvalid()) {
            dataManager.setInitialUserId(
                dataModel.user.id
            )
        }

        // The display name and image are filled only when empty, so later logins never overwrite a
        // value that is already stored.
        if (dataManager.getDisplayName().isNullOrEmpty()) {
            dataManager.setDisplayName(
                dataModel.user.name
            )
        }

        if (dataManager.getDisplayImageUrl().isNullOrEmpty()) {
            dataManager.setDisplayImageUrl(
                dataModel.user.imageUrl
            )
        }

        dataManager.apply {
            setUserName(
                dataModel.user.name
            )
            setUserEmail(
                dataModel.user.email
            )
            // The stored mobile always gets a leading "+". For example, a user mobile of 12345 is
            // stored as "+12345", so callers must not add a "+" again.
            setUserMobile(
                "+${dataModel.user.mobile}"
            )
            setUserImageUrl(
                dataModel.user.imageUrl
            )
            setUserDob(
                dataModel.user.dob
            )
            setUserBio(
                dataModel.user.bio
            )
            setUserType(
                dataModel.user.type
            )
            setUserCreatedDate(
                dataModel.userCreatedDate
            )
            setIsRenewalPending(
                dataModel.user.isRenewalPending
            )
            setIsSubAdmin(
                dataModel.user.isSubAdmin
            )
            setDiySubadmin(
                dataModel.user.diySubadmin
            )
            setBatchFullPermission(
                dataModel.user.batchFullPermission
            )
            setCourseFullPermission(
                dataModel.user.courseFullPermission
            )
            setFreeMaterialEnabled(
                dataModel.user.freeMaterialEnabled
            )
            setIsDiySubAdminSettingEnabled(
                dataModel.user.isDiySubAdminSettingEnabled
            )
            setIsDiySubAdminPremiumStatus(
                dataModel.user.isDiySubAdminPremiumStatus
            )
            // Organization-related settings are saved only when userSettings is present; otherwise
            // the previously stored organization data stays as it was.
            val userSettings = dataModel.userSettings
            if (userSettings != null) {
                setSmsSetting(
                    userSettings.sms
                )
                setEmailsSetting(
                    userSettings.emails
                )
                setNotificationsSetting(
                    userSettings.notifications
                )
                setIsStoreEnabled(
                    dataModel.organizationDetails.isStoreEnabled
                )
                setIsGroupStudyEnabled(
                    dataModel.organizationDetails.isGroupStudyEnabled
                )
                // This JSON is what getStoredOrganizationDetails parses back, so the two must use
                // the same OrganizationDetails shape.
                setOrganizationDetailsJson(
                    Gson().toJson(
                        dataModel.organizationDetails
                    )
                )
                setYoutubeKey(
                    dataModel.organizationDetails.youtubeKey
                )
                setIsWatermarkActive(
                    dataModel.organizationDetails.isWatermarkActive
                )
                setFacebookAppId(
                    dataModel.organizationDetails.facebookAppId
                )
                setFacebookClientToken(
                    dataModel.organizationDetails.facebookClientToken
                )
            }
        }
    }

    /**
     * For guests only the guest id is always stored; help videos and the YouTube key are stored
     * when organization details come with the login.
     */
    open fun saveGuestDetails(dataModel: GuestLoginDetails?) {
        if (dataModel == null) return
        dataManager.setGuestId(
            dataModel.guestId
        )
        if (dataModel.organizationDetails != null) {
            dataManager.setHelpVideos(
                dataModel.organizationDetails.helpVideos
            )
            dataManager.setYoutubeKey(
                dataModel.organizationDetails.youtubeKey
            )
        }
    }

    /**
     * Writes every organization setting in one pass. Unlike saveUserDetails, it does not depend on
     * user settings, and a null model returns without writing anything.
     */
    open fun saveOrgDetails(dataModel: OrganizationDetails?) {
        if (dataModel == null) return
        dataManager.apply {
            setIsStoreEnabled(
                dataModel.isStoreEnabled
            )
            setIsGroupStudyEnabled(
                dataModel.isGroupStudyEnabled
            )
            // This overwrites the same JSON that saveUserDetails writes, so whichever of the two
            // runs last decides what getOrganizationDetails returns.
            setOrganizationDetailsJson(
                Gson().toJson(
                    dataModel
                )
            )
            setHelpVideos(
                dataModel.helpVideos
            )
            setYoutubeKey(
                dataModel.youtubeKey
            )
            setIsWatermarkActive(
                dataModel.isWatermarkActive
            )
            setIsWebSocketEnabled(
                dataModel.isWebSocketEnabled
            )
            setFacebookAppId(
                dataModel.facebookAppId
            )
            setFacebookClientToken(
                dataModel.facebookClientToken
            )
            setTotalStudents(
                dataModel.totalStudents
            )
            setOrgCreatedDate(dataModel.orgCreatedDate)
            setTotalSignedUp(dataModel.totalSignedUp)
            setTotalStudyMaterial(dataModel.totalStudyMaterial)
            setAppUsageStartDate(dataModel.appUsageStartDate)
            setYoutubeHtml(dataModel.youtubeHtml)
            setRestrictScreenCast(dataModel.restrictScreenCast)
            setCurrencySymbol(dataModel.currencySymbol)
            setIsInternationalFormat(dataModel.isInternationalFormat)
            setIsPostfix(dataModel.isPostfix)
            setAppIconUrl(dataModel.appIconUrl)
            setOrgName(dataModel.orgName)
            // contactUs is saved as a JSON string, so readers must parse it with Gson again.
            setContactUs(Gson().toJson(dataModel.contactUs))
            setSendSmsEnabled(dataModel.sendSmsEnabled)
            setIsNewStoreUI(dataModel.isNewStoreUI)
            setNewLoader(dataModel.newLoader)
            setIsWebStoreEnabled(dataModel.isWebStoreEnabled)
            setWebStoreUrl(dataModel.webStoreUrl)
            setOrgAppColor(dataModel.orgAppColor)
            setImgMarketing(dataModel.imgMarketing)
            setIsDiy(dataModel.isDiy)
            setIsSpecialBuild(dataModel.buildType == 6)
            setIsActiveSubscriber(dataModel.isActiveSubscriber)
            setIsGenericShare(dataModel.isGenericShare)
            setNewLiveServiceEnabled(dataModel.newLiveServiceEnabled)
            setOfflineDeletionOnLogout(dataModel.offlineDeletionOnLogout)
            setOfflineCheckMaxHours(dataModel.offlineCheckMaxHours)
            setCanAssignLiveClass(dataModel.canAssignLiveClass)
            setIsCourseMultipleValidityEnabled(dataModel.isCourseMultipleValidityEnabled)
            setAllowExceedsCapabilitiesExo(dataModel.allowExceedsCapabilitiesExo)
            setCountryCode(dataModel.countryCode)
            setDefaultLanguage(dataModel.defaultLanguage)
            setIsBatchesEnabled(dataModel.isBatchesEnabled)
            setIsEnquiryEnabled(dataModel.isEnquiryEnabled)
            setLatestApkVersion(dataModel.latestApkVersion)
            setApkUrl(dataModel.apkURL)
            setIsForceUpdateApkEnabled(dataModel.isForceUpdateAPKEnabled)
        }
    }

    /**
     * Tutor-specific login data; the premium type stored here is what isProTutor and
     * isFacultyTutor compare against.
     */
    open fun saveTutorDetails(dataModel: TutorLoginDetails?) {
        if (dataModel == null) return
        dataManager.setTutorId(
            dataModel.tutorId
        )
        dataManager.setPremiumExpiry(
            dataModel.premiumExpiry
        )
        dataManager.setPremiumStatus(
            dataModel.premiumStatus
        )
        dataManager.setPremiumType(
            dataModel.premiumType
        )
        dataManager.setIsCaretaker(
            dataModel.isCaretaker
        )
        // Without caretaker permissions, the stored chat permission keeps its previous value
        // rather than being reset.
        if (dataModel.caretakerPermissions != null) dataManager.setCaretakerChatPermission(
            dataModel.caretakerPermissions.chats
        )

        dataManager.setUpgradeToProJson(
            Gson().toJson(
                dataModel.upgradeToProModel
            )
        )
        if (dataModel.organizationDetails != null) {
            dataManager.setHelpVideos(
                dataModel.organizationDetails.helpVideos
            )
            dataManager.setYoutubeKey(
                dataModel.organizationDetails.youtubeKey
            )
        }
    }

    /**
     * These are the values refreshAuthToken relies on later: buildRefreshBody reads the refresh
     * token, and onRefreshTokenSuccess replaces only the access token and its expiry.
     */
    open fun saveTokens(dataModel: UserLoginDetails?) {
        if (dataModel == null) return
        dataManager.setAccessToken(dataModel.token)
        dataManager.setRefreshToken(
            dataModel.refreshToken
        )
        dataManager.setTokenExpiryTime(
            dataModel.tokenExpiryTime
        )
    }

    /**
     * The children JSON is written first because hasStudentWithId reads it back from storage to
     * check the previous selection.
     */
    open fun saveParentDetails(dataModel: ParentLoginDetails?) {
        if (dataModel == null) return
        dataManager.setParentId(
            dataModel.parentId
        )
        dataManager.setChildrenJson(
            Gson().toJson(
                dataModel.children
            )
        )
        // Worked example: with selected id 42 and the new children [10, 42], 42 is kept. With
        // children [10, 11], 10 is selected. With no children, the selection is reset to -1.
        if (dataModel.children.isNotEmpty()) {
            // keep the previously selected child if it is still linked to this parent
            if (dataManager.getSelectedStudentId() != -1 && hasStudentWithId(
                    dataManager.getSelectedStudentId()
                )
            ) dataManager.setSelectedStudentId(dataManager.getSelectedStudentId())
            else dataManager.setSelectedStudentId(
                dataModel.children[0].studentId
            )
        } else dataManager.setSelectedStudentId(
            -1
        )
    }

    /**
     * The parents are kept as one JSON string, in the same way saveParentDetails stores the
     * children.
     */
    open fun saveStudentDetails(dataModel: StudentLoginDetails?) {
        if (dataModel == null) return
        dataManager.setStudentId(
            dataModel.studentId
        )
        dataManager.setParentsJson(
            Gson().toJson(
                dataModel.parents
            )
        )
    }

    fun showTitleMessage(message : String?){
        dispatchAction(ViewAction.ShowTitleMessage(message))
    }

    /**
     * errorCode is placed in ShowCodedMessage.message and errorNumber in its code field, so
     * callers pass display text as the first argument.
     */
    fun showCodedMessage(errorCode: String? = null, errorNumber: Int? = null) {
        dispatchAction(ViewAction.ShowCodedMessage(errorCode, errorNumber))
    }

    /**
     * Loading state also goes through the shared action bus, not a per-screen stream.
     */
    fun showLoading(loading: Boolean) {
        dispatchAction(ViewAction.ShowLoading(loading))
    }

    /**
     * Subscribes to push topics by org code and role, gives the token to Freshchat, then registers
     * it with the backend. Nothing at all happens for a null or empty token.
     */
    fun registerTopics(code: String, firebaseToken: String?) {
        if (!TextUtils.isEmpty(firebaseToken)) {
            // The unregistered-user topics are dropped first, so a device that was subscribed
            // before login stops getting those pushes.
            firebaseMessaging.unsubscribeFromTopic("${code}_unregistered_user")
            firebaseMessaging.unsubscribeFromTopic("unregistered_user")
            firebaseMessaging.subscribeToTopic(code)
            firebaseMessaging.subscribeToTopic("valmera_all")
            // An org code equal to "clp" skips every "wl_" topic, both here and in the role
            // branches below.
            if (code != "clp") firebaseMessaging.subscribeToTopic("wl_all")
            // The role is read from storage, so saveUserDetails must have run before this for role
            // topics to be chosen. A role that is neither tutor, student nor parent gets only the
            // general topics.
            if (dataManager.getUserType() == AppConstants.UserRole.TUTOR.value) {
                firebaseMessaging.subscribeToTopic("tutors")
                firebaseMessaging.subscribeToTopic("${code}_tutors")
                if (isProTutor()) {
                    firebaseMessaging.subscribeToTopic("pro_tutors")
                    firebaseMessaging.subscribeToTopic("${code}_pro_tutors")
                } else {
                    firebaseMessaging.subscribeToTopic("non_pro_tutors")
                    firebaseMessaging.subscribeToTopic("${code}_non_pro_tutors")
                }

                if (code != "clp") {
                    firebaseMessaging.subscribeToTopic("wl_tutors")
                    if (isProTutor()) firebaseMessaging.subscribeToTopic("wl_pro_tutors")
                    else firebaseMessaging.subscribeToTopic("wl_non_pro_tutors")
                }
            } else if (dataManager.getUserType() == AppConstants.UserRole.STUDENT.value) {
                firebaseMessaging.subscribeToTopic("students")
                firebaseMessaging.subscribeToTopic("${code}_students")
                if (code != "clp") firebaseMessaging.subscribeToTopic("wl_students")
            } else if (dataManager.getUserType() == AppConstants.UserRole.PARENT.value) {
                firebaseMessaging.subscribeToTopic("parents")
                firebaseMessaging.subscribeToTopic("${code}_parents")
                if (code != "clp") firebaseMessaging.subscribeToTopic("wl_parents")
            }

            // Already guaranteed non-null by the isEmpty check above, so the Freshchat token is
            // always set on this path.
            if (firebaseToken != null) Freshchat.getInstance(application).setPushRegistrationToken(
                firebaseToken
            )

            // The token is stored locally only when this call succeeds. Errors go to ignoreError,
            // so a failed registration shows nothing to the user.
            compositeDisposable.add(
                dataManager.registerDeviceToken(
                    dataManager.getAccessToken(),
                    buildDeviceTokenBody(
                        firebaseToken,
                        true
                    )
                )
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({ baseResponseModel ->
                        onDeviceTokenRegistered(
                            firebaseToken,
                            baseResponseModel
                        )
                    }, { throwable ->
                        ignoreError(
                            throwable
                        )
                    })
            )
        }
    }

    /**
     * Removes every role and pro/non-pro topic regardless of the current role, so no subscription
     * made by registerTopics is left behind, whatever role was active. Unsubscribing from a topic
     * the device never joined is harmless.
     */
    fun unsubscribeTopics(code: String) {
        firebaseMessaging.unsubscribeFromTopic(code)
        firebaseMessaging.unsubscribeFromTopic("valmera_all")
        // Mirrors registerTopics: "wl_" topics were only joined when the code is not "clp".
        if (code != "clp") {
            firebaseMessaging.unsubscribeFromTopic("wl_all")
            firebaseMessaging.unsubscribeFromTopic("wl_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_pro_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_non_pro_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_students")
            firebaseMessaging.unsubscribeFromTopic("wl_parents")
        }
        firebaseMessaging.unsubscribeFromTopic("tutors")
        firebaseMessaging.unsubscribeFromTopic("students")
        firebaseMessaging.unsubscribeFromTopic("parents")
        firebaseMessaging.unsubscribeFromTopic("${code}_tutors")
        firebaseMessaging.unsubscribeFromTopic("pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("non_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("${code}_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("${code}_non_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("${code}_students")
        firebaseMessaging.unsubscribeFromTopic("${code}_parents")
    }

    /**
     * Scans the stored children JSON, not the latest login response, so it must run after
     * setChildrenJson has been called.
     */
    fun hasStudentWithId(studentId: Int): Boolean {
        val studentLoginModels = Gson().fromJson<ArrayList<StudentBaseModel>>(
            dataManager.getChildrenJson(),
            object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
        )
        for (loginModel in studentLoginModels) if (loginModel.studentId == studentId) return true
        return false
    }

    /**
     * deviceType is added only when isMobile is true. A null token is written to the JSON as a
     * null value.
     */
    fun buildDeviceTokenBody(firebaseToken: String?, isMobile: Boolean): JsonObject {
        return JsonObject().apply {
            if (isMobile) addProperty("deviceType", "android")
            addProperty("deviceToken", firebaseToken)
        }
    }

    fun getOrgCode(): String {
        return ConfigProvider.getOrgCode()
    }

    /**
     * Integer.parseInt throws NumberFormatException if the configured org id isn't numeric.
     */
    fun getOrganizationId(): Int {
        return Integer.parseInt(ConfigProvider.getOrgId())
    }

    /**
     * Pairs the refresh token stored by saveTokens with the configured org id. Both fields are
     * sent on every refresh.
     */
    fun buildRefreshBody(): JsonObject {
        val refreshToken = dataManager.getRefreshToken()
        return JsonObject().apply {
            addProperty("refreshToken", refreshToken)
            addProperty("orgId", getOrganizationId())
        }
    }

    /**
     * Logout proceeds in this order: notices and third-party resets, push topics, login mode,
     * reading the values to keep, clearing, then navigation. It runs on the main thread, because
     * syncData hands back to Dispatchers.Main before calling it.
     */
    fun logoutUser(isRenewalPending: Boolean, showNotice: Boolean) {
        // Only a renewal-related logout shows the "you have been logged out" message. A plain
        // logout relies on ShowLogoutNotice instead.
        if (isRenewalPending) showCodedMessage(getStringSafe(R.string.you_have_been_logged_out))
        Freshchat.resetUser(application)
        // Marking the session inactive first lets other parts of the app that read this flag see
        // the logout before storage is cleared.
        ValmeraApplication.isSessionActive =
            false
        unsubscribeTopics(
            getOrgCode()
        )
        dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_OUT)

        // These values are read before clearSession and clearCache run, so what is saved
        // afterwards comes from the session that is being closed.
        val loggedInState = dataManager.getLoginState()
        val userId = dataManager.getUserId()
        val name = dataManager.getUserName()
        val orgName = dataManager.getOrgName()
        val orgCode = dataManager.getOrgCode()

        // Guests and an unset user type (-1) were never identified to WebEngage, so they are not
        // logged out of it.
        if (dataManager.getUserType() != AppConstants.UserRole.GUEST.value && dataManager.getUserType() != -1) {
            WebEngage.get()
                .user()
                .logout()
        }

        dataManager.clearSession()
        dataManager.clearCache()

        // Keeps the last user's name and organization after clearing, so they can be offered on
        // the next login.
        dataManager.saveLastLoginDetails(name, orgCode, orgName)
        dispatchAction(ViewAction.ClearSession())

        // Users who were logged in are sent to the welcome screen and their login state is reset.
        // Otherwise only the last logged-in user id is remembered.
        if (loggedInState.isTrue()) {
            dataManager.resetLoginState()
            dispatchAction(ViewAction.NavigateToWelcome())
        } else dataManager.setLastLoggedInUserId(
            userId
        )

        if (showNotice) dispatchAction(ViewAction.ShowLogoutNotice())
        object : Thread() {
            override fun run() {}
        }.start()
    }

    /**
     * Loads the locally stored content list on the io scheduler and observes it there as well.
     * Because of that, both callbacks switch to Dispatchers.Main before calling logoutUser.
     */
    fun syncData(isRenewalPending: Boolean, showNotice: Boolean) {
        compositeDisposable.add(
            dataManager.getContentList().subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.io())
                .subscribe(
                    { contentList ->
                        onSyncSuccess(
                            isRenewalPending,
                            showNotice,
                            contentList
                        )
                    }, { error -> onSyncError(isRenewalPending, showNotice, error) }
                )
        )
    }

    /**
     * A failed content read still logs the user out, so a sync failure never keeps them signed in.
     */
    private fun onSyncError(
        isRenewalPending: Boolean,
        showNotice: Boolean,
        throwable: Throwable
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            logoutUser(isRenewalPending, showNotice)
        }
    }

    /**
     * Runs on an io thread, so OfflineSyncHelper is called off the main thread. logoutUser then
     * runs on the main thread once the coroutine is dispatched.
     */
    private fun onSyncSuccess(
        isRenewalPending: Boolean,
        showNotice: Boolean,
        list: List<Any>
    ) {
        // An empty list skips the sync helper and goes straight to logout.
        if (list.isNotEmpty()) {
            OfflineSyncHelper.syncPendingData(dataManager, list)
        }
        CoroutineScope(Dispatchers.Main).launch {
            logoutUser(isRenewalPending, showNotice)
        }
    }

    private fun ignoreError(throwable: Throwable) {

    }

    private fun onLeadCreated(response: CreateLeadResponse?) {
        showLoading(false)
        dispatchAction(ViewAction.LeadCreated(response))
    }

    /**
     * Shows the server's message when the failure is a RetrofitException; for any other throwable
     * the message is null.
     */
    private fun onInstalmentError(throwable: Throwable) {
        showLoading(false)
        showCodedMessage((throwable as? RetrofitException)?.errorMessage)
    }

    /**
     * The tax value and the tutor id it belongs to are stored together, so later readers can tell
     * whose tax settings are cached.
     */
    private fun onFeeSettingsFetched(id: Int, feeSettings: FeeSettingsModel) {
        dataManager.apply {
            setFeeTax(feeSettings.feeSettings.tax)
            // The stored id may be -1, meaning the settings were fetched without a caretaker or
            // tutor.
            setTaxSettingsTutorId(id)
        }
        showLoading(false)
        dispatchAction(ViewAction.FeeSettingsLoaded(feeSettings))
    }

    /**
     * The error is shown twice: a coded message and ShowTaxError first, then handleApiError. For a
     * refreshable 401, handleApiError refreshes the token and replays the fetch through the bundle
     * built here.
     */
    private fun onFeeSettingsError(id: Int, throwable: Throwable) {
        showLoading(false)
        showCodedMessage(getStringSafe(R.string.error_fetching_tax_settings))
        dispatchAction(ViewAction.ShowTaxError())
        // Example: a failure for id 12 produces a bundle with CARETAKER_TUTOR_ID 12 under
        // feeSettingsTag, and retryApiCall then runs fetchFeeSettings(12).
        val args = Bundle()
        args.putInt("CARETAKER_TUTOR_ID", id)
        handleApiError(throwable as? RetrofitException, args, feeSettingsTag)
    }

    private fun onDeviceTokenRegistered(
        firebaseToken: String?,
        baseResponseModel: BaseResponseModel?
    ) {
        // The token is stored only here, after the backend accepts it. refreshFcmToken cleared it
        // beforehand.
        dataManager.setFcmToken(firebaseToken)
    }

    /**
     * A failed task or a null result ends the flow silently, so the stored FCM token stays null.
     */
    private fun onFcmTokenReceived(orgCode: String, task: Task<String>) {
        if (!task.isSuccessful) return
        val token = task.result ?: return
        registerTopics(orgCode, token)
    }

    /**
     * Any other event type on the socket bus is dropped without being reported.
     */
    private fun onSocketEvent(socketEvent: BaseSocketEvent?) {
        if (socketEvent is GlobalSocketEvent) {
            dispatchAction(ViewAction.SocketEventReceived(socketEvent))
        }
    }

    private fun onOrgDetailsFetched(response: OrgDetailsResponse) {
        // A successful org-details load resets the application-wide retry counter, so later
        // gateway or timeout errors get their full three retries again.
        if (ValmeraApplication.apiRetryCount > 0) ValmeraApplication.apiRetryCount = 0
        showLoading(false)
        // A response without data passes null, which saveOrgDetails ignores; OrgDetailsLoaded is
        // still dispatched.
        saveOrgDetails(response.orgDetailsData?.organizationDetails)
        dispatchAction(ViewAction.OrgDetailsLoaded())
    }

    private fun onOrgDetailsError(throwable: Throwable) {
        showLoading(false)
        // No bundle is needed, because retryApiCall routes orgDetailsTag back to
        // fetchOrganizationDetails.
        handleHttpError(throwable as? RetrofitException, null, orgDetailsTag)
    }

    /**
     * The access token and its expiry are saved before the replay, so the retried request uses the
     * new token.
     */
    private fun onRefreshTokenSuccess(
        bundle: Bundle?,
        tag: String?,
        authTokenModel: AuthTokenModel
    ) {
        dataManager.setAccessToken(
            authTokenModel.authToken.token
        )
        dataManager.setTokenExpiryTime(
            authTokenModel.authToken.tokenExpiryTime
        )
        retryApiCall(bundle, tag)
        showLoading(false)
    }

    /**
     * Any refresh failure ends the session with isRenewalPending set, so the logged-out message is
     * shown along with the logout notice.
     */
    private fun onRefreshTokenError(throwable: Throwable) {
        showLoading(false)
        forceLogout(true)
    }

    /**
     * Each list is dispatched as its own action and only when it is non-empty, so screens get no
     * action for an empty list.
     */
    private fun onBlockedPackagesFetched(response: BlockedPackagesResponseModel) {
        val blockedPackages = response.data.blockedPackages
        if (blockedPackages.isNotEmpty()) {
            dispatchAction(ViewAction.BlockedPackagesLoaded(blockedPackages))
        }
        val cmsPackages = response.data.cmsBlockedPackages
        if (cmsPackages.size.isGreaterThan(0) && cmsPackages.isNotEmpty())
            dispatchAction(ViewAction.CmsBlockedPackagesLoaded(cmsPackages))
    }

    private fun onBlockedPackagesError(throwable: Throwable) {
        Log.d("TAG", "fetchBlockedPackages: ${throwable.localizedMessage}")
    }

    fun submitLeadRequest(instalmentData: JsonObject?) {
    }

    /**
     * Actions go to the application-wide action bus rather than to this instance, so every
     * observer of that bus receives them, not only the screen that owns this ViewModel.
     */
    fun dispatchAction(action: ViewAction) {
        (application as ValmeraApplication).getActionBus().send(action)
    }

    /**
     * Uses the stored access token. Success hands the lists to onBlockedPackagesFetched, while a
     * failure is only logged and nothing is dispatched.
     */
    open fun fetchBlockedPackages() {
        compositeDisposable.add(
            dataManager.getBlockedPackages(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response -> onBlockedPackagesFetched(response) },
                    { throwable -> onBlockedPackagesError(throwable) })
        )
    }

}
