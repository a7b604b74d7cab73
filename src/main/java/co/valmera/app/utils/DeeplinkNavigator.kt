package co.valmera.app.utils

import android.app.Activity
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData

/** Opens the organisation's help links and help videos (web addresses) outside the app. */
object DeeplinkNavigator {

    /** Opens a help deeplink for a user of the given type; nothing happens without a link. */
    fun navigate(activity: Activity, deeplink: String?, userType: Int?) {
        if (!deeplink.isNullOrEmpty()) ErrorLogger.openUrl(activity, deeplink)
    }

    /** Opens an app screen: the app starts again from its launcher with the screen as the tab to show. */
    fun navigate(activity: Activity, deeplink: DeeplinkModel, userType: Int?) {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        activity.startActivity(intent.putExtra("PARAM_TAB_NAME", deeplink.screen))
    }

    fun openHelpVideo(activity: Activity, helpVideo: HelpVideoData?) {
        navigate(activity, helpVideo?.videoUrl, null)
    }
}
