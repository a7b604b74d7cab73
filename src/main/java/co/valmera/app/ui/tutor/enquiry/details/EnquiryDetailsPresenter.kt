/*
 * Turns actions on one enquiry into DataManager calls, each run through callWithLoading, whose
 * success callback reports to the attached EnquiryDetailsView. Scheduling or marking a follow-up
 * does not update the view directly. It re-fetches the pending follow-ups, so the list shows what
 * the server holds after each change. Adding the enquirer as a student builds one contact body and
 * sends it to each picked batch in turn. The two calendar helpers format a time for requests and
 * check whether a picked time is already past.
 */
package co.valmera.app.ui.tutor.enquiry.details

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/**
 * Acts on one enquiry: its follow-ups (list, schedule, mark done or missed), its status, its deletion, and adding its
 * enquirer to batches as a student. tutorId is the caretaker tutor acted for, -1 for the user.
 */
class EnquiryDetailsPresenter<V : EnquiryDetailsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Screens compare this with the caretaker tutor and send -1 when they match.
     */
    fun getCurrentUserId(): Int = getDataManager().getUserId()

    /** The pending follow-ups, or with [history] the ones marked done or missed. */
    fun fetchEnquiryActivities(id: Int, tutorId: Int, history: Boolean = false) {
        callWithLoading(getDataManager().getEnquiryActivities(id, tutorId, history)) { getMvpView().onEnquiryActivitiesFetched(it) }
    }

    fun updateEnquiryStatus(id: Int, status: EnquiryStatus?, tutorId: Int) {
        // The view is told the status it asked for, not a status read back from the server. A null
        // status sends a null value.
        callWithLoading(getDataManager().updateEnquiryStatus(id, status?.value, tutorId)) { getMvpView().onStatusUpdated(status) }
    }

    fun scheduleEnquiryActivity(id: Int, activity: EnquiryActivity, tutorId: Int) {
        // On success the pending list is reloaded, with history left at false.
        callWithLoading(getDataManager().scheduleEnquiryActivity(id, activity, tutorId)) { fetchEnquiryActivities(id, tutorId) }
    }

    fun markEnquiryActivity(id: Int, activityId: Int, status: String, tutorId: Int) {
        // Like scheduling, marking ends by reloading only the pending follow-ups.
        callWithLoading(getDataManager().markEnquiryActivity(id, activityId, status, tutorId)) { fetchEnquiryActivities(id, tutorId) }
    }

    fun deleteEnquiry(id: Int, tutorId: Int) {
        callWithLoading(getDataManager().deleteEnquiry(id, tutorId)) { getMvpView().closeWithResult() }
    }

    fun fetchBatches() {
        // One request is made, and the view gets only its data list.
        callWithLoading(getDataManager().fetchBatches(getDataManager().getAccessToken(), null, 1)) { getMvpView().onBatchesFetched(it.data) }
    }

    /** Adds the enquirer to each picked batch. */
    fun addEnquiryAsStudent(name: String?, mobile: String?, batches: ArrayList<BatchBaseModel>?, id: Int) {
        val contact = JsonObject().apply {
            addProperty("name", name)
            addProperty("mobile", mobile)
        }
        // The body is {"contacts":[{"name":…,"mobile":…}]}, and the same object goes to every
        // batch.
        val body = JsonObject().apply { add("contacts", JsonArray().apply { add(contact) }) }
        // A null batch list becomes empty and yields no requests.
        val requests = batches.orEmpty().map { getDataManager().addBatchStudents(getDataManager().getAccessToken(), it.batchCode, body) }
        // concat starts each request only after the previous one succeeds, and toList waits for
        // all of them, so onStudentAdded fires once after the last batch. A failure stops the
        // remaining requests. With no batches, toList emits an empty list at once and
        // onStudentAdded still fires.
        callWithLoading(Single.concat(requests).toList()) { getMvpView().onStudentAdded() }
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale. Seconds come from the
     * calendar as they stand.
     */
    fun formatCalendar(calendar: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(calendar.time)

    /** True when the picked day at hourOfDay:minute is already past. */
    fun isBeforeCurrentTime(day: Calendar, hourOfDay: Int, minute: Int): Boolean {
        // Works on a clone so the caller's calendar is not moved.
        val picked = day.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hourOfDay)
        picked.set(Calendar.MINUTE, minute)
        // Seconds and milliseconds stay as they were in day, so they decide picks within the
        // current minute.
        return picked.before(Calendar.getInstance())
    }
}
