package co.valmera.app.utils

import android.content.Context
import android.content.Intent

/** Store helpers: the names of a course's expiry types (by type number) and sharing a link. */
class AppUtils private constructor() {

    companion object {
        private val instance = AppUtils()

        @JvmStatic
        fun getInstance(): AppUtils = instance
    }

    fun getExpiryTypeNames(): List<String> = listOf("Days", "Weeks", "Months", "Years")

    /** Offers [url] (with [message] before it, if any) to the apps that share text. */
    fun share(context: Context, url: String, message: String?) {
        val text = if (message.isNullOrEmpty()) url else "$message\n$url"
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text), null))
    }
}
