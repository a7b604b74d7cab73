package co.valmera.app.utils.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

/** Sends the app's events to Firebase Analytics. */
object Analytics {

    @JvmStatic
    fun trackEvent(name: String, properties: Map<String, Any?>, context: Context?) {
        Log.d("Analytics", "$name $properties")
        context ?: return
        val params = Bundle()
        properties.forEach { (key, value) -> params.putString(key, value?.toString()) }
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }
}
