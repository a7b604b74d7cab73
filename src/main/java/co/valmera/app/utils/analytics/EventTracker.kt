package co.valmera.app.utils.analytics

import android.content.Context

/** Conversion events (sign-up, store visit), sent through Analytics. */
object EventTracker {

    @JvmStatic
    fun trackEvent(context: Context?, name: String, properties: Map<String, Any?>?) =
        Analytics.trackEvent(name, properties.orEmpty(), context)
}
