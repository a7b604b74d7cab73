package co.valmera.app.ui.parent.home

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.antmedia.TrialLiveClassData
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.events.Event
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.updateApk.ApkUpdateBottomSheetFragment
import co.valmera.app.ui.updateApk.ApkUpdateUtils
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The homes of all three roles (tutor, student, parent) and their drawer: the signed-in user's details and their
 * organisation, the bottom tabs, notifications count and the app-update state.
 */
open class ParentHomeViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /** The organisation details the drawer reads (the stored copy). */
    inner class OrgDataSource {
        fun getOrgDetails(): OrganizationDetails? = getStoredOrganizationDetails()
    }

    var apkUpdateBottomSheet: ApkUpdateBottomSheetFragment? = null
    private var apkUpdateSheet: ApkUpdateBottomSheetFragment? = null
    private var userDetails: UserLoginDetails? = null
    private var fromVersionCheck = false
    private var trialClassHandled = false
    private var unreadNotifications = 0

    private val userDetailsLiveData = MutableLiveData<Resource<Any>>()
    private val orgDetailsLiveData = MutableLiveData<Resource<Any>>()
    private val bottomTabsLiveData = MutableLiveData<Resource<Any>>()
    private val forceUpdateLiveData = MutableLiveData<Resource<Any>>()
    private val trialClassLiveData = MutableLiveData<Resource<Any>>()
    private val offlineSyncLiveData = MutableLiveData<Resource<Any>>()
    private val activeSurveyLiveData = MutableLiveData<Resource<Any>>()
    private val refreshDrawerLiveData = MutableLiveData<Boolean>()
    private val optionalUpdateLiveData = MutableLiveData<Boolean>()
    private val showApkUpdateLiveData = MutableLiveData<Boolean>()

    fun getDataManager(): DataManager = dataManager
    fun getUserDetailsLiveData() = userDetailsLiveData
    fun getOrgDetailsLiveData() = orgDetailsLiveData
    fun getBottomTabsLiveData() = bottomTabsLiveData
    fun getForceUpdateLiveData() = forceUpdateLiveData
    fun getTrialClassLiveData() = trialClassLiveData
    fun getOfflineSyncLiveData() = offlineSyncLiveData
    fun getActiveSurveyLiveData() = activeSurveyLiveData
    fun getRefreshDrawerLiveData() = refreshDrawerLiveData
    fun getOptionalUpdateLiveData() = optionalUpdateLiveData
    fun getShowApkUpdateLiveData() = showApkUpdateLiveData

    /** A server that can't be reached also gets the home's error state (ShowRetry), with its offline downloads. */
    private fun <T : Any> load(call: Single<T>, into: MutableLiveData<Resource<Any>>, then: (T) -> Unit = {}) {
        into.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ then(it); into.value = Resource.success(it) }, {
                into.value = Resource.error(it)
                (it as? RetrofitException)?.takeIf { e -> e.kind == RetrofitException.Kind.NETWORK }?.let { e -> handleHttpError(e, null, null) }
            }))
    }

    @get:JvmName("currentUserValue")
    val currentUser: UserBaseModel get() = getCurrentUser()
    fun getCurrentUser(): UserBaseModel = userDetails?.user ?: dataManager.getCurrentUser()
    fun getUserType(): Int = dataManager.getUserType()
    fun getUserImageUrl(): String? = dataManager.getProfileImage()
    fun isTutorLoggedIn() = isTutor()
    fun isStudentLoggedIn() = isStudent()
    fun isParentLoggedIn() = isParent()
    fun isUserLoggedIn() = isLoggedIn()
    fun isGuestUser() = isGuest()
    fun getSelectedStudentId(): Int = dataManager.getSelectedStudentId()
    fun setSelectedStudentId(id: Int) {
        dataManager.setSelectedStudentId(id)
        refreshDrawerLiveData.value = true
    }
    fun hasLinkedStudents(): Boolean = hasChildren()
    fun getPushToken(): String? = dataManager.getPushToken()
    fun getPermissions(vararg permissions: String) = getPermissionArray(*permissions)
    fun logout(showNotice: Boolean) = logoutOrSync(false, showNotice)

    /** The role's login details: those handed in by the start, else those last fetched. */
    fun parseUserDetails(json: JsonObject): UserLoginDetails? = Gson().fromJson(json, when (json.getAsJsonObject("user")?.get("type")?.asInt) {
        AppConstants.UserRole.STUDENT.value -> StudentLoginDetails::class.java
        AppConstants.UserRole.PARENT.value -> ParentLoginDetails::class.java
        AppConstants.UserRole.GUEST.value -> GuestLoginDetails::class.java
        else -> TutorLoginDetails::class.java
    })

    /** The details the start handed in; they show (with the bell) once the server has told the unread notifications. */
    fun setUserAndOrgDetails(details: UserLoginDetails, orgDetails: OrgDetailsResponse?) {
        userDetails = details
        saveUserDetails(details)
        fetchUnreadCount { userDetailsLiveData.value = Resource.success(details) }
        orgDetails?.let { orgDetailsLiveData.value = Resource.success(it) }
    }

    /** Fetches the user's details (read as the start hands them in) once the server has told the unread notifications, and the organisation's. */
    fun fetchUserAndOrgDetails() {
        fetchUnreadCount { fetchUserDetails(userDetailsLiveData) }
        fetchOrgDetails(dataManager.getOrgCode())
    }

    /** The details again, for the drawer: the home has met them (the declaration, then its tabs) once, as they came. */
    fun refreshUserDetails() = fetchUserDetails(MutableLiveData())

    private fun fetchUserDetails(into: MutableLiveData<Resource<Any>>) =
        load(dataManager.getUserDetails().map { parseUserDetails(it.getAsJsonObject("data"))!! }, into) { d -> userDetails = d; dataManager.setUserName(d.user?.name); refreshDrawerLiveData.value = true }

    fun fetchOrgDetails(orgCode: String?) = load(dataManager.getOrgDetails(dataManager.getAccessToken()), orgDetailsLiveData)

    fun onOrgDetailsFetched() {
        ValmeraApplication.isOrgDetailsHandled = true
    }

    fun saveOrganizationDetails(details: OrganizationDetails) = saveOrgDetails(details)

    private inline fun <reified T : UserLoginDetails> details(): T = (userDetails as? T) ?: T::class.java.newInstance()
    fun getCurrentTutorDetails(): TutorLoginDetails = details()
    fun getTutorDetails(): TutorLoginDetails = getCurrentTutorDetails()
    fun getCurrentStudentDetails(): StudentLoginDetails = details()
    fun getCurrentParentDetails(): ParentLoginDetails = details()
    fun getCurrentGuestDetails(): GuestLoginDetails = details()
    fun getTutor() = getCurrentTutorDetails()
    fun getStudent() = getCurrentStudentDetails()
    fun getParent() = getCurrentParentDetails()
    fun getGuest() = getCurrentGuestDetails()
    fun getCurrentOrganizationDetails(): OrganizationDetails? = getStoredOrganizationDetails()
    fun getCachedOrganizationDetails(): OrganizationDetails? = getStoredOrganizationDetails()
    fun getOrgDataSource() = OrgDataSource()

    /**
     * The toolbar icons of the home. Its bottom tabs come once the user's details have met the declaration: the home
     * brings them (those handed in, else [fetchBottomTabs]), so that each tab shows once.
     */
    fun loadHomeData() = load(dataManager.getBottomTabs(), MutableLiveData()) {
        it.data?.toolbarItems?.let { items -> toolbarItemsLiveData.value = Event(items) }
    }
    fun fetchHomeData() = fetchBottomTabs()
    fun fetchBottomTabs() = load(dataManager.getBottomTabs(), bottomTabsLiveData)

    fun getUnreadNotificationCount(): Int = unreadNotifications
    fun refreshNotificationCount() {
        refreshDrawerLiveData.value = true
    }
    fun markNotificationsSeen() {
        unreadNotifications = 0
    }
    /** Asks the server for the unread notifications (its refusal shown as any other), then goes on with [then]. */
    private fun fetchUnreadCount(then: () -> Unit) {
        compositeDisposable.add(dataManager.getUnreadNotificationCount().subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .doFinally { then() }
            .subscribe({ unreadNotifications = it.getAsJsonObject("data").get("count").asInt }, { handleApiError(it as? RetrofitException, null, null) }))
    }
    /** A guest sees the notifications when their own notification setting is on. */
    fun isNotificationEnabledForGuest() = dataManager.getNotificationsSetting() == AppConstants.TriState.YES.value
    /** The offline downloads are offered once the device holds some. */
    fun isOfflineDownloadEnabled() = dataManager.getOfflineContents().isNotEmpty()
    fun isSyncRequired() = dataManager.getPendingSyncCount() > 0
    fun syncTutorData() = refreshUserDetails()
    fun setWebSocketEnabled(enabled: Int?) = dataManager.setIsWebSocketEnabled(enabled)
    fun isPermissionAccepted() = dataManager.isPermissionAccepted()
    fun setPermissionAccepted(accepted: Boolean) = dataManager.setPermissionAccepted(accepted)
    fun isTrialClassHandled() = trialClassHandled
    fun setTrialClassHandled(handled: Boolean) {
        trialClassHandled = handled
    }
    /** 1 when the organisation lays the user's moving name over videos (its watermark setting). */
    fun getRevolveStatus(): Int = getStoredOrganizationDetails()?.isWatermarkActive ?: 0

    fun setFromVersionCheck(fromCheck: Boolean) {
        fromVersionCheck = fromCheck
    }
    fun getApkUpdateSheet() = apkUpdateSheet
    fun setApkUpdateSheet(sheet: ApkUpdateBottomSheetFragment?) {
        apkUpdateSheet = sheet
    }
    /** An optional update is offered again a day after it was dismissed, unless reminders are off. */
    fun shouldShowUpdateReminder() = dataManager.isUpdateReminderEnabled() &&
        System.currentTimeMillis() - dataManager.getUpdateDismissedAt() > 24 * 60 * 60 * 1000L
    fun shouldDisableUpdateReminder() = fromVersionCheck
    fun shouldAskUnknownSources() = !ApkUpdateUtils.canInstallApks()
    fun onUnknownSourceSheetDismissed() {
        apkUpdateSheet = null
    }

    /** The trial class a link named: the server answers where it leads (its course), or refuses it. */
    fun fetchTrialClassDeeplink(data: TrialLiveClassData) {
        trialClassHandled = true
        load(dataManager.getTrialClassDeeplink(data), trialClassLiveData)
    }

    fun fetchActiveSurvey() = load(dataManager.getActiveSurvey(), activeSurveyLiveData)

    fun sendNotificationEvent(event: String) =
        Analytics.trackEvent("notification_$event", mapOf("user_id" to dataManager.getUserId()), application)

    fun saveUtmData(utm: UtmModel, referrer: String?) = dataManager.saveUtm(utm, referrer)
    fun isUtmSent() = dataManager.isReferrerSent()

    /** An update is due when the organisation's latest version is newer than the running one. */
    fun checkForceUpdate(orgCode: String, version: String) {
        val latest = dataManager.getLatestApkVersion() ?: return
        forceUpdateLiveData.value = Resource.success(ForceUpdateModel.ForceUpdate(
            if (ApkUpdateUtils.compareVersions(latest, version) == 1) AppConstants.TriState.YES.value
            else AppConstants.TriState.NO.value, dataManager.isForceUpdateApkEnabled(), latest))
    }

    /** The drawer hands in its sync manager; the home keeps none. */
    fun setOfflineManager(manager: Any?) {}

    private val toolbarItemsLiveData = MutableLiveData<Event<ArrayList<ToolbarItem>>>()
    private val appSharingLiveData = MutableLiveData<Event<AppSharingData>>()
    private val categoryLiveData = MutableLiveData<Boolean>()
    private val deeplinkTabLiveData = MutableLiveData<Resource<String>>()
    private val feedbackLiveData = MutableLiveData<Resource<Any>>()
    private val roadblockLiveData = MutableLiveData<Resource<InAppRoadblockResponseModel>>()
    private val chatDeeplinkLiveData = MutableLiveData<Resource<Any>>()
    private val stickyCardLiveData = MutableLiveData<Resource<Any>>()
    private val dismissCardLiveData = MutableLiveData<Resource<Any>>()
    private val couponApplyLiveData = MutableLiveData<Resource<Any>>()
    private val gatewaysLiveData = MutableLiveData<Resource<Any>>()
    private val removeCouponLiveData = MutableLiveData<Resource<Any>>()
    private val cartLiveData = MutableLiveData<Resource<Any>>()

    fun getToolbarItemsLiveData() = toolbarItemsLiveData
    fun getAppSharingLiveData() = appSharingLiveData
    fun getCategoryLiveData() = categoryLiveData
    fun getDeeplinkTabLiveData() = deeplinkTabLiveData
    fun getFeedbackLiveData() = feedbackLiveData
    fun getRoadblockLiveData() = roadblockLiveData
    fun getChatDeeplinkLiveData() = chatDeeplinkLiveData
    fun getStickyCardLiveData() = stickyCardLiveData
    fun getDismissCardLiveData() = dismissCardLiveData
    fun getCouponApplyLiveData() = couponApplyLiveData
    fun getGatewaysLiveData() = gatewaysLiveData
    fun getRemoveCouponLiveData() = removeCouponLiveData
    fun getCartLiveData() = cartLiveData

    private val app get() = application as ValmeraApplication

    /** The home opened: its one-time screens (chat categories, feedback, the organisation's roadblocks) are offered when they are due. */
    fun initHomeData() {
        categoryLiveData.value = app.showCategoryScreen
        compositeDisposable.add(dataManager.getRoadblocks().subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ roadblockLiveData.value = Resource.success(it) }, { roadblockLiveData.value = Resource.error(it) }))
        compositeDisposable.add(dataManager.getCustomerFeedback(null).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ form ->
                if (form.customerFeedbackModel == null) return@subscribe
                app.showFeedbackScreen = true
                feedbackLiveData.value = Resource.success(form)
            }, { /* without the form's answer, none is offered */ }))
    }

    /** The home's data beside its tabs (they load once, with the home): the sticky card of the course last looked at. */
    fun refreshHomeData() = load(dataManager.getStickyCard(), stickyCardLiveData)

    fun onFreshLaunch() {
        app.isFreshLaunch = false
    }

    /** The code of the batch last joined, whose link the home opens. */
    var joinedBatchCode: String? = null

    /** A batch code from a link or the join dialog: the student joins that batch; "0" means it can be opened. */
    fun checkBatchCode(batchCode: String?) {
        deeplinkTabLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.joinBatch(batchCode).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                joinedBatchCode = it.getAsJsonObject("data")?.get("batchCode")?.asString
                deeplinkTabLiveData.value = Resource.success(it.getAsJsonObject("data")?.get("redirect")?.asString)
            },
                { deeplinkTabLiveData.value = Resource.error(ResourceError(it as? RetrofitException), batchCode) }))
    }

    fun submitBatchCode(batchCode: String) = checkBatchCode(batchCode)

    fun isInOrganization(): Boolean = dataManager.getOrgCode() != null
    fun hasLimitedAccess(): Boolean = isAddBatchHidden()
    fun isAddBatchHidden(): Boolean = dataManager.getAddToBatchPermission() == AppConstants.TriState.NO.value
    fun isGrowEnabled(): Boolean = getStoredOrganizationDetails()?.isGrowEnabled == AppConstants.TriState.YES.value
    fun sendUtmEvent() {
        app.showUtm = false
    }

    /** The sticky course card was closed: it stays hidden. */
    fun dismissRecentCourseCard() = load(dataManager.dismissStickyCard(), dismissCardLiveData)

    /** Like load, with the server's refusal handed on as the ResourceError that the checkout's observers read. */
    private fun <T : Any> checkout(call: Single<T>, into: MutableLiveData<Resource<Any>>) = load(call.onErrorResumeNext { e: Throwable ->
        Single.error(ResourceError(e as? RetrofitException)) }, into)

    /** The server checks the coupon against the tutor's coupons and holds its discount for the order (or refuses it). */
    fun applyCoupon(couponCode: String?, courseIds: String?) = checkout(dataManager.applyCoupon(couponCode, courseIds), couponApplyLiveData)

    /** The organisation's gateways for the checkout (the gateway stand-in answers unpaid). */
    fun fetchPaymentGateways(checkoutDeeplink: DeeplinkModel?) =
        checkout(dataManager.getPaymentGateways(), gatewaysLiveData)

    /** The course's order, which the payment screen then pays (the gateway stand-in answers unpaid). */
    fun createOrder(orderType: String?, gatewayCode: String?, courseIds: ArrayList<Int>?, redemptionId: String?, amount: Double?,
                    couponCode: String?, isCouponApplied: Int?, deliveryAddressId: Int?, returnUrl: String?, installmentId: Int?,
                    notes: String?, methodCode: String?, themeColor: String?) = load(dataManager.createBundleOrder(JsonObject().apply {
        add("courseIds", JsonArray().apply { courseIds?.forEach { add(it) } })
        addProperty("redemptionId", redemptionId)
        addProperty("couponCode", couponCode)
        addProperty("gatewayCode", gatewayCode)
        addProperty("methodCode", methodCode)
    }).map { Gson().fromJson(it, DataCart::class.java) }, cartLiveData)

    /** The coupon applied at this checkout is let go, unless an order already holds it. */
    fun removeCoupon(couponRedemption: String?) = checkout(dataManager.removeAppliedCoupon(couponRedemption), removeCouponLiveData)

    fun logFunnelEvent(eventId: Int?, courseId: Int?, categoryId: Int?, source: String?, action: String?) =
        Analytics.trackEvent("funnel_$eventId", mapOf("action" to action), application)

    /** Opened to chat with the tutor: the conversation with the student's tutor, which the home then opens. */
    fun startChatWithTutor() = load(dataManager.getChatTutors().flatMap { tutors ->
        dataManager.openDirectChat(tutors.data.orEmpty().first().tutorId.toInt())
    }.map { it.conversationId }, chatDeeplinkLiveData)
}
