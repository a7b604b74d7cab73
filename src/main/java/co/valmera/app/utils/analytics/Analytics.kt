package co.valmera.app.utils.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

/** Sends the app's events to Firebase Analytics. */
object Analytics {

    @JvmStatic
    fun trackEvent(name: String?, properties: Map<String, Any?>, context: Context?) {
        Log.d("Analytics", "$name $properties")
        if (name == null || context == null) return
        val params = Bundle()
        properties.forEach { (key, value) -> params.putString(key, value?.toString()) }
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }

    /** Ties the events that follow to the signed-in user. */
    @JvmStatic
    fun identifyUser(name: String?, userId: Int, orgCode: String?, context: Context) {
        Log.d("Analytics", "identify $userId $name $orgCode")
        val analytics = FirebaseAnalytics.getInstance(context)
        analytics.setUserId(userId.toString())
        analytics.setUserProperty("name", name)
        analytics.setUserProperty("org_code", orgCode)
    }

    /** The install referrer could not be read; the event carries who was signed in. */
    @JvmStatic
    fun logInstallFailure(sessionKey: String?, userId: Any?, orgId: Any?, context: Context?) =
        trackEvent("app_install_failure", mapOf("user_id" to userId, "org_id" to orgId), context)
}
