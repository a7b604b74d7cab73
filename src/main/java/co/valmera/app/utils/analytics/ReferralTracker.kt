package co.valmera.app.utils.analytics

import android.content.Context

/** Install-attribution and referral events. No attribution SDK is in the build, so they go to Analytics. */
object ReferralTracker {

    @JvmStatic
    fun track(name: String, properties: Map<String, Any?>, context: Context?) = Analytics.trackEvent(name, properties, context)
}
