package co.valmera.app.utils

import android.app.Activity
import android.content.Context
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData

/** Opens the organisation's help links and help videos (web addresses) outside the app. */
object DeeplinkNavigator {

    /** Opens a help deeplink for a user of the given type; nothing happens without a link. */
    fun navigate(activity: Activity, deeplink: String?, userType: Int?) {
        if (!deeplink.isNullOrEmpty()) ErrorLogger.openUrl(activity, deeplink)
    }

    /** Opens an app screen for a user of the given type. */
    fun navigate(activity: Activity, deeplink: DeeplinkModel, userType: Int?) = openDeeplink(activity, deeplink)

    /** Opens an app screen: the app starts again from its launcher with the screen as the tab to show. */
    fun openDeeplink(context: Context, deeplink: DeeplinkModel) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.putExtra("PARAM_TAB_NAME", deeplink.screen)
            .putExtra("PARAM_CLICKED_SOURCE", deeplink.clickSource))
    }

    fun openHelpVideo(activity: Activity, helpVideo: HelpVideoData?) {
        navigate(activity, helpVideo?.videoUrl, null)
    }

    // ---- fees ----

    /** Opens a deeplink the server gave as JSON: a web address, or an app screen for a user of the given type. */
    fun openDeeplink(context: Context, deeplink: com.google.gson.JsonElement, userType: Int?) {
        if (deeplink.isJsonPrimitive) (context as? Activity)?.let { navigate(it, deeplink.asString, userType) }
        else if (deeplink.isJsonObject) openDeeplink(context, com.google.gson.Gson().fromJson(deeplink, DeeplinkModel::class.java))
    }

    // ---- chats ----

    fun openDeeplink(context: Context, deeplink: DeeplinkModel, userType: Int?) = openDeeplink(context, deeplink)

    fun openHelpVideo(context: Context, helpVideo: HelpVideoData?) {
        if (!helpVideo?.videoUrl.isNullOrEmpty()) ErrorLogger.openUrl(context, helpVideo?.videoUrl)
    }
}
