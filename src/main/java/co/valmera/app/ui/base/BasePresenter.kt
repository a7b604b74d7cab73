/*
 * Serves as the shared presenter base for the app's MVP screens. It reads and writes user,
 * organization and token state through the DataManager, runs network calls as Rx Singles on the io
 * scheduler, delivers their results on the ui scheduler and passes outcomes to the attached view.
 * attachView must run before any method that touches the view, because that field is lateinit.
 * Failures go through handleError or handleRetrofitError, where a refreshable 401 leads to
 * retryAfterReauth, which refreshes the token and replays the call by tag through handleApiError.
 * onDetach disposes every subscription and cancels the coroutine scope.
 */
package co.valmera.app.ui.base

import android.os.Bundle

import co.valmera.app.utils.ViewUtils

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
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
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppExecutors

import com.freshchat.consumer.sdk.Freshchat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.webengage.sdk.android.WebEngage

import com.google.gson.JsonObject as JsonRequestBody

import co.valmera.app.utils.StringUtils

import kotlinx.coroutines.CoroutineScope as TaskScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

import java.net.SocketTimeoutException
import java.util.ArrayList

import javax.inject.Inject

import com.google.gson.reflect.TypeToken as TypeCapture

import co.valmera.app.utils.OfflineSyncHelper
import co.valmera.app.utils.PermissionHelper

import co.valmera.app.data.DataManager
import rebus.permissionutils.PermissionEnum
import co.valmera.app.data.network.RequestBodies
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

/**
 * Injected with its collaborators. Subclasses reach them through the getters near the end and can
 * override the open save, logout and error-handling methods.
 */
