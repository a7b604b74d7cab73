/*
 * Keeps the app's state in two private SharedPreferences files and mostly forwards backend calls
 * to ApiService as Rx Singles or Observables. Most stored values go through put, which turns a
 * null into a removal so the getter's default comes back. Calls without an accessToken parameter
 * read the stored token when the method is invoked, so that token is fixed in the returned stream
 * before anyone subscribes. Sign-in settings arrive through saveSignInSettings and are read back
 * later by their getters. JSON values such as the org settings, cards, help videos, roadblocks and
 * UTM data are stored as Gson text and parsed again on each read, so each read returns a new
 * object.
 */
package co.valmera.app.data

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.notices.history.NoticeHistoryItem

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.freeresources.TagResponseModel
import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import android.content.Context
import android.content.SharedPreferences
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.data.model.cms.test.TestInstructionsResponse
import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.videostore.filtermodels.GenericFiltersModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel as StoreSubCategoriesModel
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.data.model.base.NameIdModel
import co.valmera.app.data.model.batch.list.BatchBaseListModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.tests.CreateTestOkModel
import co.valmera.app.data.model.notices.history.AttachmentUploadModel
import co.valmera.app.data.model.tests.TopicsModel
import co.valmera.app.data.model.tests.practiceTest.CreatedPracticeTestResponse
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.feerecord.FeeRecordModel
import co.valmera.app.data.model.payments.feerecord.FeeRecordResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.payments.structure.FeeStructureModel
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.data.network.ApiService
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import co.valmera.app.data.model.offline.OfflineContent
import com.google.gson.reflect.TypeToken
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.data.model.studentlist.StudentListModel
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import co.valmera.app.data.model.batch.overview.ClassOptions
import co.valmera.app.data.model.attendance.AttendanceItemModel
import co.valmera.app.data.model.base.ActiveSurveyData
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.batch.list.BatchListModel
import co.valmera.app.data.model.payments.transactions.FeeTransactionsModel
import co.valmera.app.data.model.payments.transactions.UpcomingSummaryModel
import co.valmera.app.data.model.payments.transactions.PaidSummaryModel
import co.valmera.app.data.model.payments.transactions.PaymentStudentsModel
import co.valmera.app.data.model.credit.CreditsHistoryModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.timetable.TimetableResponseModel
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.antmedia.TrialLiveClassData
import co.valmera.app.data.model.antmedia.TrialClassDeeplinkDataModel
import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.model.chatV2.TutorListItemModel
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryActivity

/**
 * The app's stored state (one preferences file) and its backend calls. Where callers name one act twice, the
 * second name calls the first.
 */
@Singleton
open class DataManager @Inject constructor(context: Context, private val apiService: ApiService) {

