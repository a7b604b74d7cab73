package co.valmera.app.utils

import android.content.Context
import co.valmera.app.R

/** Text checks and formats the results screens share. */
object TextHelper {

    @JvmStatic
    fun isTextNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    /** A duration the server gives in seconds, e.g. "330" as "5 min 30 sec"; any other text is shown as it is. */
    @JvmStatic
    fun formatDuration(seconds: String?, context: Context): String {
        val total = seconds?.trim()?.toLongOrNull() ?: return seconds.orEmpty()
        return context.getString(R.string.label_duration_min_sec, total / 60, total % 60)
    }
}