open class BasePresenter<V : MvpView> @Inject
constructor(dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable) : BasePresenter2<V> {

    class MvpViewNotAttachedException : RuntimeException("Please call Presenter.onAttach(MvpView) before" +
            " requesting data to the Presenter")

    // Reading this before attachView throws UninitializedPropertyAccessException. Nothing resets
    // it, so once attachView has run, isViewAttached stays true for this instance.
    private lateinit var mvpView: V
    private val compositeDisposable: CompositeDisposable
    private val dataManager: DataManager
    private val schedulerProvider: SchedulerProvider
    // Coroutine scope on the IO dispatcher with its own Job. It is created in init, cancelled in
    // onDetach and exposed to subclasses through getScope.
    private val scope: TaskScope

    // Reports only whether attachView has ever run, not whether the view is still alive.
    val isViewAttached: Boolean
        get() = ::mvpView.isInitialized

    // Builds a new model from the stored values on every read; nothing is cached.
    override val currentUserModel: UserBaseModel
        get() = UserBaseModel().apply {
            this.id = dataManager.getLoggedInUserId()
            this.name = dataManager.getUserName()
            this.email = dataManager.getUserEmail()
            this.mobile = dataManager.getUserMobile()
            this.type = dataManager.getUserType()
        }

    override val mobile: String?
        get() = dataManager.getUserMobile()

    override val email: String?
        get() = dataManager.getUserEmail()

    override val userId: Int
        get() = dataManager.getUserId()

    override val courseCount: Int
        get() = dataManager.getCourseCount()

    // True only when the stored org type matches "premium". registerPushToken uses this to choose
    // between the pro and non-pro topics.
    override val isPremiumOrg: Boolean
        get() = StringUtils.isEqual(dataManager.getOrgType(), "premium")

    // A stored -1.0f means the rate is unknown. In that case the getter starts fetchFeeSettings
    // for the stored caretaker tutor id and returns -1.0f at once; a later read sees the rate once
    // onFeeSettingsSuccess has stored it. Because fetchFeeSettings calls the view, reading this
    // property then needs an attached view.
    override val taxRate: Float
        get() = if (dataManager.getTaxRate() != -1.0f) {
            dataManager.getTaxRate()
        } else {
            fetchFeeSettings(dataManager.getCaretakerTutorId())
            -1.0f
        }

    override val defaultOrgId: Int
        get() = dataManager.getDefaultOrgId()

    // Parses the stored JSON again on every read and gives null when nothing is stored.
    override val organizationDetails: OrganizationDetails?
        get() = loadOrganizationDetails()

    override val maxUploadSize: Int
        get() = dataManager.getMaxUploadSize()

    override val caretakerTutorId: Int
        get() = dataManager.getCaretakerTutorId()

    override val helpVideos: ArrayList<HelpVideoData>?
        get() = dataManager.getHelpVideos()

    init {
        this.dataManager = dataManager
        this.schedulerProvider = schedulerProvider
        this.compositeDisposable = compositeDisposable
        // Adding a fresh Job to Dispatchers.IO gives a scope whose children onDetach can cancel
        // together.
        this.scope = Dispatchers.IO.plus(Job()).run {
            TaskScope(this)
        }
    }

    // Must run before any call that shows loading or reads the view. Calling it again replaces the
    // view.
    override fun attachView(mvpView: V) {
        this.mvpView = mvpView
    }


    // Disposing cancels every pending Rx call, so their success and error callbacks no longer run.
    // Anything added to the disposed CompositeDisposable later is disposed at once.
    override fun onDetach() {
        this.compositeDisposable.dispose()
        this.scope.cancel(null)
    }


    override fun isLoggedIn(): Boolean {
        return dataManager.isLoggedIn()
    }

    // Each role check reads the user type from the DataManager afresh on every call.
    override fun isStudent(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.STUDENT.getValue()
    }

    override fun isParent(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.PARENT.getValue()
    }

    override fun isTutor(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.TUTOR.getValue()
    }

    override fun isGuestUser(): Boolean {
        return dataManager.getUserType() == AppConstants.UserRole.GUEST.getValue()
    }

    // Unlike the role checks above, this one compares the organization type, not the user type.
    override fun isFaculty(): Boolean {
        return StringUtils.isEqual(dataManager.getOrgType(), "faculty")
    }

    // Reads organizationDetails twice, so the stored JSON is parsed twice. The result is true only
    // when isInternational passes ViewUtils.isOne and isPaymentEnabled passes ViewUtils.isNonZero.
    override fun isInternationalPaymentEnabled(): Boolean {
        return if (organizationDetails != null) ViewUtils.isOne(organizationDetails?.isInternational) && ViewUtils.isNonZero(organizationDetails?.isPaymentEnabled) else false
    }

    override fun loadOrganizationDetails(): OrganizationDetails? {
        var organizationDetails: OrganizationDetails? = null

        val organizationDetailJson = dataManager.getOrganizationDetailsJson()
        // Null or empty JSON leaves the result null. Malformed JSON makes Gson throw.
        if (organizationDetailJson != null && organizationDetailJson != "") {
            // The anonymous TypeToken subclass carries the target type through to Gson.
            organizationDetails = Gson().fromJson(organizationDetailJson, object : TypeCapture<OrganizationDetails>() {

            }.type) as OrganizationDetails
        }

        return organizationDetails
    }

    override fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> {
        return PermissionHelper.getPermissionEnums(*permissions)
    }

    override fun getPermissionEnumsList(vararg permissions: String): List<PermissionEnum> {
        return PermissionHelper.getPermissionEnumsList(*permissions)
    }


    override fun isSubAdmin(): Boolean {
        return dataManager.isSubAdmin()
    }

    override fun setOfflineMode(offlineMode: Boolean) {
        dataManager.setOfflineMode(offlineMode)
    }


    // An id of -1 is sent as a null parameter; for example, fetchFeeSettings(-1) sends null and
    // fetchFeeSettings(42) sends 42. The id goes to both callbacks, so success can store it and
    // failure can put it in the bundle used for a replay.
    override fun fetchFeeSettings(id: Int) {
        mvpView.showLoading()
        compositeDisposable.add(dataManager.getFeeSettings(dataManager.getAccessToken(), if (id == -1) null else Integer.valueOf(id))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response -> onFeeSettingsSuccess(id, response) }) { throwable -> onFeeSettingsError(id, throwable) })
    }

    // The tax rate is stored before the view is told, so onTaxRateUpdated reads the new value
    // through taxRate. The id is saved as the caretaker tutor id even when it is -1.
    private fun onFeeSettingsSuccess(id: Int, tax: FeeSettingsModel) {
        if (!isViewAttached) return
        dataManager.run {
            setTaxRate(tax.feeSettings.tax)
            setCaretakerTutorId(id)
        }
        mvpView.run {
            hideLoading()
            onTaxRateUpdated()
            onFeeSettingsFetched(tax)
        }
    }

    // Only a RetrofitException goes on to handleError. The id is packed under CARETAKER_TUTOR_ID
    // with the tag API_FEE_SETTINGS, so handleApiError can fetch again with the same id after a
    // token refresh.
    private fun onFeeSettingsError(id: Int, throwable: Throwable) {
        if (!isViewAttached) return
        mvpView.run {
            hideLoading()
            showToast(R.string.error_fetching_tax_settings)
            onFeeSettingsFailed()
        }
        when (throwable) {
            is RetrofitException -> Bundle().apply {
                putInt("CARETAKER_TUTOR_ID", id)
                handleError(throwable, this, "API_FEE_SETTINGS")
            }
        }
    }

    // Returns at once unless a view is attached and the user is a student.
    override fun submitLeadForm(courseId: Int?, name: String?, mobile: String?, email: String?, city: String?) {
        if (!isViewAttached || !isStudent()) return
        sendRequest(RequestBodies.leadFormBody(courseId, name, mobile, email, city))
    }

    override fun fetchInstalmentFee(instalmentId: Int?) {
        // A null instalmentId leaves the JSON body empty rather than adding a null property.
        val params = JsonRequestBody().apply {
            instalmentId?.let {
                addProperty("instalmentId", it)
            }
        }
        mvpView.showLoading()
        compositeDisposable.add(dataManager.createLead(dataManager.getAccessToken(), params)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response -> onCreateLeadSuccess(response) }) { throwable -> onCreateLeadError(throwable) })
    }

    // On success, onOrgDetailsSuccess persists the details. On failure, handleRetrofitError
    // receives the tag API_ORG_DETAILS, so a retry or reauthentication can call this method again.
    override fun fetchOrgDetails() {
        mvpView.showLoading()
        compositeDisposable.add(dataManager.getOrgDetails(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ orgDetails -> onOrgDetailsSuccess(orgDetails) }) { throwable -> onOrgDetailsError(throwable) })
    }

    // Same guard as submitLeadForm: nothing is built unless a view is attached and the user is a
    // student.
    override fun submitOrgDetailsForm(kycType: Int?, idProof: Int?, addressProof: Int?, bankProof: Int?, GSTProof: Int?
                                      , PANProof: Int?, accountNumber: String?, IFSC: String?) {
        if (!isViewAttached || !isStudent()) return
        sendRequest(RequestBodies.detailsFormBody(kycType, idProof, addressProof
                , bankProof, GSTProof, PANProof, accountNumber, IFSC))
    }

    private fun sendRequest(params: JsonRequestBody) {}


    private fun onCreateLeadSuccess(data: CreateLeadResponse) {
        if (!isViewAttached) return
        mvpView.run {
            hideLoading()
            onLeadCreated(data)
        }
    }

    // Only a RetrofitException reaches the view as an API error; any other throwable just hides
    // the loader.
    private fun onCreateLeadError(throwable: Throwable) {
        if (!isViewAttached) return
        mvpView.hideLoading()
        when (throwable) {
            is RetrofitException -> mvpView.showApiError(throwable.errorResponse)
        }
    }

    // A success resets the app-wide retry counter that handleRetrofitError increments, so the next
    // failure starts counting from zero.
    private fun onOrgDetailsSuccess(orgDetailsResponse: OrgDetailsResponse) {
        if (!isViewAttached) return

        if (ValmeraApplication.apiRetryCount > 0)
            ValmeraApplication.apiRetryCount = 0

        mvpView.hideLoading()
        // The details are saved before onOrgDetailsFetched, so the view reads the new values.
        saveOrganizationDetails(orgDetailsResponse.orgDetailsData.organizationDetails)
        mvpView.onOrgDetailsFetched()
    }

    // Passes an empty Bundle, which gets past handleRetrofitError's non-null bundle check;
    // API_ORG_DETAILS needs no arguments to replay.
    private fun onOrgDetailsError(throwable: Throwable) {
        if (!isViewAttached) return

        mvpView.hideLoading()
        when (throwable) {
            is RetrofitException -> handleRetrofitError(throwable, Bundle(), "API_ORG_DETAILS")
        }
    }

    // Runs on the io scheduler, because fetchLoggedInStudents observes there. Pending data is
    // synced before performLogout is handed to AppExecutors.execute, since logout clears stored
    // data.
    private fun onLogoutDataLoaded(showSessionMessage: Boolean, redirectToLogin: Boolean, bulkLeads: List<*>?) {
        if (bulkLeads != null) {
            OfflineSyncHelper.syncPendingData(dataManager, bulkLeads)
        }
        AppExecutors.execute(Runnable {
            performLogout(showSessionMessage, redirectToLogin)
        })
    }

    // A failed load still logs the user out, just without the sync.
    private fun onLogoutDataError(showSessionMessage: Boolean, redirectToLogin: Boolean, throwable: Throwable) {
        AppExecutors.execute(Runnable {
            performLogout(showSessionMessage, redirectToLogin)
        })
    }

    // Order matters here. The values kept across the reset are read before clearUserData wipes
    // them, and the login mode and session flag are set to logged out before the data is cleared.
    private fun performLogout(showSessionMessage: Boolean, redirectToLogin: Boolean) {
        if (showSessionMessage) mvpView.showToast(R.string.you_have_been_logged_out)
        if (isViewAttached) Freshchat.resetUser(mvpView.getViewContext())

        val orgCode = ValmeraApplication.ORG_CODE
        // Removes the topic subscriptions using the app-wide org code, matching what
        // registerPushToken subscribes to.
        unsubscribeFcmTopics(orgCode)

        dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_OUT)
        ValmeraApplication.isSessionActive = false

        // Values kept across the data reset below
        val flexiLeadEnabled = dataManager.getOfflineDeletionOnLogout()
        // Despite its name, this holds the logged-in user id. It is written back after the reset
        // unless offline data is being deleted.
        val flexiCategoryId = dataManager.getLoggedInUserId()
        val userName = dataManager.getUserName()
        val userEmail = dataManager.getSavedUserEmail()
        val userPhone = dataManager.getSavedUserPhone()

        // Skips the WebEngage user logout for guests and for an unset user type of -1.
        if (dataManager.getUserType() != AppConstants.UserRole.GUEST.getValue() && dataManager.getUserType() != -1) {
            WebEngage.get().user().logout()
        }

        // After the full wipe, the name, phone and email read above are written back through
        // saveUserDetailsAfterLogout, and then the cached data is cleared.
        dataManager.run {
            clearUserData()
            saveUserDetailsAfterLogout(userName, userPhone, userEmail)
            clearCachedData()
        }
        if (redirectToLogin)
            mvpView.openLoginScreen()
        mvpView.onLogout()

        // The flag was stored from organization details by saveOrganizationDetails. When it equals
        // TriState.YES, offline data and downloads are removed; otherwise the earlier user id is
        // restored.
        if (flexiLeadEnabled == AppConstants.TriState.YES.getValue()) {
            dataManager.clearOfflineData()
            mvpView.deleteOfflineDownloads()
        } else {
            dataManager.setLoggedInUserId(flexiCategoryId)
        }

        object : Thread() {}.start()
    }

    // Unsubscribes from every topic that registerPushToken can subscribe to, whatever the user's
    // role or org tier. The wl_ topics are included except when orgCode is "clp".
    private fun unsubscribeFcmTopics(orgCode: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode)
        FirebaseMessaging.getInstance().unsubscribeFromTopic("valmera_all")
        if (orgCode != "clp") {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_all")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_tutors")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_students")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_parents")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_pro_tutors")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_non_pro_tutors")
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic("tutors")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("students")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("parents")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode + "_tutors")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode + "_students")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode + "_parents")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("pro_tutors")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("non_pro_tutors")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode + "_pro_tutors")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode + "_non_pro_tutors")
    }

    // Does anything only when the token passes ViewUtils.isNotEmpty. It first leaves the
    // unregistered-user topics, then joins the org and role topics. For example, a tutor in a
    // premium org with orgCode "abc" joins abc, the all-users topic, wl_all, tutors, abc_tutors,
    // pro_tutors, abc_pro_tutors, wl_tutors and wl_pro_tutors.
    private fun registerPushToken(orgCode: String?, pushToken: String?) {
        if (ViewUtils.isNotEmpty(pushToken)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode + "_unregistered_user")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("unregistered_user")
            // The plain org topic is subscribed only for a non-null orgCode.
            orgCode?.let { FirebaseMessaging.getInstance().subscribeToTopic(it) }
            FirebaseMessaging.getInstance().subscribeToTopic("valmera_all")
            if (orgCode != "clp") {
                FirebaseMessaging.getInstance().subscribeToTopic("wl_all")
            }
            if (dataManager.getUserType() == AppConstants.UserRole.TUTOR.getValue()) {
                FirebaseMessaging.getInstance().subscribeToTopic("tutors")
                FirebaseMessaging.getInstance().subscribeToTopic(orgCode + "_tutors")
                if (isPremiumOrg) {
                    FirebaseMessaging.getInstance().subscribeToTopic("pro_tutors")
                    FirebaseMessaging.getInstance().subscribeToTopic(orgCode + "_pro_tutors")
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("non_pro_tutors")
                    FirebaseMessaging.getInstance().subscribeToTopic(orgCode + "_non_pro_tutors")
                }
                if (orgCode != "clp") {
                    FirebaseMessaging.getInstance().subscribeToTopic("wl_tutors")
                    if (isPremiumOrg) {
                        FirebaseMessaging.getInstance().subscribeToTopic("wl_pro_tutors")
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("wl_non_pro_tutors")
                    }
                }
            } else if (dataManager.getUserType() == AppConstants.UserRole.STUDENT.getValue()) {
                FirebaseMessaging.getInstance().subscribeToTopic("students")
                FirebaseMessaging.getInstance().subscribeToTopic(orgCode + "_students")
                if (orgCode != "clp") {
                    FirebaseMessaging.getInstance().subscribeToTopic("wl_students")
                }
            } else if (dataManager.getUserType() == AppConstants.UserRole.PARENT.getValue()) {
                FirebaseMessaging.getInstance().subscribeToTopic("parents")
                FirebaseMessaging.getInstance().subscribeToTopic(orgCode + "_parents")
                if (orgCode != "clp") {
                    FirebaseMessaging.getInstance().subscribeToTopic("wl_parents")
                }
            }

            // The chat SDK receives the token only when an attached view supplies a context.
            if (isViewAttached && pushToken != null) {
                val context = mvpView.getViewContext()
                if (context != null) {
                    Freshchat.getInstance(context).setPushRegistrationToken(pushToken)
                }
            }

            // The token is sent with deviceType android and stored locally only after the server
            // accepts it. Errors are ignored, so after refreshPushToken the stored token stays
            // null when the upload fails.
            compositeDisposable.add(dataManager.sendDeviceToken(dataManager.getAccessToken(), buildDeviceTokenBody(pushToken, true))
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({ response -> onPushTokenSaved(pushToken, response) }, { throwable -> onPushTokenError(throwable) }))
        }
    }

    private fun onPushTokenSaved(pushToken: String?, response: BaseResponseModel?) {
        dataManager.setPushToken(pushToken)
    }

    private fun onPushTokenError(throwable: Throwable) { /* no-op */
    }

    override fun retryApi(bundle: Bundle?, apiTag: String?) {
    }

    // Clears the stored token first, so it stays null until onPushTokenSaved runs for the new one.
    override fun refreshPushToken(orgCode: String?) {
        dataManager.run {
            setPushToken(null)
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFcmTokenComplete(orgCode, task) }
    }

    // A failed task or a null result registers nothing.
    private fun onFcmTokenComplete(orgCode: String?, task: Task<String>) {
        if (!task.isSuccessful) return
        task.result?.let { registerPushToken(orgCode, it) }
    }

    // Only parents can get true. The stored children JSON is parsed, false is returned when the
    // list is missing or empty, and otherwise the first child is selected when no student is
    // selected yet (-1).
    override fun checkParentChildSelection(): Boolean {

        if (isParent()) {
            val studentListType = object : TypeCapture<ArrayList<StudentBaseModel>>() {

            }.type

            val children = Gson().fromJson(dataManager.getChildrenJson(),
                    studentListType) as ArrayList<StudentBaseModel>?

            if (children == null || children.size <= 0) return  false

            dataManager.run {
                if (getSelectedStudentId() == -1) {
                    setSelectedStudentId(children[0].studentId)
                }
            }
            return true
        }

        return false
    }

    override fun isSingleStudentMode(): Boolean {
        return dataManager.getSingleStudentMode() == 1
    }


    override fun logout(showSessionMessage: Boolean) {
        logoutUser(showSessionMessage, true)
    }

    open fun logoutUser(showSessionMessage: Boolean, redirectToLogin: Boolean) {
        // A student with pending offline items first has them loaded and synced through
        // fetchLoggedInStudents; everyone else logs out at once. For example, a tutor with a
        // pending count of 3 still takes the direct path.
        if (dataManager.getPendingSyncCount() > 0L && isStudent()) {
            fetchLoggedInStudents(showSessionMessage, redirectToLogin)
        } else {
            performLogout(showSessionMessage, redirectToLogin)
        }
    }

    // The checks run in this order. A null error shows the default message. A refreshable HTTP 401
    // refreshes the token and replays the call. Any other HTTP error, including a non-refreshable
    // 401, shows the server's error response, or a generic message when there is none. Network
    // errors show the connection message, and anything else shows the generic one.
    override fun handleError(error: RetrofitException?, bundle: Bundle?, apiTag: String?) {
        if (error == null) {
            mvpView.showError(R.string.api_default_error)
            return
        }

        if (error.kind == RetrofitException.Kind.HTTP && error.errorCode == 401) {
            if (error.isTokenRefreshable) {
                retryAfterReauth(bundle, apiTag)
                return
            }
        }

        if (error.kind == RetrofitException.Kind.HTTP) {
            if (error.errorResponse != null) {
                mvpView.onError(error.errorResponse)
                return
            }

            mvpView.showError(R.string.some_error)
            return
        }

        if (error.kind == RetrofitException.Kind.NETWORK) {
            if (error.cause is SocketTimeoutException) {
                mvpView.showError(R.string.connection_error)
                return
            }

            mvpView.showError(R.string.connection_error)
            return
        }

        mvpView.showError(R.string.some_error)
    }


    // Unlike handleError, this offers a retry dialog instead of a message, and it returns silently
    // when error, bundle or apiTag is null. A 401 refreshes only when the token is refreshable and
    // otherwise does nothing.
    open fun handleRetrofitError(error: RetrofitException?, bundle: Bundle?, apiTag: String?) {
        if (error == null) return
        if (bundle == null || apiTag == null) return

        if (error.kind == RetrofitException.Kind.HTTP) {
            when (error.errorCode) {
                401 -> {
                    if (error.isTokenRefreshable)
                        retryAfterReauth(bundle, apiTag)
                    return
                }
                // Gateway errors share the app-wide apiRetryCount with timeouts. At counts 0, 1
                // and 2 the view gets SOMETHING_WENT_WRONG and the count goes up by one; at count
                // 3 and above it gets INTERRUPTION until onOrgDetailsSuccess resets the count.
                502, 503, 504 -> {
                    if (ValmeraApplication.apiRetryCount < 3) {
                        ValmeraApplication.apiRetryCount++
                        mvpView.showRetryDialog(bundle, apiTag, AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.getValue())

                    } else {
                        mvpView.showRetryDialog(bundle, apiTag, AppConstants.AppUpdateState.INTERRUPTION.getValue())
                    }
                    return
                }

                510 -> {
                    // Shows the UPDATE_MODE dialog without touching the retry counter.
                    mvpView.showRetryDialog(bundle, apiTag, AppConstants.AppUpdateState.UPDATE_MODE.getValue())
                    return
                }
            }
        }

        if (error.kind == RetrofitException.Kind.NETWORK && error.cause is SocketTimeoutException) {
            // Allow up to three retries before showing the interruption state.
            if (ValmeraApplication.apiRetryCount < 3) {
                ValmeraApplication.apiRetryCount++
                mvpView.showRetryDialog(bundle, apiTag, AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.getValue())
            } else {
                mvpView.showRetryDialog(bundle, apiTag, AppConstants.AppUpdateState.INTERRUPTION.getValue())
            }
        } else {
            // Other HTTP codes and non-timeout failures always get SOMETHING_WENT_WRONG and leave
            // the counter unchanged.
            mvpView.showRetryDialog(bundle, apiTag, AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.getValue())
        }
    }

    // Acts only on a refreshable HTTP 401; every other error is ignored.
    open fun retryOnUnauthorized(error: RetrofitException?, bundle: Bundle?, apiTag: String?) {
        if (error == null) return
        if (error.kind == RetrofitException.Kind.HTTP && error.errorCode == 401)
            if (error.isTokenRefreshable) retryAfterReauth(bundle, apiTag)
    }


    // Refreshes the access token using the stored refresh token and the view's org id, then
    // replays the tagged call. If the refresh fails, the user is logged out with the session
    // message. Needs an attached view, both for showLoading and for buildRefreshTokenBody.
    open fun retryAfterReauth(data: Bundle?, apiTag: String?) {
        mvpView.showLoading()
        compositeDisposable.add(dataManager.refreshAccessToken(buildRefreshTokenBody())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ authToken ->
                    onAuthTokenReceived(data, apiTag, authToken)
                }, { throwable -> onRefreshTokenError(throwable) }))
    }

    // The new token and expiry are stored before the replay, so the replayed request reads the new
    // access token.
    private fun onAuthTokenReceived(data: Bundle?, apiTag: String?, authToken: AuthTokenModel) {
        dataManager.setAccessToken(authToken.authToken.token)
        dataManager.setTokenExpiryTime(authToken.authToken.tokenExpiryTime)
        mvpView.hideLoading()
        handleApiError(data, apiTag)
    }

    // Replays by tag. Fee settings are fetched again with the id from the bundle, and org details
    // are fetched again directly. Any other tag needs both a bundle and a tag, calls retryApi
    // (which subclasses may override) and then shows the retry dialog.
    override fun handleApiError(bundle: Bundle?, apiTag: String?) {
        when (apiTag) {
            "API_FEE_SETTINGS" -> bundle?.let { fetchFeeSettings(bundle.getInt("CARETAKER_TUTOR_ID")) }
            "API_ORG_DETAILS" -> fetchOrgDetails()
            else -> {
                bundle?.let {
                    apiTag?.let { tag ->
                        retryApi(bundle, tag)
                        mvpView.showRetryDialog(bundle, tag, AppConstants.AppUpdateState.SOMETHING_WENT_WRONG.getValue())
                    }
                }
            }
        }
    }

    // logout(true) shows the session message and redirects to the login screen.
    private fun onRefreshTokenError(throwable: Throwable) {
        mvpView.hideLoading()
        // Logout
        logout(true)
    }

    /** Runs [request] with the loading shown; while the view is attached, its answer goes to [onSuccess] and a failure to [handleError]. */
    protected fun <T : Any> callWithLoading(request: Single<T>, onSuccess: (T) -> Unit) {
        getMvpView().showLoading()
        getCompositeDisposable().add(request
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                onSuccess(it)
            }, {
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                // A failure that is not a RetrofitException becomes null here, so handleError
                // shows the default error. Because bundle and tag are null, a refreshable 401
                // refreshes the token, but handleApiError then has nothing to replay.
                handleError(it as? RetrofitException, null, null)
            }))
    }

    fun getMvpView(): V {
        return mvpView
    }

    fun getSchedulerProvider(): SchedulerProvider {
        return schedulerProvider
    }

    fun getCompositeDisposable(): CompositeDisposable {
        return compositeDisposable
    }

    fun getScope(): TaskScope {
        return scope
    }


    // Null input leaves the stored values unchanged. The whole object is also stored as JSON,
    // which is what loadOrganizationDetails and organizationDetails read back.
    open fun saveOrganizationDetails(organizationDetails: OrganizationDetails?) {
        if (organizationDetails != null) {
            dataManager.run {
                setIsStoreEnabled(organizationDetails.isStoreEnabled)
                setIsGroupStudyEnabled(organizationDetails.isGroupStudyEnabled)
                setOrganizationDetailsJson(Gson().toJson(organizationDetails))
                setHelpVideos(organizationDetails.helpVideos)
                setYoutubeKey(organizationDetails.youtubeKey)
                setIsWatermarkActive(organizationDetails.isWatermarkActive)
                setTotalStudents(organizationDetails.totalStudents)
                setOrgCreatedDate(organizationDetails.orgCreatedDate)
                setTotalSignedUp(organizationDetails.totalSignedUp)
                setTotalStudyMaterial(organizationDetails.totalStudyMaterial)
                setAppUsageStartDate(organizationDetails.appUsageStartDate)
                setYoutubeHtml(organizationDetails.youtubeHtml)
                setIsWebSocketEnabled(organizationDetails.isWebSocketEnabled)
                setFacebookAppId(organizationDetails.facebookAppId)
                setFacebookClientToken(organizationDetails.facebookClientToken)
                setRestrictScreenCast(organizationDetails.restrictScreenCast)
                setCurrencySymbol(organizationDetails.currencySymbol)
                setIsInternationalFormat(organizationDetails.isInternationalFormat)
                setIsPostfix(organizationDetails.isPostfix)
                setAppIconUrl(organizationDetails.appIconUrl)
                setOrgName(organizationDetails.orgName)
                setContactUsJson(Gson().toJson(organizationDetails.contactUs))
                setSendSmsEnabled(organizationDetails.sendSmsEnabled)
                setIsNewStoreUI(organizationDetails.isNewStoreUI)
                setNewLoader(organizationDetails.newLoader)
                setIsWebStoreEnabled(organizationDetails.isWebStoreEnabled)
                setWebStoreUrl(organizationDetails.webStoreUrl)
                setOrgAppColor(organizationDetails.orgAppColor)
                setImgMarketing(organizationDetails.imgMarketing)
                setIsDiy(organizationDetails.isDiy)
                // Stores true only when buildType equals 6.
                setBuildTypeFlag(organizationDetails.buildType == 6)
                setIsActiveSubscriber(organizationDetails.isActiveSubscriber)
                // performLogout later compares this value with TriState.YES to decide whether to
                // delete offline data.
                setOfflineDeletionOnLogout(organizationDetails.offlineDeletionOnLogout)
                setOfflineCheckMaxHours(organizationDetails.offlineCheckMaxHours)
                setCanAssignLiveClass(organizationDetails.canAssignLiveClass)
                setIsCourseMultipleValidityEnabled(organizationDetails.isCourseMultipleValidityEnabled)
                setCountryCode(organizationDetails.countryCode)
                setDefaultLanguage(organizationDetails.defaultLanguage)
                setIsBatchesEnabled(organizationDetails.isBatchesEnabled)
                setIsEnquiryEnabled(organizationDetails.isEnquiryEnabled)
                setLatestApkVersion(organizationDetails.latestApkVersion)
                setApkUrl(organizationDetails.apkURL)
                setIsForceUpdateApkEnabled(organizationDetails.isForceUpdateAPKEnabled)
            }
        }
    }

    // Matches children by studentId. The cast is non-null, so it relies on saveParentLoginDetails
    // having just written the children JSON from a non-empty list.
    private fun isStudentInChildren(id: Int): Boolean {
        val children = Gson().fromJson(dataManager.getChildrenJson(),
                object : TypeCapture<ArrayList<StudentBaseModel>>() {

                }.type) as ArrayList<StudentBaseModel>
        return children.any { it.studentId == id }
    }

    // Both subscribing and observing happen on io, so the callbacks and the sync run off the main
    // thread.
    fun fetchLoggedInStudents(showSessionMessage: Boolean, redirectToLogin: Boolean) {
        compositeDisposable.add(dataManager.getPendingSyncData()
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.io())
                .subscribe({ bulkLeads -> onLogoutDataLoaded(showSessionMessage, redirectToLogin, bulkLeads) }) { throwable ->
                    onLogoutDataError(showSessionMessage, redirectToLogin, throwable)
                })
    }

    // Skipped entirely when the details or the user is null. Primary user id, profile name and
    // profile image are written only when missing, so an existing value is kept; every other field
    // is overwritten.
    open fun saveUserLoginDetails(userLoginDetails: UserLoginDetails?) {
        if (userLoginDetails == null || userLoginDetails.user == null) return

        dataManager.run {
            setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
            setUserId(userLoginDetails.user.id)
            if (ViewUtils.isMissing(getPrimaryUserId()))
                setPrimaryUserId(userLoginDetails.user.id)
            if (getProfileName().isNullOrEmpty())
                setProfileName(userLoginDetails.user.name)
            if (getProfileImage().isNullOrEmpty()) {
                setProfileImage(userLoginDetails.user.imageUrl)
            }
            setUserName(userLoginDetails.user.name)
            setUserEmail(userLoginDetails.user.email)

            if (userLoginDetails.user.mobile != null)
                // The mobile number is stored with a leading plus; for example, 15551234 is stored
                // as +15551234.
                setUserMobile("+" + userLoginDetails.user.mobile)

            setUserImageUrl(userLoginDetails.user.imageUrl)
            setUserDob(userLoginDetails.user.dob)
            setUserBio(userLoginDetails.user.bio)
            setUserType(userLoginDetails.user.type)
            setRenewalPending(userLoginDetails.user.isRenewalPending)
            setUserCreatedDate(userLoginDetails.userCreatedDate)
            setIsSubAdmin(userLoginDetails.user.isSubAdmin)
            setDiySubadmin(userLoginDetails.user.diySubadmin)
            setBatchFullPermission(userLoginDetails.user.batchFullPermission)
            setCourseFullPermission(userLoginDetails.user.courseFullPermission)
            setFreeMaterialEnabled(userLoginDetails.user.freeMaterialEnabled)
            setDiySubAdminSettingEnabled(userLoginDetails.user.isDiySubAdminSettingEnabled)
            setDiySubAdminPremiumStatus(userLoginDetails.user.isDiySubAdminPremiumStatus)

            // Organization fields are copied only when userSettings is non-null, even though they
            // come from organizationDetails.
            userLoginDetails.userSettings?.let {
                setSmsSetting(it.sms)
                setEmailsSetting(it.emails)
                setNotificationsSetting(it.notifications)
                setIsStoreEnabled(userLoginDetails.organizationDetails.isStoreEnabled)
                setIsGenericShare(userLoginDetails.organizationDetails.isGenericShare)
                setIsGroupStudyEnabled(userLoginDetails.organizationDetails.isGroupStudyEnabled)
                setOrganizationDetailsJson(Gson().toJson(userLoginDetails.organizationDetails))
                setYoutubeKey(userLoginDetails.organizationDetails.youtubeKey)
                setIsWatermarkActive(userLoginDetails.organizationDetails.isWatermarkActive)
                setFacebookAppId(userLoginDetails.organizationDetails.facebookAppId)
                setFacebookClientToken(userLoginDetails.organizationDetails.facebookClientToken)
            }
        }
    }

    // Null details store null for all three token values.
    open fun saveTokens(userLoginDetails: UserLoginDetails?) {
        dataManager.run {
            setAccessToken(userLoginDetails?.token)
            setRefreshToken(userLoginDetails?.refreshToken)
            setTokenExpiryTime(userLoginDetails?.tokenExpiryTime)
        }
    }

    // Null details change nothing. upgradeToProModel is serialized even when null, in which case
    // Gson writes the text "null".
    open fun saveTutorLoginDetails(tutorLoginDetail: TutorLoginDetails?) {
        if (tutorLoginDetail != null) {
            dataManager.run {
                setTutorId(tutorLoginDetail.tutorId)
                setPremiumExpiry(tutorLoginDetail.premiumExpiry)
                setPremiumStatus(tutorLoginDetail.premiumStatus)
                setPremiumType(tutorLoginDetail.premiumType)
                setIsCaretaker(tutorLoginDetail.isCaretaker)
                setIsCaretaker(tutorLoginDetail.isCaretaker)
                tutorLoginDetail.caretakerPermissions?.let {
                    setCaretakerChatPermission(tutorLoginDetail.caretakerPermissions.chats)
                }
                val upgradeToProModelJSON = Gson().toJson(tutorLoginDetail.upgradeToProModel)
                setUpgradeToProJson(upgradeToProModelJSON)
                tutorLoginDetail.organizationDetails?.let {
                    this.setHelpVideos(tutorLoginDetail.organizationDetails.helpVideos)
                    setYoutubeKey(tutorLoginDetail.organizationDetails.youtubeKey)
                }
            }
        }
    }

    // Always writes something, and a null parent stores parentId -1. The current selection is kept
    // if it is still among the new children; otherwise the first child is chosen, and with no
    // children it becomes -1. For example, a selection of 7 with children 5 and 7 stays 7, while a
    // selection of 9 becomes 5.
    open fun saveParentLoginDetails(parentLoginDetail: ParentLoginDetails?) {
        dataManager.run {
            setParentId(parentLoginDetail?.parentId ?: -1)
            setChildrenJson(Gson().toJson(parentLoginDetail?.children))
            if (parentLoginDetail?.children != null && ViewUtils.isGreaterThan(parentLoginDetail.children?.size, 0)) {
                if (getSelectedStudentId() != -1 && isStudentInChildren(getSelectedStudentId())) {
                    setSelectedStudentId(getSelectedStudentId())
                } else
                    setSelectedStudentId(parentLoginDetail.children[0].studentId)
            } else {
                setSelectedStudentId(-1)
            }
        }
    }

    open fun saveGuestLoginDetails(guestLoginDetail: GuestLoginDetails?) {
        if (guestLoginDetail == null) return
        dataManager.run {
            setGuestId(guestLoginDetail.guestId)
            guestLoginDetail.organizationDetails?.let {
                this.setHelpVideos(guestLoginDetail.organizationDetails.helpVideos)
                setYoutubeKey(guestLoginDetail.organizationDetails.youtubeKey)
            }
        }
    }

    // A null detail stores studentId -1 and a parents JSON of "null".
    open fun saveStudentLoginDetails(studentLoginDetail: StudentLoginDetails?) {
        dataManager.run {
            setStudentId(studentLoginDetail?.studentId ?: -1)
            setParentsJson(Gson().toJson(studentLoginDetail?.parents))
        }
    }

    override fun getDataManager(): DataManager {
        return dataManager
    }

    // deviceType is added only when isLogin is true; deviceToken is always added, even when it is
    // null.
    fun buildDeviceTokenBody(deviceToken: String?, isLogin: Boolean): JsonRequestBody {
        return JsonRequestBody().apply {
            if (isLogin)
                addProperty("deviceType", "android")
            addProperty("deviceToken", deviceToken)
        }
    }

    // Reads the org id from the view, so an attached view is required.
    fun buildRefreshTokenBody(): JsonRequestBody {
        val refreshToken = dataManager.getRefreshToken()
        return JsonRequestBody().apply {
            addProperty("refreshToken", refreshToken)
            addProperty("orgId", mvpView.getOrgId())
        }
    }

    companion object

}
