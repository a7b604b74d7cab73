package co.valmera.app.ui.antmedia.ui.session

/** State of the poll countdown in a live class. */
sealed class CountdownState {
    data class Tick(val millisLeft: Long) : CountdownState()
    object Finished : CountdownState()
}
