package co.valmera.app.utils.callbacks

/** A parameterless action handed to a screen part to run later (done, cancel, selection ready). */
fun interface ActionCallback {
    fun run()
}
