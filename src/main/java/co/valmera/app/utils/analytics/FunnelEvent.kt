package co.valmera.app.utils.analytics

/** The steps of the student funnel that are tracked, with the ids the analytics backend knows them by. */
enum class FunnelEvent(val eventId: Int) {
    APP_LAUNCH(1),
    STORE_OVERVIEW(2)
}
