package co.valmera.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.util.Log

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import java.text.DecimalFormat

/** The app's error log, and the small system actions the screens share: drawables, links, calls, storage. */
object ErrorLogger {
    private const val TAG = "ErrorLogger"

    @JvmStatic
    fun logException(throwable: Throwable?) {
        Log.e(TAG, throwable?.message, throwable)
    }

    @JvmStatic
    fun getDrawable(@DrawableRes id: Int, context: Context): Drawable? = ContextCompat.getDrawable(context, id)

    @JvmStatic
    fun openUrl(context: Context, url: String?) = start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url.orEmpty())))

    /** Opens the dialer with the number filled in; the user places the call. */
    @JvmStatic
    fun makeCall(context: Context, mobile: String?) = start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:${mobile.orEmpty()}")))

    @JvmStatic
    fun sendSms(context: Context, mobile: String?) = start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${mobile.orEmpty()}")))

    @JvmStatic
    fun sendEmail(context: Context, email: String?) = start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${email.orEmpty()}")))

    /** Free bytes on the storage the app's data lives on. */
    @JvmStatic
    fun getAvailableStorage(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    /** Bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives "1.5 KB". */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return "${DecimalFormat("#.#").format(size)} ${units[unit]}"
    }

    /** A device without an app for the intent logs it instead of crashing. */
    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logException(e)
        }
    }

    /** The days from [around] days before the calendar's day to [around] days after, as yyyy-MM-dd. */
    fun generateDays(calendar: java.util.Calendar, around: Int): ArrayList<co.valmera.app.data.model.calendarview.VerticalDayModelSelected> {
        val day = calendar.clone() as java.util.Calendar
        day.add(java.util.Calendar.DAY_OF_MONTH, -around)
        val days = ArrayList<co.valmera.app.data.model.calendarview.VerticalDayModelSelected>()
        repeat(2 * around + 1) {
            days.add(co.valmera.app.data.model.calendarview.VerticalDayModelSelected(DateUtils2.formatDate(day.timeInMillis, "yyyy-MM-dd")))
            day.add(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        return days
    }
}
