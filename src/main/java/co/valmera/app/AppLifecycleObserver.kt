/*
 * Reports the app's moves between foreground and background as an "app_state" analytics event.
 * Lifecycle callbacks drive it: ON_START sends the foreground state and ON_STOP sends the
 * background state.
 */
package co.valmera.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import co.valmera.app.utils.AppConstants
import co.valmera.app.data.DataManager
import co.valmera.app.utils.analytics.Analytics

/**
 *  To Track user app state foreground/background
 ***/
class AppLifecycleObserver(private val tracker: DataManager?) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        // A null tracker means no event is ever sent. The tracking check is read on every
        // transition, so a change to the setting applies from the next start or stop.
        if (tracker!=null && tracker!!.isTrackingEnabled()) {
            val map: MutableMap<String, Any?> = java.util.HashMap()
            map["app_current_state"] = AppConstants.AppState.BACKGROUND.type
            Analytics.trackEvent("app_state", map, ValmeraApplication.context)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        if (tracker!=null && tracker!!.isTrackingEnabled()) {
            val map: MutableMap<String, Any?> = java.util.HashMap()
            map["app_current_state"] = AppConstants.AppState.FOREGROUND.type
            Analytics.trackEvent(
                "app_state",
                map,
                ValmeraApplication.context
            )
        }
    }

}
