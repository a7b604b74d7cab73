package co.valmera.app.ui.tutor.createtest.testtimings

import co.valmera.app.data.DataManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/** Date and time rules and labels of the test timings step. */
class TestPresenter<V> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun getDataManager(): DataManager = dataManager

    /** A signed-in tutor's offline test gets a sections step after the timings (CreateTestActivity asks the same). */
    fun shouldShowNextStep(): Boolean = dataManager.isLoggedIn()

    /** True when the given hour and minute on the given day are before now. */
    fun isTimeBeforeNow(date: Calendar, hourOfDay: Int, minute: Int): Boolean {
        val time = date.clone() as Calendar
        time.set(Calendar.HOUR_OF_DAY, hourOfDay)
        time.set(Calendar.MINUTE, minute)
        return isBeforeNow(time)
    }

    fun isBeforeNow(time: Calendar?): Boolean = time != null && time.before(Calendar.getInstance())

    fun isEndAfterStart(start: Calendar?, end: Calendar?): Boolean = start != null && end != null && end.after(start)

    /** Millis of a batch's created date ("yyyy-MM-dd", time part optional); 0 when absent or unreadable. */
    fun parseDateMillis(date: String?): Long = try {
        if (date.isNullOrEmpty()) 0L else SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!!.time
    } catch (e: ParseException) {
        0L
    }

    fun formatDateTime(time: Calendar): String = format(time, "dd MMM yyyy, hh:mm a")

    fun formatDateTimeLabel(time: Calendar): String = formatDateTime(time)

    fun formatDate(time: Calendar): String = format(time, "dd MMM yyyy")

    fun formatTime(time: Calendar): String = format(time, "hh:mm a")

    private fun format(time: Calendar, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(time.time)
}
