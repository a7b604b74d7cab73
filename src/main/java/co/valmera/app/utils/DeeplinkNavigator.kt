package co.valmera.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.utils.analytics.ReferralTracker
import com.google.gson.Gson
import com.google.gson.JsonElement

/** Opens the organisation's help links and help videos (web addresses) outside the app. */
object DeeplinkNavigator {

    /** Opens a help deeplink for a user of the given type; nothing happens without a link. */
    fun navigate(activity: Activity, deeplink: String?, userType: Int?) {
        if (!deeplink.isNullOrEmpty()) ErrorLogger.openUrl(activity, deeplink)
    }

    /** Opens an app screen for a user of the given type. */
    fun navigate(activity: Activity, deeplink: DeeplinkModel, userType: Int? = null) = openDeeplink(activity, deeplink)

    fun openDeeplink(context: Context, deeplink: DeeplinkModel, userType: Int?) = openDeeplink(context, deeplink)

    /** Opens an app screen: the app starts again from its launcher with the screen as the tab to show. */
    fun openDeeplink(context: Context, deeplink: DeeplinkModel) {
        if (deeplink.screen == "UTIL_BROWSER") {
            ErrorLogger.openUrl(context, deeplink.paramOne)
            return
        }
        resolveIntent(context, deeplink)?.let {
            context.startActivity(it)
            return
        }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.putExtra("PARAM_TAB_NAME", deeplink.screen)
            .putExtra("PARAM_CLICKED_SOURCE", deeplink.clickSource))
    }

    fun openHelpVideo(activity: Activity, helpVideo: HelpVideoData?) {
        navigate(activity, helpVideo?.videoUrl, null)
    }

    /** Opens a deeplink the server gave as JSON: a web address, or an app screen for a user of the given type. */
    fun openDeeplink(context: Context, deeplink: JsonElement, userType: Int?) {
        if (deeplink.isJsonPrimitive) (context as? Activity)?.let { navigate(it, deeplink.asString, userType) }
        else if (deeplink.isJsonObject) openDeeplink(context, Gson().fromJson(deeplink, DeeplinkModel::class.java))
    }

    fun openHelpVideo(context: Context, helpVideo: HelpVideoData?) {
        if (!helpVideo?.videoUrl.isNullOrEmpty()) ErrorLogger.openUrl(context, helpVideo?.videoUrl)
    }

    /** The screen that handles each screen key; a key not listed opens the launcher with the key as its tab. */
    private val screens = mapOf(
        "UTIL_LOGIN_REGISTRATION" to "co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity",
        "SCREEN_SETTINGS" to "co.valmera.app.ui.common.settings.SettingsActivity",
        "SCREEN_PAYMENTS" to "co.valmera.app.ui.tutor.feemanagement.PaymentsActivity",
        "SCREEN_SMS_RECHARGE" to "co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity",
        "SCREEN_LANGUAGE" to "co.valmera.app.ui.common.settings.lanuage.ChangeLanguageActivity",
        "UTIL_BOTTOM_SHEET" to "co.valmera.app.ui.base.BottomSheetBaseActivity",
        "SCREEN_DYNAMIC" to "co.valmera.app.ui.common.dynamicscreen.DynamicScreenActivity",
        "SCREEN_RECHARGE" to "co.valmera.app.ui.tutor.commonrecharge.CommonRechargeActivity",
        "SCREEN_WALLET" to "co.valmera.app.ui.tutor.wallet.WalletActivity",
        "SCREEN_COUPONS" to "co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing",
        "SCREEN_CREATE_GROUP" to "co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity",
        "SCREEN_MY_VIDEOS" to "co.valmera.app.ui.tutor.grow.videos.MyVideosActivity",
        "SCREEN_ENQUIRY" to "co.valmera.app.ui.tutor.enquiry.list.EnquiryListActivity",
        "SCREEN_SIGNUPS" to "co.valmera.app.ui.tutor.signups.SignUpsActivity",
        "SCREEN_FULL_SCREEN" to "co.valmera.app.ui.common.fullscreen.FullScreenActivity",
        "SCREEN_GAMES" to "co.valmera.app.ui.common.game.GameZopWebViewActivity",
        "SCREEN_BUNDLE_CHECKOUT" to "co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity",
        "SCREEN_CATEGORY_LISTING" to "co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity",
        "SCREEN_COURSE_LISTING" to "co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity",
        "COURSE_DETAILS" to "co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity",
        "SCREEN_MATERIAL" to "co.valmera.app.ui.common.freeresources.FreeResourcesActivity",
        "SCREEN_STUDENT_GROUPS" to "co.valmera.app.ui.tutor.home.chatslist.StudentGroupsActivity",
        "SCREEN_CREDITS" to "co.valmera.app.ui.common.creditmanagement.CreditManagementActivity",
        "SCREEN_KYC" to "co.valmera.app.ui.student.onboardingKyc.StudentKycActivity",
        "CHAT_DETAILS" to "co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity",
        "COURSE_OVERVIEW_WEBVIEW" to "co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity",
    )

    /** The deeplink a signed-in user's first screen still has to open. */
    var pendingToken: String? = null
        private set

    fun storeToken(token: String) {
        pendingToken = token
    }

    /** The screen's intent with the deeplink as DEEPLINK_MODEL and its params as EXTRA_PARAM_ONE..THREE, or null for a key no screen handles. */
    fun resolveIntent(context: Context, deeplink: DeeplinkModel): Intent? =
        (screens[deeplink.screen] ?: batchScreen(context, deeplink))?.let { Intent().setClassName(context, it).putExtra("DEEPLINK_MODEL", deeplink)
            .putExtra("EXTRA_PARAM_ONE", deeplink.paramOne).putExtra("EXTRA_PARAM_TWO", deeplink.paramTwo)
            .putExtra("EXTRA_PARAM_THREE", deeplink.paramThree).withOwnExtras(deeplink)
            .apply { deeplink.clickSource?.let { source -> putExtra("PARAM_CLICKED_SOURCE", source) } } }

    /** A batch's details (its code and tab in paramOne and paramTwo): the tutor's screen for a tutor, else the student's. */
    private fun batchScreen(context: Context, deeplink: DeeplinkModel): String? = when {
        deeplink.screen != "SCREEN_BATCH_DETAILS" -> null
        (context.applicationContext as ValmeraApplication).dataManager.getUserType() == AppConstants.UserRole.TUTOR.value ->
            "co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity"
        else -> "co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity"
    }

    /**
     * The promo (its picture and the screen it opens), the game, the bundle checkout, the store's category, course
     * listing and course screens, the free material, the survey, a conversation and a batch read their link under their
     * own names.
     */
    private fun Intent.withOwnExtras(deeplink: DeeplinkModel): Intent = when (deeplink.screen) {
        "SCREEN_FULL_SCREEN" -> putExtra("PARAM_DEEP_LINK", Gson().toJson(deeplink))
        "SCREEN_GAMES" -> putExtra("EXT_GAME_URL", deeplink.paramOne)
        "SCREEN_BUNDLE_CHECKOUT" -> putExtra("COURSE_ID", deeplink.paramOne?.toIntOrNull() ?: 0).putExtra("COURSE_OVERVIEW_MODEL", deeplink.paramTwo)
        "SCREEN_CATEGORY_LISTING" -> putExtra("PARAM_ONE", deeplink.paramOne?.toIntOrNull() ?: -1)
        "SCREEN_COURSE_LISTING" -> putExtra("PARAM_TAB_CATEGORY_ID", deeplink.paramOne).putExtra("PARAM_QUERY_PARAM", deeplink.paramTwo ?: "")
            .putExtra("PARAM_TAB_CATEGORY_NAME", deeplink.paramThree)
        "COURSE_DETAILS" -> putExtra("PARAM_COURSE_ID", deeplink.paramOne?.toIntOrNull() ?: -1)
        "SCREEN_MATERIAL" -> putExtra("PARAM_TAB_NAME", deeplink.paramOne).putExtra("PARAM_VIDEO_ID", deeplink.paramTwo)
            .putExtra("DEEPLINK_SOURCE", deeplink.screen)
        "SCREEN_KYC" -> putExtra("PARAM_SURVEY_ID", deeplink.paramOne).putExtra("PARAM_SCREEN_BLOCKED", deeplink.paramTwo)
        "CHAT_DETAILS" -> putExtra("PARAM_CONVERSATION_ID", deeplink.paramFour)
        "SCREEN_BATCH_DETAILS" -> putExtra("PARAM_BATCH_CODE", deeplink.paramOne).putExtra("param_open_tab", deeplink.paramTwo)
        else -> this
    }

    fun navigateTo(context: Context, deeplink: DeeplinkModel, userType: Int?) = openDeeplink(context, deeplink)

    /** The intent that opens an app screen with its params: its own screen, else the launcher on that tab. */
    fun createIntent(context: Context, deeplink: DeeplinkModel): Intent? = resolveIntent(context, deeplink)
        ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.putExtra("PARAM_TAB_NAME", deeplink.screen)?.putExtra("PARAM_CLICKED_SOURCE", deeplink.clickSource)

    /** Ties later deeplink opens to the signed-in user (their key) in the referral tracking. */
    fun registerUser(userKey: String) =
        ReferralTracker.track("deeplink_user", mapOf("userKey" to userKey), null)

    /** The intent that opens a deeplink: a web page inside the app, the screen that handles its key, or the launcher. */
    fun getIntent(context: Context, deeplink: DeeplinkModel, userType: Int?): Intent? =
        if (deeplink.screen == "UTIL_WEBVIEW") {
            Intent(context, CommonWebViewActivity::class.java).putExtra("PARAM_URL", deeplink.paramOne)
        } else {
            resolveIntent(context, deeplink) ?: createIntent(context, deeplink)
        }
    /** The intent that opens a deeplink; a key no screen handles opens the launcher with the key as its tab. */
    fun buildIntent(context: Context, deeplink: DeeplinkModel): Intent = getIntent(context, deeplink, null)
        ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName).putExtra("PARAM_TAB_NAME", deeplink.screen)
    /** A referral code a new user signed up with goes to the referral tracking. */
    fun handleReferralCode(code: String) =
        ReferralTracker.track("referral_signup", mapOf("code" to code), null)
}
