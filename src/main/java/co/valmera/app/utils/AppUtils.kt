package co.valmera.app.utils

import android.content.Context
import android.content.Intent

/** App-wide helpers reached through one instance; members are added as screens call them. */
class AppUtils private constructor() {

    /** Opens the system share sheet with the text; nothing happens for an empty text. */
    fun shareText(text: String?, context: Context) {
        if (text.isNullOrEmpty()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        private val instance = AppUtils()

        @JvmStatic
        fun getInstance(): AppUtils = instance
    }
}
