/*
 * Forwards debug and error messages to android.util.Log under the caller's tag.
 */
package co.valmera.app.utils

import android.util.Log

object Logger {

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
