package co.valmera.app.ui.antmedia.ui.session

/** Hand-raise statuses a student sends in a live class. */
object HandRaiseRequest {
    const val HR_REQ_RAISE = 1
    const val HR_REQ_WITHDRAW = 2
}
