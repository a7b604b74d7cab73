package co.valmera.app.events

/** A value a screen acts on once (e.g. toolbar icons to add), even when its LiveData is observed again. */
class Event<out T>(private val content: T) {

    private var handled = false

    /** True the first time only. */
    fun shouldHandle(): Boolean = (!handled).also { handled = true }

    fun peekContent(): T = content
}
