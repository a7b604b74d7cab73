package co.valmera.app.utils

import android.os.Handler
import android.os.Looper

/** Hands work from a background thread on to the main thread. */
object AppExecutors {
    private val mainThread = Handler(Looper.getMainLooper())

    @JvmStatic
    fun execute(runnable: Runnable) {
        mainThread.post(runnable)
    }
}