    /**
     * Every key below lives in this one file, and clearUserData wipes the file as a whole.
     * Anything that must outlive a logout has to be written again after the wipe. Values read
     * together, such as the org code and the user id in getUserKey, come from here at the moment
     * of the call.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("valmera_pref_app", Context.MODE_PRIVATE)

    /** Stores a value under key; null removes it, so the getter's default applies. */
    private fun put(key: String, value: Any?) = with(prefs.edit()) {
        // Only Int, Long, Float and Boolean get typed puts; a String or any other object is stored
        // as its toString(). The matching getter must read the same type, because
        // SharedPreferences throws ClassCastException when, say, getInt meets a key that was
        // stored as a String.
        when (value) {
            null -> remove(key)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value.toString())
        }
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // getter called right after sees the new value even before it reaches disk.
        apply()
    }

    /**
     * Sends no access token; the refresh is made from the body alone. getNewAuthToken is the
     * second name for the same call and answers the same token model.
     */
    fun refreshAccessToken(body: JsonObject): Single<AuthTokenModel> = apiService.refreshToken(body)
    fun getNewAuthToken(body: JsonObject): Single<AuthTokenModel> = refreshAccessToken(body)
    /**
     * A network fetch of the organisation's details made with the caller's token. The no-argument
     * getOrgDetails further down is a different method: it reads the stored login settings and
     * makes no request.
     */
    fun getOrgDetails(accessToken: String?): Single<OrgDetailsResponse> = apiService.getOrgDetails(accessToken)
    fun getBlockedPackages(accessToken: String?): Single<BlockedPackagesResponseModel> = apiService.getBlockedPackages(accessToken)
    fun getFeeSettings(accessToken: String?, tutorId: Int?): Single<FeeSettingsModel> = apiService.getFeeSettings(accessToken, tutorId)
    fun createLead(accessToken: String?, body: JsonObject): Single<CreateLeadResponse> = apiService.createLead(accessToken, body)
    /**
     * registerDeviceToken below is the second name for this call. Both post the body with the
     * token the caller passes, which may be null.
     */
    fun sendDeviceToken(accessToken: String?, body: JsonObject): Single<BaseResponseModel> = apiService.registerDeviceToken(accessToken, body)
    fun registerDeviceToken(accessToken: String?, body: JsonObject): Single<BaseResponseModel> = sendDeviceToken(accessToken, body)

    /**
     * Stores the mode's type code under the logged-in mode key. isLoggedIn compares that code with
     * MODE_LOGGED_IN; any other stored code, or no key at all (read as MODE_LOGGED_OUT), means
     * logged out.
     */
    fun setLoginMode(mode: AppConstants.LoginMode) = put("PREF_KEY_USER_LOGGED_IN_MODE", mode.type)
    fun isLoggedIn(): Boolean = prefs.getInt("PREF_KEY_USER_LOGGED_IN_MODE", AppConstants.LoginMode.MODE_LOGGED_OUT.type) == AppConstants.LoginMode.MODE_LOGGED_IN.type
    /**
     * The login state has its own key, apart from the mode that isLoggedIn reads.
     * saveSignInSettings sets it to MODE_LOGGED_IN's type, and resetLoginState removes it, so this
     * reads 0 again.
     */
    fun getLoginState(): Int = prefs.getInt("PREF_KEY_LOGIN_STATE", 0)
    fun resetLoginState() = put("PREF_KEY_LOGIN_STATE", null)
    /**
     * The tokens are plain strings in the main file. A null passed to either setter removes its
     * key, and the getter then returns null again.
     */
    fun getAccessToken(): String? = prefs.getString("PREF_KEY_ACCESS_TOKEN", null)
    fun setAccessToken(token: String?) = put("PREF_KEY_ACCESS_TOKEN", token)
    fun getRefreshToken(): String? = prefs.getString("PREF_KEY_REFRESH_TOKEN", null)
    fun setRefreshToken(token: String?) = put("PREF_KEY_REFRESH_TOKEN", token)
    /**
     * Takes a nullable Long, so passing null clears the stored expiry time.
     */
    fun setTokenExpiryTime(time: Long?) = put("PREF_KEY_TOKEN_EXPIRY_TIME", time)
    fun setPushToken(token: String?) = put("PREF_KEY_PUSH_TOKEN", token)
    fun setFcmToken(token: String?) = setPushToken(token)
    /**
     * Tracking is on by default. saveSignInSettings removes this key when the sign-in answer
     * carries no trackingEnabled, which brings back the default of true.
     */
    fun isTrackingEnabled(): Boolean = prefs.getBoolean("PREF_KEY_TRACKING_ENABLED", true)

    /** Logout: everything stored goes. */
    fun clearUserData() = prefs.edit().clear().apply()
    /**
     * Also wipes the stored tokens, user id and login mode along with the rest, so isLoggedIn
     * reads false afterwards. clearSession is the second name; the offline file is untouched by
     * both.
     */
    fun clearSession() = clearUserData()

    /** Drops the organisation settings cached from the backend. */
    fun clearCachedData() =
        prefs.edit().remove("PREF_KEY_ORGANIZATION_DETAILS").remove("PREF_KEY_HELP_VIDEOS").remove("PREF_KEY_CONTACT_US").apply()
    /**
     * Leaves PREF_KEY_ORG_SETTINGS, the stored login settings, in place; only the three cached
     * keys are removed. clearCache is the second name.
     */
    fun clearCache() = clearCachedData()

    /** Kept across logout for the next sign-in. */
    fun saveUserDetailsAfterLogout(name: String?, phone: String?, email: String?) {
        // Must run after clearUserData, which would otherwise remove these keys again. The name
        // goes under the key setUserName writes; the phone and email go under the last-login keys
        // that getSavedUserPhone and getSavedUserEmail read.
        setUserName(name)
        put("PREF_KEY_LAST_LOGIN_MOBILE", phone)
        put("PREF_KEY_LAST_LOGIN_EMAIL", email)
    }

    /**
     * Writes the org code under the key that getOrgCode and getUserKey read, together with the
     * user name and org name. A null for any of them removes that key.
     */
    fun saveLastLoginDetails(name: String?, orgCode: String?, orgName: String?) {
        setUserName(name)
        put("PREF_KEY_ORG_CODE", orgCode)
        setOrgName(orgName)
    }

    fun getSavedUserPhone(): String? = prefs.getString("PREF_KEY_LAST_LOGIN_MOBILE", null)
    fun getSavedUserEmail(): String? = prefs.getString("PREF_KEY_LAST_LOGIN_EMAIL", null)

    /**
     * -1 stands for no stored user. getLoggedInUserId and getUserIdValue read this same key.
     */
    fun getUserId(): Int = prefs.getInt("PREF_KEY_USER_ID", -1)
    fun setUserId(id: Int?) = put("PREF_KEY_USER_ID", id)
    fun getLoggedInUserId(): Int = getUserId()
    fun setLoggedInUserId(id: Int?) = setUserId(id)
    /**
     * All three set names end at the same key, so setting the last logged-in id also replaces the
     * current user id.
     */
    fun setLastLoggedInUserId(id: Int?) = setLoggedInUserId(id)
    /**
     * The primary user id is a separate key from the user id. The initial-user names read and
     * write it, and it reads -1 when none is kept.
     */
    fun getPrimaryUserId(): Int = prefs.getInt("PREF_KEY_PRIMARY_USER_ID", -1)
    fun setPrimaryUserId(id: Int?) = put("PREF_KEY_PRIMARY_USER_ID", id)
    fun getInitialUserId(): Int = getPrimaryUserId()
    fun setInitialUserId(id: Int?) = setPrimaryUserId(id)
    /**
     * The profile name and image have their own keys, apart from the user name and the key
     * setUserImageUrl writes. The display names read and write these profile keys.
     */
    fun getProfileName(): String? = prefs.getString("PREF_KEY_PROFILE_NAME", null)
    fun setProfileName(name: String?) = put("PREF_KEY_PROFILE_NAME", name)
    fun getDisplayName(): String? = getProfileName()
    fun setDisplayName(name: String?) = setProfileName(name)
    fun getProfileImage(): String? = prefs.getString("PREF_KEY_PROFILE_IMAGE", null)
    fun setProfileImage(url: String?) = put("PREF_KEY_PROFILE_IMAGE", url)
    fun getDisplayImageUrl(): String? = getProfileImage()
    fun setDisplayImageUrl(url: String?) = setProfileImage(url)
    /**
     * The role code, -1 before one is stored. isGuestLoggedIn compares this value, and getUserRole
     * returns it.
     */
    fun getUserType(): Int = prefs.getInt("PREF_KEY_USER_TYPE", -1)
    fun setUserType(type: Int?) = put("PREF_KEY_USER_TYPE", type)
    fun getUserName(): String? = prefs.getString("PREF_KEY_USER_NAME", null)
    fun setUserName(name: String?) = put("PREF_KEY_USER_NAME", name)
    fun getUserEmail(): String? = prefs.getString("PREF_KEY_USER_EMAIL", null)
    fun setUserEmail(email: String?) = put("PREF_KEY_USER_EMAIL", email)
    fun getUserMobile(): String? = prefs.getString("PREF_KEY_USER_MOBILE", null)
    fun setUserMobile(mobile: String?) = put("PREF_KEY_USER_MOBILE", mobile)
    fun setUserImageUrl(url: String?) = put("PREF_KEY_USER_IMAGE_URL", url)
    fun setUserDob(dob: String?) = put("PREF_KEY_USER_DOB", dob)
    fun setUserBio(bio: String?) = put("PREF_KEY_USER_BIO", bio)
    fun setUserCreatedDate(date: String?) = put("PREF_KEY_USER_CREATED_DATE", date)
    /**
     * Renewal pending is stored as an Int. setIsRenewalPending writes the same key, and
     * getIsRenewed reads it with 0 as the default.
     */
    fun setRenewalPending(value: Int?) = put("PREF_KEY_IS_RENEWAL_PENDING", value)
    fun setIsRenewalPending(value: Int?) = setRenewalPending(value)
    /**
     * True only for a stored 1. A 0, a missing key or any other number counts as not a sub-admin.
     */
    fun isSubAdmin(): Boolean = prefs.getInt("PREF_KEY_IS_SUB_ADMIN", 0) == 1
    fun setIsSubAdmin(value: Int?) = put("PREF_KEY_IS_SUB_ADMIN", value)
    fun setDiySubadmin(value: Int?) = put("PREF_KEY_DIY_SUBADMIN", value)
    fun setBatchFullPermission(value: Int?) = put("PREF_KEY_BATCH_FULL_PERMISSION", value)
    fun setCourseFullPermission(value: Int?) = put("PREF_KEY_COURSE_FULL_PERMISSION", value)
    fun setFreeMaterialEnabled(value: Int?) = put("PREF_KEY_FREE_MATERIAL_ENABLED", value)
    fun setDiySubAdminSettingEnabled(value: Int?) = put("PREF_KEY_DIY_SUB_ADMIN_SETTING_ENABLED", value)
    fun setIsDiySubAdminSettingEnabled(value: Int?) = setDiySubAdminSettingEnabled(value)
    fun setDiySubAdminPremiumStatus(value: Int?) = put("PREF_KEY_DIY_SUB_ADMIN_PREMIUM_STATUS", value)
    fun setIsDiySubAdminPremiumStatus(value: Int?) = setDiySubAdminPremiumStatus(value)
    fun setSmsSetting(value: Int?) = put("PREF_KEY_SMS_SETTING", value)
    fun setEmailsSetting(value: Int?) = put("PREF_KEY_EMAILS_SETTING", value)
    fun setNotificationsSetting(value: Int?) = put("PREF_KEY_NOTIFICATIONS_SETTING", value)
    fun getFeatureFlag(): Int = prefs.getInt("PREF_KEY_FEATURE_FLAG", 0)
    fun getCourseCount(): Int = prefs.getInt("PREF_KEY_COURSE_COUNT", 0)
    /**
     * saveSignInSettings writes this key and getOrgType's key from the sign-in answer. A value
     * missing from that answer removes the key, so these read 0 and null again.
     */
    fun getMaxUploadSize(): Int = prefs.getInt("PREF_KEY_MAX_UPLOAD_SIZE", 0)
    fun getDefaultOrgId(): Int = prefs.getInt("PREF_KEY_DEFAULT_ORG_ID", -1)
    fun getOrgType(): String? = prefs.getString("PREF_KEY_ORG_TYPE", null)

    /**
     * Written here as an Int. getTutorId further down reads it with -1 as the default.
     */
    fun setTutorId(id: Int?) = put("PREF_KEY_TUTOR_ID", id)
    fun setPremiumExpiry(expiry: String?) = put("PREF_KEY_PREMIUM_EXPIRY", expiry)
    fun setPremiumStatus(status: Int?) = put("PREF_KEY_PREMIUM_STATUS", status)
    fun getPremiumType(): String? = prefs.getString("PREF_KEY_PREMIUM_TYPE", null)
    fun setPremiumType(type: String?) = put("PREF_KEY_PREMIUM_TYPE", type)
    fun setIsCaretaker(value: Int?) = put("PREF_KEY_IS_CARETAKER", value)
    /**
     * The caretaker flag and chat permission read 0 when never set or when removed by a null.
     */
    fun getIsCaretaker(): Int = prefs.getInt("PREF_KEY_IS_CARETAKER", 0)
    fun setCaretakerChatPermission(value: Int?) = put("PREF_KEY_CARETAKER_CHAT_PERMISSION", value)
    fun getCaretakerChatPermission(): Int = prefs.getInt("PREF_KEY_CARETAKER_CHAT_PERMISSION", 0)
    fun setUpgradeToProJson(json: String?) = put("PREF_KEY_UPGRADE_TO_PRO", json)
    fun setStudentId(id: Int?) = put("PREF_KEY_STUDENT_ID", id)
    fun setParentsJson(json: String?) = put("PREF_KEY_PARENTS", json)
    fun setParentId(id: Int?) = put("PREF_KEY_PARENT_ID", id)
    /**
     * The children are kept as raw JSON text that the caller parses; null means nothing is stored.
     */
    fun getChildrenJson(): String? = prefs.getString("PREF_KEY_CHILDREN", null)
    fun setChildrenJson(json: String?) = put("PREF_KEY_CHILDREN", json)
    /**
     * -1 means no student is selected. The setter takes a non-null Int, so it can replace the
     * value but cannot clear the key.
     */
    fun getSelectedStudentId(): Int = prefs.getInt("PREF_KEY_SELECTED_STUDENT_ID", -1)
    fun setSelectedStudentId(id: Int) = put("PREF_KEY_SELECTED_STUDENT_ID", id)
    fun setGuestId(id: Int?) = put("PREF_KEY_GUEST_ID", id)
    fun getSingleStudentMode(): Int = prefs.getInt("PREF_KEY_SINGLE_STUDENT_MODE", 0)

    /**
     * -1 marks an unset tax rate, which keeps it apart from a real rate of 0. setFeeTax writes the
     * same key.
     */
    fun getTaxRate(): Float = prefs.getFloat("PREF_KEY_TAX_RATE", -1f)
    fun setTaxRate(rate: Float?) = put("PREF_KEY_TAX_RATE", rate)
    fun setFeeTax(rate: Float?) = setTaxRate(rate)
    /**
     * setTaxSettingsTutorId writes this same key, so the caretaker tutor and the tax-settings
     * tutor share one stored id.
     */
    fun getCaretakerTutorId(): Int = prefs.getInt("PREF_KEY_CARETAKER_TUTOR_ID", -1)
    fun setCaretakerTutorId(id: Int) = put("PREF_KEY_CARETAKER_TUTOR_ID", id)
    fun setTaxSettingsTutorId(id: Int) = setCaretakerTutorId(id)

    /**
     * Raw JSON of the organisation details. liveOrgDetails parses it for getIsAssigneeEnabled and
     * getOrgColor, and clearCachedData removes it.
     */
    fun getOrganizationDetailsJson(): String? = prefs.getString("PREF_KEY_ORGANIZATION_DETAILS", null)
    fun setOrganizationDetailsJson(json: String?) = put("PREF_KEY_ORGANIZATION_DETAILS", json)
    /**
     * Gson returns null for a null string, so with nothing stored this gives an empty ArrayList.
     * The TypeToken keeps the elements as HelpVideoData rather than Gson's default maps.
     */
    fun getHelpVideos(): ArrayList<HelpVideoData> =
        Gson().fromJson(prefs.getString("PREF_KEY_HELP_VIDEOS", null), object : TypeToken<ArrayList<HelpVideoData>>() {}.type) ?: ArrayList()
    /**
     * A null list removes the key. A non-null list, even an empty one, is stored as JSON text such
     * as [].
     */
    fun setHelpVideos(videos: ArrayList<HelpVideoData>?) = put("PREF_KEY_HELP_VIDEOS", videos?.let { Gson().toJson(it) })
    fun setContactUsJson(json: String?) = put("PREF_KEY_CONTACT_US", json)
    fun setContactUs(json: String?) = setContactUsJson(json)
    fun getOrgName(): String? = prefs.getString("PREF_KEY_ORG_NAME", null)
    fun setOrgName(name: String?) = put("PREF_KEY_ORG_NAME", name)
    /**
     * Reads the key that saveLastLoginDetails writes. It is null until that runs, and
     * clearUserData removes it with the rest.
     */
    fun getOrgCode(): String? = prefs.getString("PREF_KEY_ORG_CODE", null)
    /**
     * Stored as a Boolean, unlike most organisation flags here, which are Ints; setIsSpecialBuild
     * is the second name.
     */
    fun setBuildTypeFlag(value: Boolean) = put("PREF_KEY_IS_SPECIAL_BUILD", value)
    fun setIsSpecialBuild(value: Boolean) = setBuildTypeFlag(value)
    /**
     * The organisation's choice, 1 or 0, of deleting offline data at logout; it reads 0 when never
     * set.
     */
    fun getOfflineDeletionOnLogout(): Int = prefs.getInt("PREF_KEY_OFFLINE_DELETION_ON_LOGOUT", 0)
    fun setOfflineDeletionOnLogout(value: Int?) = put("PREF_KEY_OFFLINE_DELETION_ON_LOGOUT", value)
    fun setIsStoreEnabled(value: Int?) = put("PREF_KEY_IS_STORE_ENABLED", value)
    fun setIsGroupStudyEnabled(value: Int?) = put("PREF_KEY_IS_GROUP_STUDY_ENABLED", value)
    fun setYoutubeKey(key: String?) = put("PREF_KEY_YOUTUBE_KEY", key)
    fun setIsWatermarkActive(value: Int?) = put("PREF_KEY_IS_WATERMARK_ACTIVE", value)
    fun setTotalStudents(count: Int?) = put("PREF_KEY_TOTAL_STUDENTS", count)
    fun setOrgCreatedDate(date: String?) = put("PREF_KEY_ORG_CREATED_DATE", date)
    fun setTotalSignedUp(count: Int?) = put("PREF_KEY_TOTAL_SIGNED_UP", count)
    fun setTotalStudyMaterial(count: Int?) = put("PREF_KEY_TOTAL_STUDY_MATERIAL", count)
    fun setAppUsageStartDate(date: String?) = put("PREF_KEY_APP_USAGE_START_DATE", date)
    fun setYoutubeHtml(html: String?) = put("PREF_KEY_YOUTUBE_HTML", html)
    fun setIsWebSocketEnabled(value: Int?) = put("PREF_KEY_IS_WEB_SOCKET_ENABLED", value)
    fun setFacebookAppId(id: String?) = put("PREF_KEY_FACEBOOK_APP_ID", id)
    fun setFacebookClientToken(token: String?) = put("PREF_KEY_FACEBOOK_CLIENT_TOKEN", token)
    fun setRestrictScreenCast(value: Int?) = put("PREF_KEY_RESTRICT_SCREEN_CAST", value)
    fun setCurrencySymbol(symbol: String?) = put("PREF_KEY_CURRENCY_SYMBOL", symbol)
    fun setIsInternationalFormat(value: Int?) = put("PREF_KEY_IS_INTERNATIONAL_FORMAT", value)
    fun setIsPostfix(value: Int?) = put("PREF_KEY_IS_POSTFIX", value)
    fun setAppIconUrl(url: String?) = put("PREF_KEY_APP_ICON_URL", url)
    fun setSendSmsEnabled(value: Int?) = put("PREF_KEY_SEND_SMS_ENABLED", value)
    fun setIsNewStoreUI(value: Int?) = put("PREF_KEY_IS_NEW_STORE_UI", value)
    fun setNewLoader(value: Int?) = put("PREF_KEY_NEW_LOADER", value)
    fun setIsWebStoreEnabled(value: Int?) = put("PREF_KEY_IS_WEB_STORE_ENABLED", value)
    fun setWebStoreUrl(url: String?) = put("PREF_KEY_WEB_STORE_URL", url)
    fun setOrgAppColor(color: String?) = put("PREF_KEY_ORG_APP_COLOR", color)
    fun setImgMarketing(url: String?) = put("PREF_KEY_IMG_MARKETING", url)
    fun setIsDiy(value: Int?) = put("PREF_KEY_IS_DIY", value)
    fun setIsActiveSubscriber(value: Int?) = put("PREF_KEY_IS_ACTIVE_SUBSCRIBER", value)
    fun setIsGenericShare(value: Int?) = put("PREF_KEY_IS_GENERIC_SHARE", value)
    fun setNewLiveServiceEnabled(value: Int?) = put("PREF_KEY_NEW_LIVE_SERVICE_ENABLED", value)
    /**
     * Hours stored as an Int; getOfflineDataValidity turns them into milliseconds.
     */
    fun setOfflineCheckMaxHours(hours: Int?) = put("PREF_KEY_OFFLINE_CHECK_MAX_HOURS", hours)
    fun setCanAssignLiveClass(value: Int?) = put("PREF_KEY_CAN_ASSIGN_LIVE_CLASS", value)
    fun setIsCourseMultipleValidityEnabled(value: Int?) = put("PREF_KEY_IS_COURSE_MULTIPLE_VALIDITY_ENABLED", value)
    fun setAllowExceedsCapabilitiesExo(value: Int?) = put("PREF_KEY_ALLOW_EXCEEDS_CAPABILITIES_EXO", value)
    fun setCountryCode(code: String?) = put("PREF_KEY_COUNTRY_CODE", code)
    fun setDefaultLanguage(language: String?) = put("PREF_KEY_DEFAULT_LANGUAGE", language)
    fun setIsBatchesEnabled(value: Int?) = put("PREF_KEY_IS_BATCHES_ENABLED", value)
    fun setIsEnquiryEnabled(value: Int?) = put("PREF_KEY_IS_ENQUIRY_ENABLED", value)
    fun setLatestApkVersion(version: String?) = put("PREF_KEY_LATEST_APK_VERSION", version)
    fun setApkUrl(url: String?) = put("PREF_KEY_APK_URL", url)
    fun setIsForceUpdateApkEnabled(value: Int?) = put("PREF_KEY_IS_FORCE_UPDATE_APK_ENABLED", value)

    /**
     * Stored in the main file, so clearUserData removes it while the downloads in the offline file
     * stay.
     */
    fun setOfflineMode(offlineMode: Boolean) = put("PREF_KEY_OFFLINE_MODE", offlineMode)

    // Downloads and the items made offline (plays of downloaded videos) live in their own preferences file, so
    // that a logout's clearUserData keeps them unless the organisation deletes offline data on logout.
    private val offlinePrefs: SharedPreferences = context.getSharedPreferences("valmera_offline", Context.MODE_PRIVATE)
    private val offlineGson = Gson()

    /** Drops the offline-mode flag, the download records and the unsynced items; the view deletes the files. */
    fun clearOfflineData() {
        // The flag sits in the main preferences, so put removes it there. Clearing the offline
        // file then drops the contents, lastSync and pending entries in one step.
        put("PREF_KEY_OFFLINE_MODE", null)
        offlinePrefs.edit().clear().apply()
    }

    /** The downloads kept on the device, oldest first. */
    fun getOfflineContents(): List<OfflineContent> =
        offlinePrefs.getString("contents", null)?.let {
            // Stored as one JSON array. Reading it as an Array and then calling toList keeps the
            // stored order, which saveOfflineContent keeps oldest first.
            offlineGson.fromJson(it, Array<OfflineContent>::class.java).toList()
        } ?: emptyList()

    /**
     * Replaces the whole list with one string, so each save or delete rewrites every entry.
     * saveOfflineContent drops any entry with the new content's id and appends the new one, so a
     * re-save moves it to the end: [a, b, c] saved with a new b gives [a, c, b].
     */
    private fun putOfflineContents(list: List<OfflineContent>) =
        offlinePrefs.edit().putString("contents", offlineGson.toJson(list)).apply()

    /** Adds the download, or replaces the one with its id. */
    fun saveOfflineContent(content: OfflineContent) =
        putOfflineContents(getOfflineContents().filter { it.id != content.id } + content)

    /**
     * Keeps the entries whose id differs and rewrites the list. An id that matches nothing leaves
     * the entries as they were, but the file is still rewritten.
     */
    fun deleteOfflineContent(id: String?) = putOfflineContents(getOfflineContents().filter { it.id != id })

    /** Hours a download may be used without a sync (the organisation's offline check), in milliseconds; 0 never expires. */
    fun getOfflineDataValidity(): Long = prefs.getInt("PREF_KEY_OFFLINE_CHECK_MAX_HOURS", 0) * 3_600_000L
    /**
     * 0 means no sync has been recorded. The validity just above multiplies by a Long literal, so
     * 48 hours gives 172,800,000 ms, and values past about 596 hours, which would overflow Int
     * arithmetic, stay correct.
     */
    fun getLastSyncTime(): Long = offlinePrefs.getLong("lastSync", 0L)
    /**
     * Stored in the offline file, so it survives clearUserData and is removed only by
     * clearOfflineData.
     */
    fun setLastSyncTime(time: Long) = offlinePrefs.edit().putLong("lastSync", time).apply()

    /** Keeps an item made offline until OfflineSyncHelper hands it to the backend. */
    fun addPendingSyncItem(item: JsonObject) {
        // Read, append, write: the whole pending array is parsed, extended by one item and stored
        // back as its JSON text.
        val list = getPendingSyncItems().apply { add(item) }
        offlinePrefs.edit().putString("pending", list.toString()).apply()
    }

    /**
     * With no stored text this gives a new empty JsonArray. The text is parsed on every call, so
     * each caller gets a fresh array it can change without touching storage.
     */
    private fun getPendingSyncItems(): JsonArray =
        offlinePrefs.getString("pending", null)?.let { JsonParser.parseString(it).asJsonArray } ?: JsonArray()

    /**
     * Removes only the pending items; the downloads and the last sync time stay.
     */
    fun clearPendingSyncData() = offlinePrefs.edit().remove("pending").apply()

    // Items made offline that still have to reach the backend before logout.
    fun getPendingSyncCount(): Long = getPendingSyncItems().size().toLong()
    /**
     * fromCallable reads the pending items when the Single is subscribed, not when it is built, so
     * a subscriber sees items added in between. Each element is a JsonElement typed as Any, and
     * getContentList is the second name.
     */
    fun getPendingSyncData(): Single<List<Any>> = Single.fromCallable { getPendingSyncItems().toList() }
    fun getContentList(): Single<List<Any>> = getPendingSyncData()
    /**
     * The stored access token is read when this is called, so a Single built before a token
     * refresh carries the old token.
     */
    fun syncOfflineData(body: JsonObject): Single<JsonObject> = apiService.syncOfflineData(getAccessToken(), body)

    /**
     * The OTP and sign-up calls send no access token.
     */
    fun generateOtp(body: JsonObject): Single<GenerateOtp> = apiService.generateOtp(body)
    fun resendOtp(body: JsonObject): Single<GenerateOtp> = apiService.resendOtp(body)
    /**
     * Two sign-up calls with near names. signUpUser posts to signUpTutor and answers a
     * BaseResponseModel; signupUser posts to signupUser and answers raw JSON.
     */
    fun signUpUser(body: JsonObject): Single<BaseResponseModel> = apiService.signUpTutor(body)
    fun signupUser(body: JsonObject): Single<JsonObject> = apiService.signupUser(body)
    /**
     * Written by saveSignInSettings from the sign-in answer's guestToken; null when that answer
     * had none.
     */
    fun getGuestToken(): String? = prefs.getString("PREF_KEY_GUEST_TOKEN", null)

    /** The install referrer's utm values and raw text, kept until they have been posted. */
    fun saveUtm(utm: UtmModel, referrer: String?) {
        // The UTM model is stored as Gson JSON and rebuilt by getUtm. A null referrer removes the
        // stored referrer text.
        put("PREF_KEY_UTM", Gson().toJson(utm))
        put("PREF_KEY_UTM_REFERRER", referrer)
    }

    fun getUtm(): UtmModel? = prefs.getString("PREF_KEY_UTM", null)?.let { Gson().fromJson(it, UtmModel::class.java) }
    fun getUtmReferrer(): String? = prefs.getString("PREF_KEY_UTM_REFERRER", null)
    /**
     * False until setReferrerSent(true). The flag lives in the main file, so clearUserData resets
     * it.
     */
    fun isReferrerSent(): Boolean = prefs.getBoolean("PREF_KEY_REFERRER_SENT", false)
    fun setReferrerSent(sent: Boolean) = put("PREF_KEY_REFERRER_SENT", sent)
    fun postUtm(body: JsonObject): Single<BaseResponseModel> = apiService.postUtm(body)

    /**
     * From here to the attendance calls, the token comes from the caller, who may pass null.
     */
    fun getBatchSettings(accessToken: String?, batchCode: String?): Single<BatchSettingsModel> = apiService.getBatchSettings(accessToken, batchCode)
    fun getSubjects(accessToken: String?, courseId: Int, batchId: Int): Single<NameIdModel> = apiService.getSubjects(accessToken, courseId, batchId)
    fun getChapters(accessToken: String?, subjectId: Int, batchId: Int): Single<NameIdModel> = apiService.getChapters(accessToken, subjectId, batchId)
    fun getTopics(accessToken: String?, chapterId: Int, batchId: Int): Single<TopicsModel> = apiService.getTopics(accessToken, chapterId, batchId)
    fun fetchBatches(accessToken: String?, query: String?, page: Int?): Single<BatchBaseListModel> = apiService.fetchBatches(accessToken, query, page)
    fun createTest(accessToken: String?, body: JsonObject): Single<CreateTestOkModel> = apiService.createTest(accessToken, body)
    fun createSectionedTest(accessToken: String?, body: JsonObject): Single<CreateTestOkModel> = apiService.createSectionedTest(accessToken, body)
    fun createPracticeTest(accessToken: String?, body: JsonObject): Single<CreatedPracticeTestResponse> = apiService.createPracticeTest(accessToken, body)
    /** Whether test SMS go to students by default: the organisation's send-SMS setting (1 on). */
    fun getSmsPreference(): Int = prefs.getInt("PREF_KEY_SEND_SMS_ENABLED", 0)

    /**
     * Returns the same stored access token as getAccessToken. getSessionKey further down returns
     * the refresh token instead.
     */
    fun getAuthToken(): String? = getAccessToken()
    fun getHelpDeeplink(): String? = prefs.getString("PREF_KEY_HELP_DEEPLINK", null)
    /**
     * Permission flags written by saveSignInSettings; they read 0 when the sign-in answer lacked
     * them.
     */
    fun getAddToBatchPermission(): Int = prefs.getInt("PREF_KEY_ADD_TO_BATCH_PERMISSION", 0)
    fun getAddToEnquiryPermission(): Int = prefs.getInt("PREF_KEY_ADD_TO_ENQUIRY_PERMISSION", 0)

    /** A page of a batch's students; null arguments are left out of the request. */
    fun getBatchStudents(accessToken: String?, batchCode: String?, isActive: Int?, tab: String?, limit: Int?, offset: Int?,
                         search: String?): Observable<StudentListModel> =
        apiService.getBatchStudents(accessToken, batchCode, isActive, tab, limit, offset, search)
    /**
     * The second name for getBatchStudents. These student-list calls return Observable, unlike the
     * Singles around them.
     */
    fun getStudentList(accessToken: String?, batchCode: String?, isActive: Int?, tab: String?, limit: Int?, offset: Int?,
                       search: String?): Observable<StudentListModel> =
        getBatchStudents(accessToken, batchCode, isActive, tab, limit, offset, search)
    /**
     * Course students need a limit and offset, where the batch version lets them be null.
     */
    fun getCourseStudents(accessToken: String?, courseId: Int, limit: Int, offset: Int, search: String?): Observable<StudentListModel> =
        apiService.getCourseStudents(accessToken, courseId, limit, offset, search)
    fun deleteBatchStudent(accessToken: String?, studentId: Int, batchCode: String?): Observable<BaseResponseModel> =
        apiService.deleteBatchStudent(accessToken, studentId, batchCode)
    fun setStudentActiveStatus(accessToken: String?, body: JsonObject): Observable<BaseResponseModel> =
        apiService.setStudentActiveStatus(accessToken, body)
    fun updateJoinRequests(accessToken: String?, batchCode: String?, body: JsonObject): Observable<BaseResponseModel> =
        apiService.updateJoinRequests(accessToken, batchCode, body)
    fun addBatchStudents(accessToken: String?, batchCode: String?, body: JsonObject): Single<StudentErrorModel> =
        apiService.addBatchStudents(accessToken, batchCode, body)
    fun addStudentParent(accessToken: String?, studentId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.addStudentParent(accessToken, studentId, body)

    /**
     * From here on, most calls read the stored access token themselves at the moment they are
     * called.
     */
    fun getGradingSettings(): Single<GradingSetting.Response> = apiService.getGradingSettings(getAccessToken())
    fun saveGradingSettings(body: JsonObject): Single<BaseResponseModel> = apiService.saveGradingSettings(getAccessToken(), body)
    fun getCreditInfo(): Single<CreditInfo.Response> = apiService.getCreditInfo(getAccessToken())
    /**
     * A null testId is sent as 0, while the other ids stay null. ApiService takes testId before
     * scope, the reverse of this method's order.
     */
    fun getLeaderboard(scope: String, testId: Int?, batchTestId: Int?, contentId: Int?, courseId: Int?, limit: Int?): Single<LeaderboardResponse> =
        apiService.getLeaderboard(getAccessToken(), testId ?: 0, scope, batchTestId, contentId, courseId, limit)

    /**
     * Written by setCurrencySymbol. The currencySymbol property further down reads the same value.
     */
    fun getCurrencySymbol(): String? = prefs.getString("PREF_KEY_CURRENCY_SYMBOL", null)

    /**
     * The fee calls pass the tutor id through, and a null id goes to ApiService as it is.
     */
    fun updateFeeSettings(accessToken: String?, body: JsonObject, tutorId: Int?): Single<BaseResponseModel> =
        apiService.updateFeeSettings(accessToken, body, tutorId)
    fun getFeeStructures(accessToken: String?, page: Int?, limit: Int?, tutorId: Int?): Single<FeeStructureModel> =
        apiService.getFeeStructures(accessToken, page, limit, tutorId)
    fun deleteFeeStructure(accessToken: String?, id: Int, tutorId: Int?): Single<BaseResponseModel> =
        apiService.deleteFeeStructure(accessToken, id, tutorId)
    fun getFeeRecord(accessToken: String?, id: Int, tutorId: Int?): Single<FeeRecordModel> = apiService.getFeeRecord(accessToken, id, tutorId)
    fun createFeeRecord(accessToken: String?, body: JsonObject, tutorId: Int?): Single<FeeRecordResponse> =
        apiService.createFeeRecord(accessToken, body, tutorId)
    fun updateFeeRecord(accessToken: String?, body: JsonObject, tutorId: Int?): Single<FeeRecordResponse> =
        apiService.updateFeeRecord(accessToken, body, tutorId)
    fun deleteFeeRecord(accessToken: String?, id: Int, tutorId: Int?): Single<BaseResponseModel> =
        apiService.deleteFeeRecord(accessToken, id, tutorId)

    fun uploadAttachment(accessToken: String?, body: JsonObject): Single<AttachmentUploadModel> = apiService.uploadAttachment(accessToken, body)

    /**
     * Reads the key setTutorId writes; -1 when none is stored.
     */
    fun getTutorId(): Int = prefs.getInt("PREF_KEY_TUTOR_ID", -1)
    /**
     * 0 when never set. This is the SMS setting key, apart from the send-SMS key that
     * getSmsPreference reads.
     */
    fun getSendSmsSetting(): Int = prefs.getInt("PREF_KEY_SMS_SETTING", 0)
    fun getClassOptions(accessToken: String?, batchId: Int): Single<ClassOptions> =
        apiService.getClassOptions(accessToken, batchId)
    fun createBatchClass(accessToken: String?, batchId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.createBatchClass(accessToken, batchId, body)
    fun updateBatchClass(accessToken: String?, batchId: Int, id: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.updateBatchClass(accessToken, batchId, id, body)
    /**
     * isOneTimeClass is an Int flag passed through unchanged, with the date string as given.
     */
    fun getAttendance(accessToken: String?, batchId: Int, date: String?, classId: Int, isOneTimeClass: Int):
        Single<AttendanceItemModel> =
        apiService.getAttendance(accessToken, batchId, date, classId, isOneTimeClass)
    fun markAttendance(accessToken: String?, batchId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.markAttendance(accessToken, batchId, body)
    fun updateAttendance(accessToken: String?, batchId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.updateAttendance(accessToken, batchId, body)
    fun updateAttendanceTopic(accessToken: String?, batchId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.updateAttendanceTopic(accessToken, batchId, body)

    /**
     * The survey calls read the stored token at call time. A null id is passed through to
     * ApiService.
     */
    fun getSurvey(id: String?): Single<SurveyResponseData.Response> = apiService.getSurvey(getAccessToken(), id)
    /** The survey the student still has to answer (its deeplink), or one without a deeplink. */
    fun getActiveSurvey(): Single<ActiveSurveyData> = apiService.getActiveSurvey(getAccessToken())
        .map { Gson().fromJson(it.get("data"), ActiveSurveyData::class.java) ?: ActiveSurveyData() }
    /**
     * surveyId is required here, while questionId may be null.
     */
    fun selectSurveyOption(surveyId: String, questionId: String?, body: JsonObject): Single<SurveyResponseData.QuestionResponse> =
        apiService.selectSurveyOption(getAccessToken(), surveyId, questionId, body)
    fun submitSurvey(id: String?, body: JsonObject): Single<SurveyResponseData.SubmitResponse> = apiService.submitSurvey(getAccessToken(), id, body)
    fun getTestInstructions(examId: String, testId: String): Single<TestInstructionsResponse> =
        apiService.getTestInstructions(getAccessToken(), examId, testId)

    /**
     * Built from the stored fields at call time, so it reflects the latest setters. With nothing
     * stored, id and type are -1 and the texts are null.
     */
    fun getCurrentUser(): UserBaseModel = UserBaseModel().apply {
        id = getUserId()
        name = getUserName()
        mobile = getUserMobile()
        email = getUserEmail()
        type = getUserType()
    }
    /**
     * Sends the message and answers the feedback model; submitCustomerFeedback then posts the
     * answers under the given id.
     */
    fun getCustomerFeedback(message: String?): Single<CustomerFeedbackResponseModel> =
        apiService.getCustomerFeedback(getAccessToken(), message)
    fun submitCustomerFeedback(id: String?, body: JsonObject): Single<BaseResponseModel> =
        apiService.submitCustomerFeedback(getAccessToken(), id, body)
    fun getChatCategories(): Single<CategoryResponseModel> = apiService.getChatCategories(getAccessToken())
    fun saveChatCategories(body: JsonObject): Single<CategoryResponseModel> = apiService.saveChatCategories(getAccessToken(), body)
    fun getStoreCategories(parentId: Int): Single<GetCategoryResponseModel> = apiService.getStoreCategories(getAccessToken(), parentId)
    /**
     * Wraps the name into {"name": name} as the request body.
     */
    fun addTag(name: String): Single<TagResponseModel> =
        apiService.addTag(getAccessToken(), JsonObject().apply { addProperty("name", name) })

    /**
     * 0 when never set; setBatchFullPermission writes it.
     */
    fun getBatchFullPermission(): Int = prefs.getInt("PREF_KEY_BATCH_FULL_PERMISSION", 0)
    fun getProfileTabs(userId: Int): Single<TabsResponseModel> =
        apiService.getProfileTabs(getAccessToken(), userId)
    /**
     * The body is {"imageUrl": url}. The stored profile image is not changed by this call.
     */
    fun updateProfilePicture(userId: Int, url: String): Single<BaseResponseModel> =
        apiService.updateProfilePicture(getAccessToken(), userId, JsonObject().apply { addProperty("imageUrl", url) })
    /**
     * isActive goes into the body as a number, e.g. 0 or 1.
     */
    fun updateActiveStatus(studentId: Int, isActive: Int): Single<BaseResponseModel> =
        apiService.updateActiveStatus(getAccessToken(), studentId, JsonObject().apply { addProperty("isActive", isActive) })
    fun removeUser(userId: Int): Single<BaseResponseModel> = apiService.removeUser(getAccessToken(), userId)

    /**
     * The caretaker tutors call takes the caller's token; the rest of this block reads the stored
     * one.
     */
    fun getCaretakerTutors(accessToken: String?): Single<GetTutorsModel> = apiService.getCaretakerTutors(accessToken)
    fun getBatchList(page: Int?): Single<BatchListModel> = apiService.getBatchList(getAccessToken(), page)
    fun getFeeTransactions(type: String, startDate: String?, endDate: String?, batchIds: String?, search: String?, page: Int,
                           tutorId: Int?): Single<FeeTransactionsModel> =
        apiService.getFeeTransactions(getAccessToken(), type, startDate, endDate, batchIds, search, page, tutorId)
    fun getUpcomingSummary(type: String, startDate: String?, endDate: String?, batchIds: String?, search: String?,
                           tutorId: Int?): Single<UpcomingSummaryModel> =
        apiService.getUpcomingSummary(getAccessToken(), type, startDate, endDate, batchIds, search, tutorId)
    /**
     * Fixes the type to "paid", while the upcoming summary takes its type from the caller.
     */
    fun getPaidSummary(startDate: String?, endDate: String?, batchIds: String?, search: String?,
                       tutorId: Int?): Single<PaidSummaryModel> =
        apiService.getPaidSummary(getAccessToken(), "paid", startDate, endDate, batchIds, search, tutorId)
    fun sendFeeReminder(body: JsonObject, tutorId: Int?): Single<BaseResponseModel> = apiService.sendFeeReminder(getAccessToken(), body, tutorId)
    fun recordFeePayment(id: Int, body: JsonObject, tutorId: Int?): Single<BaseResponseModel> =
        apiService.recordFeePayment(getAccessToken(), id, body, tutorId)
    fun payFees(body: JsonObject): Single<BaseResponseModel> = apiService.payFees(getAccessToken(), body)
    fun getFeeStudentList(): Single<StudentListModel> = apiService.getFeeStudentList(getAccessToken())
    fun getPaymentStudents(tutorId: Int?): Single<PaymentStudentsModel> =
        apiService.getPaymentStudents(getAccessToken(), tutorId)
    /** Creates the structure when it has no id yet (0), else replaces it; the answer lists the stored structure. */
    fun saveFeeStructure(id: Int, body: JsonObject, tutorId: Int?): Single<FeeStructureModel> =
        if (id == 0) apiService.createFeeStructure(getAccessToken(), body, tutorId) else apiService.updateFeeStructure(getAccessToken(), id, body, tutorId)
    fun getCreditsHistory(page: Int): Single<CreditsHistoryModel> =
        apiService.getCreditsHistory(getAccessToken(), page)
    fun redeemCoins(body: JsonObject): Single<BaseResponseModel> = apiService.redeemCoins(getAccessToken(), body)
    fun getSmsDetails(): Single<SmsDetailsModel> = apiService.getSmsDetails(getAccessToken())
    fun rechargeSms(body: JsonObject): Single<BaseResponseModel> = apiService.rechargeSms(getAccessToken(), body)
    fun getLiveStreamDetails(): Single<LiveStreamResponseModel> = apiService.getLiveStreamDetails(getAccessToken())
    fun rechargeLiveStream(body: JsonObject): Single<BaseResponseModel> = apiService.rechargeLiveStream(getAccessToken(), body)

    /**
     * mine is an Int flag and types a string built by the caller; both are passed unchanged with
     * the page.
     */
    fun getTimetable(date: String?, query: String?, types: String, mine: Int, page: Int): Single<TimetableResponseModel> =
        apiService.getTimetable(getAccessToken(), date, query, types, mine, page)
    fun createTimetableEvent(body: JsonObject): Single<BaseResponseModel> = apiService.createTimetableEvent(getAccessToken(), body)
    fun updateTimetableEvent(id: Int, body: JsonObject): Single<BaseResponseModel> = apiService.updateTimetableEvent(getAccessToken(), id, body)
    fun deleteTimetableEvent(id: Int): Single<BaseResponseModel> = apiService.deleteTimetableEvent(getAccessToken(), id)

    fun getRecommendFilters(): Single<GenericFiltersModel> = apiService.getRecommendFilters(getAccessToken())
    /**
     * Search may be null; the filters map and the paging values go through unchanged.
     */
    fun getRecommendUsers(courseId: Int, page: Int, limit: Int, search: String?, filters: Map<String, String>): Single<RecommendUserResponseModel> =
        apiService.getRecommendUsers(getAccessToken(), courseId, page, limit, search, filters)
    fun recommendCourse(courseId: Int, body: JsonObject): Single<BaseResponseModel> = apiService.recommendCourse(getAccessToken(), courseId, body)
    fun deleteOnlineBatch(batchCode: String): Single<BaseResponseModel> = apiService.deleteOnlineBatch(getAccessToken(), batchCode)
    fun getStoreCourses(page: Int, limit: Int, search: String?, params: Map<String, String>): Single<CourseListModel> =
        apiService.getStoreCourses(getAccessToken(), page, limit, search, params)
    fun getStoreFilters(tabCategoryId: Int): Single<GenericFiltersModel> = apiService.getStoreFilters(getAccessToken(), tabCategoryId)
    fun getStoreSubCategories(categoryIds: String): Single<StoreSubCategoriesModel> =
        apiService.getStoreSubCategories(getAccessToken(), categoryIds)
    /** Store flags of the organisation: the newer course listing, the store's filter and who may filter. */
    fun getNewListingFlag(): Int = prefs.getInt("PREF_KEY_NEW_LISTING_FLAG", 0)
    /**
     * Both flags read 0 when the organisation's value was never stored.
     */
    fun getStoreFilterFlag(): Int = prefs.getInt("PREF_KEY_STORE_FILTER_FLAG", 0)
    fun getFilterAccessFlag(): Int = prefs.getInt("PREF_KEY_FILTER_ACCESS_FLAG", 0)
    fun getStoreCourseDetails(courseId: Int): Single<CourseDetailModel.Response> = apiService.getStoreCourseDetails(getAccessToken(), courseId)
    fun purchaseStoreCourse(courseId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.purchaseStoreCourse(getAccessToken(), courseId, body)

    /**
     * Both identifiers are passed, and either may be null.
     */
    fun getBatchDetails(batchCode: String?, batchId: String?): Single<BatchList> =
        apiService.getBatchDetails(getAccessToken(), batchCode, batchId)
    fun getBatchTabs(batchCode: String?): Single<BatchTabsOrderSettings> = apiService.getBatchTabs(getAccessToken(), batchCode)
    /**
     * ApiService takes batchCode before resourceId, the reverse of this method's order.
     */
    fun getResourceStatus(resourceId: String, batchCode: String?): Single<ResourceStatusResponseModel> =
        apiService.getResourceStatus(getAccessToken(), batchCode, resourceId)
    fun getBatchNotices(batchCode: String?): Single<ArrayList<NoticeHistoryItem>> = apiService.getBatchNotices(getAccessToken(), batchCode)
    fun createNotice(batchCode: String?, body: JsonObject): Single<NoticeHistoryItem> =
        apiService.createNotice(getAccessToken(), batchCode, body)
    fun editNotice(id: Int, body: JsonObject): Single<NoticeHistoryItem> = apiService.editNotice(getAccessToken(), id, body)
    fun deleteNotice(id: Int): Single<BaseResponseModel> = apiService.deleteNotice(getAccessToken(), id)
    fun updateBatch(batchCode: String?, body: JsonObject): Single<BatchList> = apiService.updateBatch(getAccessToken(), batchCode, body)
    fun createBatch(body: JsonObject): Single<BatchList> = apiService.createBatch(getAccessToken(), body)
    /**
     * Answers the page of sign-ups as a plain ArrayList.
     */
    fun getSignUps(page: Int): Single<ArrayList<SignUpsStudentModel>> =
        apiService.getSignUps(getAccessToken(), page)
    fun addSubject(body: JsonObject): Single<NameId> = apiService.addSubject(getAccessToken(), body)
    fun getBatchResources(batchCode: String?): Single<ArrayList<ResourceItem>> = apiService.getBatchResources(getAccessToken(), batchCode)
    fun getFreeVideos(): Single<ArrayList<ResourceItem>> = apiService.getFreeVideos(getAccessToken())
    fun updateResource(id: Int, body: JsonObject): Single<ArrayList<ResourceItem>> = apiService.updateResource(getAccessToken(), id, body)
    fun getYoutubeDetails(id: String): Single<YoutubeItem> = apiService.getYoutubeDetails(getAccessToken(), id)
    fun addBatchVideo(batchCode: String?, body: JsonObject): Single<AppSharingData> = apiService.addBatchVideo(getAccessToken(), batchCode, body)
    /**
     * A response whose list is null becomes an empty list, so subscribers never see null here.
     */
    fun getTags(): Single<ArrayList<NameId>> = getTagList().map { it.list ?: arrayListOf() }

    /**
     * The return types in this block follow ApiService, as none is declared here; each call takes
     * the caller's token.
     */
    fun getStudentDashboard(accessToken: String?) = apiService.getStudentDashboard(accessToken)
    fun getStudentBatchTests(accessToken: String?, batchCode: String?) = apiService.getStudentBatchTests(accessToken, batchCode)
    fun getStudentAttendance(accessToken: String?, batchId: Int, month: Int, year: Int, studentId: Int?, page: Int) =
        apiService.getStudentAttendance(accessToken, batchId, month, year, studentId, page)
    fun postClassFeedback(accessToken: String?, batchId: Int, id: Int, body: JsonObject) = apiService.postClassFeedback(accessToken, batchId, id, body)
    /**
     * sortAsc is a Boolean and onlineTestType an Int, both passed unchanged.
     */
    fun getTestStats(accessToken: String?, batchTestId: Int, page: Int, sortBy: String?, sortAsc: Boolean, onlineTestType: Int) =
        apiService.getTestStats(accessToken, batchTestId, page, sortBy, sortAsc, onlineTestType)
    fun uploadTestMarks(accessToken: String?, batchTestId: Int, body: JsonObject) = apiService.uploadTestMarks(accessToken, batchTestId, body)
    fun updateTestSections(accessToken: String?, batchTestId: Int, body: JsonObject) = apiService.updateTestSections(accessToken, batchTestId, body)
    fun deleteTest(accessToken: String?, batchTestId: Int, batchCode: String?, onlineTestType: Int) =
        apiService.deleteTest(accessToken, batchTestId, batchCode, onlineTestType)
    fun updateTest(accessToken: String?, batchTestId: Int, body: JsonObject) = apiService.updateTest(accessToken, batchTestId, body)
    fun updatePracticeTest(accessToken: String?, batchTestId: Int, body: JsonObject) = apiService.updatePracticeTest(accessToken, batchTestId, body)

    /**
     * Sent without an access token; the device id and timezone may be null.
     */
    fun getOrgSettings(orgId: Int, deviceId: String?, timezone: String?): Single<OrgSettingsResponse> =
        apiService.getOrgSettings(orgId, deviceId, timezone)
    /** Keeps the organisation's login settings (read back by getOrgDetails()) and the values taken from them. */
    fun saveOrgSettings(response: OrgSettingsResponse?) = put("PREF_KEY_ORG_SETTINGS", response?.let { Gson().toJson(it) })
    /** The organisation's login settings as the start screen stored them, or null before that; the other names read these. */
    fun getOrgDetails(): OrgSettingsResponse? =
        prefs.getString("PREF_KEY_ORG_SETTINGS", null)?.let { Gson().fromJson(it, OrgSettingsResponse::class.java) }
    /**
     * The second and third names for the stored settings. They, and orgSettingsResponse, parse the
     * JSON again on each call, so each returns a new object.
     */
    fun getOrgSettings(): OrgSettingsResponse? = getOrgDetails()
    fun getOrgSettingsResponse(): OrgSettingsResponse? = getOrgDetails()
    /**
     * Sign-in sends no token and answers raw JSON.
     */
    fun login(body: JsonObject): Single<JsonObject> = apiService.login(body)
    fun getUserDetails(): Single<JsonObject> = apiService.getUserDetails(getAccessToken())
    fun getBottomTabs(): Single<BottomTabsResponse> = apiService.getBottomTabs(getAccessToken())
    fun fetchCards(): Single<FetchCardsResponseModel> = apiService.fetchCards(getAccessToken())
    /**
     * A null response removes the stored cards, and getCardsResponse then returns null.
     */
    fun saveCardsResponse(response: FetchCardsResponseModel?) = put("PREF_KEY_CARDS", response?.let { Gson().toJson(it) })
    fun getCardsResponse(): FetchCardsResponseModel? =
        prefs.getString("PREF_KEY_CARDS", null)?.let { Gson().fromJson(it, FetchCardsResponseModel::class.java) }
    fun saveHomeQuery(query: String?) = put("PREF_KEY_HOME_QUERY", query)
    fun getHomeQuery(): String? = prefs.getString("PREF_KEY_HOME_QUERY", null)
    /**
     * The stored app version; null until saveVersion runs.
     */
    fun getStoredVersion(): String? = prefs.getString("PREF_KEY_APP_VERSION", null)
    fun saveVersion(version: String?) = put("PREF_KEY_APP_VERSION", version)
    /**
     * The user's own choice wins. Without one, the organisation's default from setDefaultLanguage
     * is used: with no choice and a default of "en", this gives "en".
     */
    fun getLanguage(): String? = prefs.getString("PREF_KEY_LANGUAGE", null) ?: prefs.getString("PREF_KEY_DEFAULT_LANGUAGE", null)
    fun setLanguage(language: String?) = put("PREF_KEY_LANGUAGE", language)
    fun getCountryCode(): String? = prefs.getString("PREF_KEY_COUNTRY_CODE", null)
    fun setLastLoginMobile(mobile: String?) = put("PREF_KEY_LAST_LOGIN_MOBILE", mobile)
    fun setLastLoginEmail(email: String?) = put("PREF_KEY_LAST_LOGIN_EMAIL", email)
    fun setLoginPhone(phone: String?) = put("PREF_KEY_LOGIN_PHONE", phone)
    fun getLoginPhone(): String? = prefs.getString("PREF_KEY_LOGIN_PHONE", null)
    fun setLoginCredential(credential: String?) = put("PREF_KEY_LOGIN_CREDENTIAL", credential)
    fun getLoginCredential(): String? = prefs.getString("PREF_KEY_LOGIN_CREDENTIAL", null)
    /**
     * Returns the refresh token, not the access token.
     */
    fun getSessionKey(): String? = getRefreshToken()
    fun getUserIdValue(): Int = getUserId()
    /**
     * Comes from the running environment config, not from this preferences file.
     */
    fun getOrgIdValue(): String = ConfigProvider.orgId
    /**
     * True when the stored role code equals the guest role's value. With no role stored, -1 is
     * compared.
     */
    fun isGuestLoggedIn(): Boolean = getUserType() == AppConstants.UserRole.GUEST.value
    fun isSignUpClickedFromGuest(): Boolean = prefs.getBoolean("PREF_KEY_SIGN_UP_CLICKED_FROM_GUEST", false)
    fun setSignUpClickedFromGuest(clicked: Boolean) = put("PREF_KEY_SIGN_UP_CLICKED_FROM_GUEST", clicked)
    fun setLoginState(state: Int) = put("PREF_KEY_LOGIN_STATE", state)
    fun getLatestApkVersion(): String? = prefs.getString("PREF_KEY_LATEST_APK_VERSION", null)
    /**
     * True only for a stored 1.
     */
    fun isForceUpdateApkEnabled(): Boolean = prefs.getInt("PREF_KEY_IS_FORCE_UPDATE_APK_ENABLED", 0) == 1
    /**
     * A Kotlin property next to a get function of the same name would clash on the JVM, so these
     * getters take other JVM names.
     */
    @get:JvmName("orgSettingsResponseValue")
    val orgSettingsResponse: OrgSettingsResponse? get() = getOrgDetails()
    @get:JvmName("languageValue")
    val language: String? get() = getLanguage()
    @get:JvmName("countryCodeValue")
    val countryCode: String? get() = getCountryCode()
    @get:JvmName("storedVersionValue")
    val storedVersion: String? get() = getStoredVersion()
    fun getPushToken(): String? = prefs.getString("PREF_KEY_PUSH_TOKEN", null)
    fun isPermissionAccepted(): Boolean = prefs.getBoolean("PREF_KEY_PERMISSION_ACCEPTED", false)
    fun setPermissionAccepted(accepted: Boolean) = put("PREF_KEY_PERMISSION_ACCEPTED", accepted)
    /** Whether the organisation asks the user to accept its declaration (the home shows it). */
    fun isPermissionRequired(): Boolean = prefs.getBoolean("PREF_KEY_PERMISSION_REQUIRED", false)
    fun setPermissionRequired(required: Boolean) = put("PREF_KEY_PERMISSION_REQUIRED", required)
    fun getApkUrl(): String? = prefs.getString("PREF_KEY_APK_URL", null)
    /**
     * Reminders stay on unless they are turned off.
     */
    fun isUpdateReminderEnabled(): Boolean = prefs.getBoolean("PREF_KEY_UPDATE_REMINDER_ENABLED", true)
    fun setUpdateReminderEnabled(enabled: Boolean) = put("PREF_KEY_UPDATE_REMINDER_ENABLED", enabled)
    fun getUpdateDismissedAt(): Long = prefs.getLong("PREF_KEY_UPDATE_DISMISSED_AT", 0L)
    /**
     * Also stores the latest APK version known at that moment as the dismissed one: a latest
     * version of "5.2" makes getDismissedApkVersion return "5.2". A null latest version removes
     * it.
     */
    fun setUpdateDismissedAt(time: Long) {
        put("PREF_KEY_UPDATE_DISMISSED_AT", time)
        put("PREF_KEY_DISMISSED_APK_VERSION", getLatestApkVersion())
    }
    fun getDismissedApkVersion(): String? = prefs.getString("PREF_KEY_DISMISSED_APK_VERSION", null)
    /**
     * The version and URL are stored together. Either may be null, which removes that key.
     */
    fun setDownloadedApk(version: String?, url: String?) {
        put("PREF_KEY_DOWNLOADED_APK_VERSION", version)
        put("PREF_KEY_DOWNLOADED_APK_URL", url)
    }
    /**
     * Looks only at the URL, so a stored version without a URL counts as no download.
     */
    fun hasDownloadedApk(): Boolean = getDownloadedApkUrl() != null
    fun getDownloadedApkVersion(): String? = prefs.getString("PREF_KEY_DOWNLOADED_APK_VERSION", null)
    fun getDownloadedApkUrl(): String? = prefs.getString("PREF_KEY_DOWNLOADED_APK_URL", null)
    /**
     * Reads the renewal-pending key that setRenewalPending writes; 0 when none is stored.
     */
    fun getIsRenewed(): Int = prefs.getInt("PREF_KEY_IS_RENEWAL_PENDING", 0)

    /** The organisation's and role's settings a sign-in answers with, kept for the screens that read them. */
    fun saveSignInSettings(data: JsonObject) {
        // Missing and JSON-null fields both give null, which put turns into a removal, so the
        // getter's default comes back: no maxUploadSize leaves getMaxUploadSize at 0.
        fun text(name: String) = data.get(name)?.takeIf { !it.isJsonNull }?.asString
        // Gson's asInt throws on a field that isn't a number, and the exception leaves this
        // method.
        fun number(name: String) = data.get(name)?.takeIf { !it.isJsonNull }?.asInt
        // Each field goes through put, so the stored types match the getters: Strings for orgType,
        // helpDeeplink and guestToken, Ints for the numbers, and a Boolean for tracking.
        put("PREF_KEY_ORG_TYPE", text("orgType"))
        put("PREF_KEY_MAX_UPLOAD_SIZE", number("maxUploadSize"))
        put("PREF_KEY_HELP_DEEPLINK", text("helpDeeplink"))
        // No trackingEnabled removes the key, so isTrackingEnabled falls back to true.
        put("PREF_KEY_TRACKING_ENABLED", data.get("trackingEnabled")?.takeIf { !it.isJsonNull }?.asBoolean)
        put("PREF_KEY_ADD_TO_BATCH_PERMISSION", number("addToBatchPermission"))
        put("PREF_KEY_ADD_TO_ENQUIRY_PERMISSION", number("addToEnquiryPermission"))
        // The restriction and batch-button flags are Ints. getRestrictionFlag and getBatchFabFlag
        // read them with 0 as the default.
        put("PREF_KEY_RESTRICTION_FLAG", number("restrictionFlag"))
        put("PREF_KEY_BATCH_FAB_FLAG", number("batchFabFlag"))
        // A missing guestToken removes any guest token kept from before.
        put("PREF_KEY_GUEST_TOKEN", text("guestToken"))
        // Set last, after all the settings are written.
        setLoginState(AppConstants.LoginMode.MODE_LOGGED_IN.type)
    }

    // settings screen
    fun getUserSettings(): Single<JsonObject> = apiService.getUserSettings(getAccessToken())
    fun updateUserSettings(body: JsonObject): Single<JsonObject> = apiService.updateUserSettings(getAccessToken(), body)
    /**
     * Notifications default to on (1).
     */
    fun getNotificationsSetting(): Int = prefs.getInt("PREF_KEY_NOTIFICATIONS_SETTING", 1)
    /**
     * Without a stored value this reads TriState.NO's value.
     */
    fun getCustomGradingState(): Int = prefs.getInt("PREF_KEY_CUSTOM_GRADING_STATE", AppConstants.TriState.NO.value)
    /**
     * Two separate picture-in-picture flags with different defaults: this one is true, and
     * isPipModeEnabled is false.
     */
    fun isPictureInPictureEnabled(): Boolean = prefs.getBoolean("PREF_KEY_PICTURE_IN_PICTURE", true)
    fun setPictureInPictureEnabled(enabled: Boolean) = put("PREF_KEY_PICTURE_IN_PICTURE", enabled)
    fun isPipModeEnabled(): Boolean = prefs.getBoolean("PREF_KEY_PIP_MODE", false)
    fun setPipModeEnabled(enabled: Boolean) = put("PREF_KEY_PIP_MODE", enabled)
    fun isNotificationSoundEnabled(): Boolean = prefs.getBoolean("PREF_KEY_NOTIFICATION_SOUND", true)
    fun setNotificationSoundEnabled(enabled: Boolean) = put("PREF_KEY_NOTIFICATION_SOUND", enabled)
    fun isNotificationVibrationEnabled(): Boolean = prefs.getBoolean("PREF_KEY_NOTIFICATION_VIBRATION", true)
    fun setNotificationVibrationEnabled(enabled: Boolean) = put("PREF_KEY_NOTIFICATION_VIBRATION", enabled)
    fun isApkUpdateEnabled(): Boolean = prefs.getBoolean("PREF_KEY_APK_UPDATE_ENABLED", true)
    fun setApkUpdateEnabled(enabled: Boolean) = put("PREF_KEY_APK_UPDATE_ENABLED", enabled)
    /** What the update sheet is opened with: 1 when the organisation forces the update, else 0. */
    fun getLatestApkVersionCode(): Int = prefs.getInt("PREF_KEY_IS_FORCE_UPDATE_APK_ENABLED", 0)
    /**
     * The org user calls answer raw JSON.
     */
    fun getOrgUsers(): Single<JsonObject> = apiService.getOrgUsers(getAccessToken())
    fun deleteOrgUser(id: Int): Single<JsonObject> = apiService.deleteOrgUser(getAccessToken(), id)
    /**
     * Date formats; null until they are stored.
     */
    fun getPrimaryFormat(): String? = prefs.getString("PREF_KEY_PRIMARY_DATE_FORMAT", null)
    fun getSecondaryFormat(): String? = prefs.getString("PREF_KEY_SECONDARY_DATE_FORMAT", null)
    /**
     * Lets a caller set the dismissed version directly, apart from setUpdateDismissedAt.
     */
    fun setDismissedApkVersion(version: String?) = put("PREF_KEY_DISMISSED_APK_VERSION", version)

    /**
     * Parses the stored details JSON on each call. With no stored JSON this gives null, which both
     * readers pass on.
     */
    private fun liveOrgDetails() = getOrganizationDetailsJson()?.let {
        Gson().fromJson(it, OrganizationDetails::class.java)
    }
    /** 1 when a multi-course live class can be assigned to another tutor of the organisation. */
    fun getIsAssigneeEnabled(): Int? = liveOrgDetails()?.canAssignLiveClass
    /** 1 when new live classes are recorded unless the tutor turns it off. */
    fun getRecordingDefault(): Int = prefs.getInt("PREF_KEY_LIVE_RECORDING_DEFAULT", 1)
    fun setRecordingDefault(value: Int) = put("PREF_KEY_LIVE_RECORDING_DEFAULT", value)
    /**
     * Aliases for getUserType and getProfileImage.
     */
    fun getUserRole(): Int = getUserType()
    fun getProfileImageUrl(): String? = getProfileImage()
    /**
     * The V3 live calls take an entity type string and an optional session id; the older ones take
     * numeric ids.
     */
    fun getLiveData(entityId: Int, type: Int) = apiService.getLiveData(getAccessToken(), entityId, type)
    fun getLiveDataV3(entityType: String, sessionId: Int?, entityId: Int) = apiService.getLiveDataV3(getAccessToken(), entityType, sessionId, entityId)
    fun createLiveSession(body: JsonObject) = apiService.createLiveSession(getAccessToken(), body)
    fun createLiveSessionV3(body: JsonObject) = apiService.createLiveSessionV3(getAccessToken(), body)
    fun getLiveSession(id: Int) = apiService.getLiveSession(getAccessToken(), id)
    fun getLiveSessionV3(id: Int?, entityType: String, entityId: Int) = apiService.getLiveSessionV3(getAccessToken(), id, entityType, entityId)
    fun deleteLiveSession(id: Int?) = apiService.deleteLiveSession(getAccessToken(), id)
    /**
     * Course ids go as one comma-joined string: [3, 7] becomes "3,7".
     */
    fun getLiveAssignees(courseIds: List<Int>, page: Int, limit: Int) =
        apiService.getLiveAssignees(getAccessToken(), courseIds.joinToString(","), page, limit)
    fun getLiveCourses(courseIds: List<Int>, search: String?, page: Int, listType: Int) =
        apiService.getLiveCourses(getAccessToken(), courseIds.joinToString(","), search, page, listType)
    fun getRecordingFolders(courseIds: List<Int>, parentId: Int?) =
        apiService.getRecordingFolders(getAccessToken(), courseIds.joinToString(","), parentId)
    fun joinLiveSession(id: Int) = apiService.joinLiveSession(getAccessToken(), id)
    fun joinLiveSessionV3(id: Int?, paramList: JsonObject) = apiService.joinLiveSessionV3(getAccessToken(), id, paramList)
    /**
     * The body is {"event": event}.
     */
    fun sendLiveEvent(id: Int, event: String) =
        apiService.sendLiveEvent(getAccessToken(), id, JsonObject().apply { addProperty("event", event) })
    fun getLiveSessions(entityId: Int, type: Int) = apiService.getLiveSessions(getAccessToken(), entityId, type)
    /** Where a trial-class link leads, or the server's refusal. */
    fun getTrialClassDeeplink(data: TrialLiveClassData) =
        apiService.getTrialClassDeeplink(getAccessToken(), data.sessionId, data.courseId)
            .map { Gson().fromJson(it.get("data"), TrialClassDeeplinkDataModel::class.java) }

    /**
     * The chat tutor selection is kept as four strings. getConversations sends the stored tutor
     * id, which is null when none was chosen.
     */
    fun getSelectedTutorId(): String? = prefs.getString("PREF_KEY_CHAT_TUTOR_ID", null)
    fun setSelectedTutorId(id: String?) = put("PREF_KEY_CHAT_TUTOR_ID", id)
    fun getSelectedTutorItemId(): String? = prefs.getString("PREF_KEY_CHAT_TUTOR_ITEM_ID", null)
    fun setSelectedTutorItemId(id: String?) = put("PREF_KEY_CHAT_TUTOR_ITEM_ID", id)
    fun getSelectedTutorName(): String? = prefs.getString("PREF_KEY_CHAT_TUTOR_NAME", null)
    fun setSelectedTutorName(name: String?) = put("PREF_KEY_CHAT_TUTOR_NAME", name)
    fun getSelectedTutorImage(): String? = prefs.getString("PREF_KEY_CHAT_TUTOR_IMAGE", null)
    fun setSelectedTutorImage(url: String?) = put("PREF_KEY_CHAT_TUTOR_IMAGE", url)
    /**
     * The tutor id is read at call time, so a changed selection affects only later calls.
     */
    fun getConversations(section: String, type: Int, query: String?, page: Int): Single<ConversationModelV2> =
        apiService.getConversations(getAccessToken(), section, type, query, getSelectedTutorId(), page)
    fun getConversation(id: String?): Single<ConversationModelV2> = apiService.getConversation(getAccessToken(), id)
    fun getChatTutors(): Single<TutorListItemModel.Response> = apiService.getChatTutors(getAccessToken())
    /**
     * Takes the caller's token; after is passed as a Long.
     */
    fun getChatEvents(token: String?, after: Long): Single<JsonObject> = apiService.getChatEvents(token, after)
    fun sendMessageStatus(conversationId: String, messageId: String, status: String): Single<BaseResponseModel> =
        apiService.sendMessageStatus(getAccessToken(), conversationId, messageId, JsonObject().apply { addProperty("status", status) })

    /**
     * The body is {"userId": userId}; the answer is a message list.
     */
    fun openDirectChat(userId: Int): Single<MessageV2.ListResponse> =
        apiService.openDirectChat(getAccessToken(), JsonObject().apply { addProperty("userId", userId) })
    /**
     * A null conversation id is passed through to ApiService.
     */
    fun getMessages(conversationId: String?): Single<MessageV2.ListResponse> =
        apiService.getMessages(getAccessToken(), conversationId)
    /**
     * The text is sent under "message".
     */
    fun sendMessage(conversationId: String?, text: String): Single<MessageV2.ListResponse> =
        apiService.sendMessage(getAccessToken(), conversationId, JsonObject().apply { addProperty("message", text) })

    /**
     * Every filter is passed unchanged; tags, search and sortBy may be null.
     */
    fun getStudyMaterial(type: Int, batchId: Int, folderId: Int, tags: String?, search: String?, sortBy: String?, page: Int, limit: Int) =
        apiService.getStudyMaterial(getAccessToken(), type, batchId, folderId, tags, search, sortBy, page, limit)
    fun createStudyMaterialFolder(body: JsonObject): Single<JsonObject> = apiService.createStudyMaterialFolder(getAccessToken(), body)
    fun updateStudyMaterialFolder(id: Int, body: JsonObject): Single<JsonObject> = apiService.updateStudyMaterialFolder(getAccessToken(), id, body)
    fun deleteStudyMaterialFolder(id: Int): Single<JsonObject> = apiService.deleteStudyMaterialFolder(getAccessToken(), id)
    fun addStudyMaterialAttachments(body: JsonObject): Single<JsonObject> = apiService.addStudyMaterialAttachments(getAccessToken(), body)
    fun renameStudyMaterialAttachment(id: Int, body: JsonObject): Single<JsonObject> =
        apiService.renameStudyMaterialAttachment(getAccessToken(), id, body)
    fun deleteStudyMaterialAttachment(id: Int): Single<JsonObject> = apiService.deleteStudyMaterialAttachment(getAccessToken(), id)
    fun saveStudyMaterialLink(batchId: Int, body: JsonObject): Single<JsonObject> = apiService.saveStudyMaterialLink(getAccessToken(), batchId, body)
    /**
     * getTags maps this answer; its type follows ApiService.
     */
    fun getTagList() = apiService.getTags(getAccessToken())
    fun getVideoStatus(id: String?, orgId: Int) = apiService.getVideoStatus(getAccessToken(), id, orgId)
    /**
     * Batch video upload defaults to on (1).
     */
    fun getBatchVideoUploadEnabled(): Int = prefs.getInt("PREF_KEY_BATCH_VIDEO_UPLOAD", 1)

    /** The signed-in user as deeplink attribution knows them: organisation code and user id. */
    fun getUserKey(): String = "${getOrgCode()}:${getUserId()}"

    /**
     * type is a string and page a number, both passed through.
     */
    fun getNotifications(type: String, page: Int) = apiService.getNotifications(getAccessToken(), type, page)
    fun createNotification(body: JsonObject): Single<JsonObject> = apiService.createNotification(getAccessToken(), body)
    fun updateNotification(id: String?, body: JsonObject): Single<JsonObject> = apiService.updateNotification(getAccessToken(), id, body)
    fun deleteNotification(id: String): Single<BaseResponseModel> = apiService.deleteNotification(getAccessToken(), id)
    fun markNotificationRead(id: String?): Single<BaseResponseModel> = apiService.markNotificationRead(getAccessToken(), id)
    fun getUnreadNotificationCount(): Single<JsonObject> = apiService.getUnreadNotificationCount(getAccessToken())
    /**
     * The SMS count is computed from the body the caller built.
     */
    fun getSmsCount(body: JsonObject) = apiService.getSmsCount(getAccessToken(), body)
    /** The support chat a user without a permission is pointed to. */
    fun getHelpChatId(): String? = prefs.getString("PREF_KEY_HELP_CHAT_ID", null)

    fun getBatchesListing(query: String, sortBy: String, type: Int, page: Int) =
        apiService.getBatchesListing(getAccessToken(), query, sortBy, type, page)
    fun getWalletBalance() = apiService.getWalletBalance(getAccessToken())
    fun createWalletOrder(body: JsonObject) = apiService.createWalletOrder(getAccessToken(), body)
    fun getWalletOrder(orderId: String?) = apiService.getWalletOrder(getAccessToken(), orderId)
    fun payFromWallet(body: JsonObject) = apiService.payFromWallet(getAccessToken(), body)
    /**
     * type may be null.
     */
    fun getWalletTransactions(type: String?, page: Int, limit: Int) = apiService.getWalletTransactions(getAccessToken(), type, page, limit)
    fun getCreditsHeader() = apiService.getCreditsHeader(getAccessToken())
    fun getEmailDetails() = apiService.getEmailDetails(getAccessToken())
    fun rechargeEmail(body: JsonObject) = apiService.rechargeEmail(getAccessToken(), body)

    fun getBatchTests(batchCode: String?, page: Int, query: String?) = apiService.getBatchTests(getAccessToken(), batchCode, page, query)
    fun getTestLink(batchTestId: Int) = apiService.getTestLink(getAccessToken(), batchTestId)
    fun getStudentTestStats(batchTestId: Int, batchCode: String?) = apiService.getStudentTestStats(getAccessToken(), batchTestId, batchCode)
    /**
     * 0 when never stored; setIsGenericShare writes it.
     */
    fun getIsGenericShare(): Int = prefs.getInt("PREF_KEY_IS_GENERIC_SHARE", 0)
    /** The signed-in user's hash that peer-challenge links carry; null while sign-in keeps none. */
    fun getUserHash(): String? = prefs.getString("PREF_KEY_USER_HASH", null)
    fun getCoupons(search: String?, page: Int, limit: Int) = apiService.getCoupons(getAccessToken(), search, page, limit)
    /** 1 offers the coupon-message share, anything else the store-link share (the organisation's setting). */
    fun getCouponShareSetting(): Int = prefs.getInt("PREF_KEY_COUPON_SHARE_SETTING", 0)
    fun setCouponShareSetting(value: Int) = put("PREF_KEY_COUPON_SHARE_SETTING", value)
    fun getCouponShareSettings() = apiService.getCouponShareSettings(getAccessToken())
    fun checkCouponCode(code: String) = apiService.checkCouponCode(getAccessToken(), code)
    fun getCoupon(code: String) = apiService.getCoupon(getAccessToken(), code)
    fun getCouponDetails(code: String?) = apiService.getCouponDetails(getAccessToken(), code)
    fun createCoupon(coupon: CouponCreateModel) = apiService.createCoupon(getAccessToken(), coupon)
    fun updateCoupon(code: String?, fields: Any) = apiService.updateCoupon(getAccessToken(), code, fields)
    /**
     * updateCouponStatus and changeCouponStatus both send {"active": active}, but to different
     * ApiService methods.
     */
    fun updateCouponStatus(code: String?, active: Boolean) =
        apiService.updateCouponStatus(getAccessToken(), code, JsonObject().apply { addProperty("active", active) })
    fun changeCouponStatus(code: String?, active: Boolean) =
        apiService.changeCouponStatus(getAccessToken(), code, JsonObject().apply { addProperty("active", active) })
    /**
     * deleteCoupon and removeCoupon likewise go to two different ApiService methods.
     */
    fun deleteCoupon(code: String?) = apiService.deleteCoupon(getAccessToken(), code)
    fun removeCoupon(code: String?) = apiService.removeCoupon(getAccessToken(), code)
    fun getCouponRows(code: String?, part: String) = apiService.getCouponRows(getAccessToken(), code, part)
    fun getCouponOptions(part: String, search: String?) = apiService.getCouponOptions(getAccessToken(), part, search)
    /**
     * Both values go in the body, courseIds as one string. Gson's addProperty stores a null value
     * as JSON null.
     */
    fun applyCoupon(couponCode: String?, courseIds: String?) = apiService.applyCoupon(getAccessToken(),
        JsonObject().apply { addProperty("couponCode", couponCode); addProperty("courseIds", courseIds) })
    fun removeAppliedCoupon(couponCode: String?) = apiService.removeAppliedCoupon(getAccessToken(), couponCode)
    fun getPaymentGateways() = apiService.getPaymentGateways(getAccessToken())
    /** The org's currency position: 1 puts the symbol after the amount. */
    val currencyFormat: Int get() = prefs.getInt("PREF_KEY_IS_POSTFIX", 0)
    /**
     * Same value as getCurrencySymbol, under a JVM name that avoids the clash.
     */
    @get:JvmName("currencySymbolValue")
    val currencySymbol: String? get() = getCurrencySymbol()

    /**
     * Public calls with no access token.
     */
    fun checkUser(body: JsonObject): Single<JsonObject> = apiService.checkUser(body)
    fun loginAsGuest(body: JsonObject): Single<JsonObject> = apiService.loginAsGuest(body)
    fun uploadPublicAttachment(body: JsonObject): Single<AttachmentUploadModel> = apiService.uploadPublicAttachment(body)
    /** The referral code a sign-up carries in (none is kept before one is set). */
    fun getReferralCode(): String? = prefs.getString("PREF_KEY_REFERRAL_CODE", null)
    fun getEnquiryFilters() = apiService.getEnquiryFilters(getAccessToken())

    fun updateParent(parentId: Int, body: JsonObject): Single<BaseResponseModel> = apiService.updateParent(getAccessToken(), parentId, body)
    fun setIsReviewer(value: Int) = put("PREF_KEY_IS_REVIEWER", value)
    /**
     * -1 when no reviewer flag is stored.
     */
    fun getIsReviewer(): Int = prefs.getInt("PREF_KEY_IS_REVIEWER", -1)
    /** Set for a tutor whose organisation restricts what a limited-access tutor may add. */
    fun getRestrictionFlag(): Int = prefs.getInt("PREF_KEY_RESTRICTION_FLAG", 0)
    /** Set when students may not join batches themselves (the batches page hides its add button). */
    fun getBatchFabFlag(): Int = prefs.getInt("PREF_KEY_BATCH_FAB_FLAG", 0)
    /** The organisation's app colour, from its stored details. */
    fun getOrgColor(): String? = liveOrgDetails()?.orgAppColor
    /** The roadblock categories already shown, with when they were shown. */
    fun getShownRoadblocks(): HashMap<Int, Long> = prefs.getString("PREF_KEY_SHOWN_ROADBLOCKS", null)
        ?.let { Gson().fromJson<HashMap<Int, Long>>(it, object : TypeToken<HashMap<Int, Long>>() {}.type) } ?: HashMap()
    /**
     * Reads, changes and rewrites the whole map, so a category shown again gets the newer time:
     * {4: t1} followed by addShownRoadblock(4) gives {4: now}. Gson writes the Int keys as JSON
     * strings, and the TypeToken in getShownRoadblocks turns them back into Ints.
     */
    fun addShownRoadblock(categoryId: Int) =
        put("PREF_KEY_SHOWN_ROADBLOCKS", Gson().toJson(getShownRoadblocks().apply { put(categoryId, System.currentTimeMillis()) }))
    /**
     * The coach mark count and date read 0 and null when unset; the date is stored as the caller's
     * string.
     */
    fun getCoachMarkShownCount(): Int = prefs.getInt("PREF_KEY_COACH_MARK_COUNT", 0)
    fun setCoachMarkShownCount(count: Int) = put("PREF_KEY_COACH_MARK_COUNT", count)
    fun getCoachMarkShownDate(): String? = prefs.getString("PREF_KEY_COACH_MARK_DATE", null)
    fun setCoachMarkShownDate(date: String) = put("PREF_KEY_COACH_MARK_DATE", date)
    fun joinBatch(batchCode: String?): Single<JsonObject> = apiService.joinBatch(getAccessToken(), batchCode)
    fun getStickyCard() = apiService.getStickyCard(getAccessToken())
    fun dismissStickyCard() = apiService.dismissStickyCard(getAccessToken())
    fun getRoadblocks() = apiService.getRoadblocks(getAccessToken())

    /**
     * The faculty and caretaker calls answer raw JSON.
     */
    fun addBatchFaculty(batchCode: String?, body: JsonObject): Single<JsonObject> = apiService.addBatchFaculty(getAccessToken(), batchCode, body)
    fun addCourseFaculty(courseId: Int, body: JsonObject): Single<JsonObject> = apiService.addCourseFaculty(getAccessToken(), courseId, body)
    fun addCaretakers(kind: String, body: JsonObject): Single<JsonObject> = apiService.addCaretakers(getAccessToken(), kind, body)
    fun getFreeTests(folderId: String?): Single<JsonObject> = apiService.getFreeTests(getAccessToken(), folderId)
    fun importFreeTest(body: JsonObject): Single<BaseResponseModel> = apiService.importFreeTest(getAccessToken(), body)
    fun updateFreeTest(id: String?, body: JsonObject): Single<BaseResponseModel> = apiService.updateFreeTest(getAccessToken(), id, body)
    fun saveProfileSection(userId: Int, body: JsonObject): Single<BaseResponseModel> = apiService.saveProfileSection(getAccessToken(), userId, body)
    /**
     * The body is {"email": email}; a null email is added as JSON null.
     */
    fun checkProfileEmail(email: String?): Single<VerifyEmailResponseModel> =
        apiService.checkProfileEmail(getAccessToken(), JsonObject().apply { addProperty("email", email) })
    fun sendProfileOtp(): Single<BaseResponseModel> = apiService.sendProfileOtp(getAccessToken())
    fun verifyProfileOtp(body: JsonObject): Single<BaseResponseModel> = apiService.verifyProfileOtp(getAccessToken(), body)

    /**
     * The body holds the type, the name and a userIds array: type 2, "Maths" and [5, 9] give
     * {"type":2,"name":"Maths","userIds":[5,9]}.
     */
    fun createGroup(type: Int, name: String, userIds: List<Int>): Single<JsonObject> =
        apiService.createGroup(getAccessToken(), JsonObject().apply {
            addProperty("type", type)
            addProperty("name", name)
            add("userIds", JsonArray().apply { userIds.forEach { add(it) } })
        })
    fun getParticipants(conversationId: String, query: String, page: Int) =
        apiService.getParticipants(getAccessToken(), conversationId, query, page)
    /**
     * Only the userIds array is sent; an empty list sends [].
     */
    fun addParticipants(conversationId: String, userIds: List<Int>): Single<JsonObject> =
        apiService.addParticipants(getAccessToken(), conversationId,
            JsonObject().apply { add("userIds", JsonArray().apply { userIds.forEach { add(it) } }) })
    fun removeParticipant(conversationId: String, userId: Int): Single<JsonObject> =
        apiService.removeParticipant(getAccessToken(), conversationId, userId)
    /**
     * canReply is sent as a number.
     */
    fun updateReplyPermission(conversationId: String, userId: Int, canReply: Int): Single<JsonObject> =
        apiService.updateReplyPermission(getAccessToken(), conversationId, userId, JsonObject().apply { addProperty("canReply", canReply) })
    fun updateGroupName(conversationId: String, name: String): Single<JsonObject> =
        apiService.updateGroupName(getAccessToken(), conversationId, JsonObject().apply { addProperty("name", name) })
    fun deleteMessage(conversationId: String?, messageId: String): Single<JsonObject> =
        apiService.deleteMessage(getAccessToken(), conversationId, messageId)
    /**
     * action is sent in the body unchanged.
     */
    fun pinMessage(conversationId: String?, messageId: String, action: String): Single<JsonObject> =
        apiService.pinMessage(getAccessToken(), conversationId, messageId, JsonObject().apply { addProperty("action", action) })
    /**
     * Takes the conversation and message ids from the report and sends only its reason in the
     * body.
     */
    fun reportMessage(report: ReportAbusiveChat): Single<JsonObject> =
        apiService.reportMessage(getAccessToken(), report.conversationId, report.messageId, JsonObject().apply { addProperty("reason", report.reason) })
    fun getMyVideos(page: Int, limit: Int) = apiService.getMyVideos(getAccessToken(), page, limit)
    fun deleteMyVideo(videoId: String) = apiService.deleteMyVideo(getAccessToken(), videoId)
    fun getGrowTemplateRecipients(templateId: String, type: String) = apiService.getGrowTemplateRecipients(getAccessToken(), templateId, type)
    fun getGrowTemplateForm(templateId: String, batchCode: String?, courseId: String?) =
        apiService.getGrowTemplateForm(getAccessToken(), templateId, batchCode, courseId)
    fun createGrowVideo(templateId: String, body: JsonObject) = apiService.createGrowVideo(getAccessToken(), templateId, body)
    /** How many numbered copies of a video's file name were taken before (0: its plain name is free). */
    fun getVideoFileCount(name: String): Int = prefs.getInt("PREF_KEY_VIDEO_FILE_COUNT_$name", 0)
    /**
     * A counter per name: the key carries the name, so each file name counts on its own, and
     * "intro" goes from 0 to 1 on the first call.
     */
    fun incrementVideoFileCount(name: String) = put("PREF_KEY_VIDEO_FILE_COUNT_$name", getVideoFileCount(name) + 1)
    fun getUserState() = apiService.getUserState(getAccessToken())
    fun getBundleRecommendations(courseId: String) = apiService.getBundleRecommendations(getAccessToken(), courseId)
    /**
     * courseIds may be null.
     */
    fun getBundlePricing(courseId: String, courseIds: String?) = apiService.getBundlePricing(getAccessToken(), courseId, courseIds)
    fun createBundleOrder(body: JsonObject) = apiService.createBundleOrder(getAccessToken(), body)
    fun verifyBundlePayment(orderId: String, body: JsonObject) = apiService.verifyBundlePayment(getAccessToken(), orderId, body)
    /** The state a buyer picked in the web store (sent back to its page). */
    val stateSelected: String? get() = prefs.getString("PREF_KEY_STATE_SELECTED", null)
    /**
     * A null removes the stored state.
     */
    fun setStateSelected(state: String?) = put("PREF_KEY_STATE_SELECTED", state)
    fun getBatchHomework(batchCode: String?) = apiService.getBatchHomework(getAccessToken(), batchCode)
    fun createHomework(batchCode: String?, body: JsonObject) = apiService.createHomework(getAccessToken(), batchCode, body)
    fun updateHomework(id: Int, body: JsonObject) = apiService.updateHomework(getAccessToken(), id, body)
    /**
     * The filters are passed as a map.
     */
    fun getEnquiries(filters: Map<String, String>) = apiService.getEnquiries(getAccessToken(), filters)
    fun createEnquiry(enquiry: Enquiry) = apiService.createEnquiry(getAccessToken(), enquiry)
    fun updateEnquiry(id: Int, enquiry: Enquiry) = apiService.updateEnquiry(getAccessToken(), id, enquiry)
    /**
     * The enquiry calls take the tutor id as a non-null Int, unlike the nullable one in the fee
     * calls.
     */
    fun deleteEnquiry(id: Int, tutorId: Int) = apiService.deleteEnquiry(getAccessToken(), id, tutorId)
    fun updateEnquiryStatus(id: Int, status: String?, tutorId: Int) =
        apiService.updateEnquiryStatus(getAccessToken(), id, tutorId, JsonObject().apply { addProperty("status", status) })
    /**
     * history becomes 1 or 0 for the request.
     */
    fun getEnquiryActivities(id: Int, tutorId: Int, history: Boolean) =
        apiService.getEnquiryActivities(getAccessToken(), id, tutorId, if (history) 1 else 0)
    fun scheduleEnquiryActivity(id: Int, activity: EnquiryActivity, tutorId: Int) =
        apiService.scheduleEnquiryActivity(getAccessToken(), id, tutorId, activity)
    /**
     * The status goes in the body as {"status": status}.
     */
    fun markEnquiryActivity(id: Int, activityId: Int, status: String, tutorId: Int) =
        apiService.markEnquiryActivity(getAccessToken(), id, activityId, tutorId, JsonObject().apply { addProperty("status", status) })
}
