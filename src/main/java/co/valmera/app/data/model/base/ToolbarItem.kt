package co.valmera.app.data.model.base

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** An icon the server adds to a home's toolbar: it opens [deeplink]; [coachMark] explains it the first times. */
class ToolbarItem {
    val iconUrl: String? = null
    val deeplink: DeeplinkModel? = null
    val coachMark: CoachMark? = null

    class CoachMark {
        val coachMarkText: String? = null
        val ctaText: String? = null
        val visibilityCount: Int? = null
    }
}
