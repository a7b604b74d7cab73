/*
 * Logs each event, then hands its name and properties unchanged to WebEngage's analytics tracker.
 */
package co.valmera.app.utils.analytics

import android.content.Context
import android.util.Log

import com.webengage.sdk.android.WebEngage

/** Events for WebEngage's engagement campaigns. */
object WebEngageTracker {

    @JvmStatic
    fun trackEvent(name: String, properties: Map<String, Any?>, context: Context?) {
        Log.d("WebEngageTracker", "$name $properties")
        WebEngage.get().analytics().track(name, properties)
    }
}
