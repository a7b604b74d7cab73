package co.valmera.app.utils

import android.content.Context
import android.telephony.TelephonyManager

import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.text.ParseException
import co.valmera.app.data.model.base.NameId
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Date and time texts: the display formats, the backend's ISO-style timestamps and conversions between them. A pattern
 * with a literal 'Z' is read and written in UTC, every other pattern in the device's time zone.
 */
object DateUtils2 {
    const val DATE_FORMAT = "dd MMM yyyy"
    const val TIME_FORMAT = "hh:mm a"
    private const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** The org's own date and time formats, once the home screen has read them from its settings. */
    var primaryFormat: String = DATE_FORMAT
    var secondaryFormat: String = TIME_FORMAT

    /** Date and time joined as the comma_separated_full_date_time resource joins them. */
    @JvmStatic
    fun getDateTimePattern(): String = "$DATE_FORMAT, $TIME_FORMAT"

    @JvmStatic
    fun formatDateTime(millis: Long): String = formatDate(millis, getDateTimePattern())

    @JvmStatic
    fun formatDate(millis: Long, pattern: String): String = formatter(pattern).format(Date(millis))

    @JvmStatic
    fun formatDate(date: Date?, pattern: String): String = date?.let { formatter(pattern).format(it) }.orEmpty()

    @JvmStatic
    fun parseDate(date: String?, pattern: String): Date? {
        if (date.isNullOrEmpty()) return null
        return try {
            formatter(pattern).parse(date)
        } catch (e: ParseException) {
            null
        }
    }

    @JvmStatic
    fun parseCalendar(date: String?, pattern: String): Calendar? =
        parseDate(date, pattern)?.let { parsed -> Calendar.getInstance().apply { time = parsed } }

    /** A backend timestamp such as 2020-01-31T10:15:00.000Z in epoch milliseconds. */
    @JvmStatic
    fun parseDateToMillis(date: String?): Long? = parseDate(date, ISO_FORMAT)?.time

    /** The date re-written in [toPattern]; a text that does not match [fromPattern] comes back unchanged. */
    @JvmStatic
    @JvmOverloads
    fun convertDateFormat(date: String?, fromPattern: String, toPattern: String = getDateTimePattern()): String =
        parseDate(date, fromPattern)?.let { formatDate(it, toPattern) } ?: date.orEmpty()

    /** A 24-hour "HH:mm:ss" time as the display time, e.g. "14:30:00" gives "02:30 PM". */
    @JvmStatic
    fun formatTime(time: String?): String = convertDateFormat(time, "HH:mm:ss", TIME_FORMAT)

    /** A class time from the backend ("HH:mm") in the "HH:mm:ss" form the class screens keep. */
    @JvmStatic
    fun convertTime(time: String?): String = convertDateFormat(time, "HH:mm", "HH:mm:ss")

    @JvmStatic
    fun padWithZero(value: String): String = value.padStart(2, '0')

    /** 0 for Sunday to 6 for Saturday, as the day buttons number them; -1 for a text that does not parse. */
    @JvmStatic
    fun getDayOfWeek(date: String?, pattern: String): Int = parseCalendar(date, pattern)?.get(Calendar.DAY_OF_WEEK)?.minus(1) ?: -1

    /** Now moved [days] days into the future or the past. */
    @JvmStatic
    fun getOffsetDateMillis(days: Int, future: Boolean): Long =
        System.currentTimeMillis() + (if (future) 1 else -1) * TimeUnit.DAYS.toMillis(days.toLong())

    /** Seconds left as "mm:ss". */
    @JvmStatic
    fun formatCountdown(seconds: String): String = formatDuration(TimeUnit.SECONDS.toMillis(seconds.toLong()))

    /** Milliseconds as "mm:ss". */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
    }

    /** Whole minutes in a number of seconds. */
    @JvmStatic
    fun getMinutes(seconds: Number?): Long = (seconds?.toLong() ?: 0L) / 60

    @JvmStatic
    fun getSeconds(seconds: Number?): Long = seconds?.toLong() ?: 0L

    /** A number from 0 to 100. */
    @JvmStatic
    fun isValidPercentage(value: String?): Boolean = value?.trim()?.toDoubleOrNull()?.let { it in 0.0..100.0 } ?: false

    /** The label shown for a notification's type is the type's own text, which is sent back unchanged. */
    @JvmStatic
    fun getNotificationTypeLabel(context: Context, type: String?): String = type.orEmpty()

    /** The calling code of the SIM's country, or the device locale's, e.g. "91" for India. */
    @JvmStatic
    fun getCountryCallingCode(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val region = telephony?.simCountryIso?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.uppercase(Locale.ROOT)).toString()
    }

    /** The time zone dates are shown in: the device's. */
    @JvmField
    val DEFAULT_TIME_ZONE: String = TimeZone.getDefault().id

    /** A date text in [pattern] shown as the display date ([DATE_FORMAT]) in [timeZone]; a bad text gives "". */
    @JvmStatic
    fun formatDate(date: String?, pattern: String, timeZone: String): String =
        parseDate(date, pattern)?.let { SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).apply { this.timeZone = TimeZone.getTimeZone(timeZone) }.format(it) }.orEmpty()

    private fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).apply {
        if (pattern.contains("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
    }

    /** The tags' names, comma separated. */
    fun joinNames(tags: List<NameId>): String = tags.joinToString(", ") { it.name.orEmpty() }

    /** The ids of the selected tags, comma separated, or null when none is selected. */
    fun tagsToString(tags: List<NameId>): String? = tags.filter { it.isSelected }.joinToString(",") { it.id.toString() }.ifEmpty { null }
}
