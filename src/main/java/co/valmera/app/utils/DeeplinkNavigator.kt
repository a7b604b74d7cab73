package co.valmera.app.utils

import android.app.Activity
import co.valmera.app.data.model.jwplayer.HelpVideoData

/** Opens the organisation's help links and help videos (web addresses) outside the app. */
object DeeplinkNavigator {

    /** Opens a help deeplink for a user of the given type; nothing happens without a link. */
    fun navigate(activity: Activity, deeplink: String?, userType: Int?) {
        if (!deeplink.isNullOrEmpty()) ErrorLogger.openUrl(activity, deeplink)
    }

    fun openHelpVideo(activity: Activity, helpVideo: HelpVideoData?) {
        navigate(activity, helpVideo?.videoUrl, null)
    }
}
