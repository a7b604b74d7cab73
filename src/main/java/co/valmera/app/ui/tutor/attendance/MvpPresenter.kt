/*
 * Builds JSON request bodies for the attendance endpoints and sends them through the data manager
 * with the stored access token. Each request is passed to callWithLoading together with a success
 * callback. The shared body helper puts date and classId in every body. markAttendance and
 * updateAttendance add the per-student entries and a sendSms flag sent as 1 or 0, while
 * markAttendance and updateTopic add the topic. Results go to the attached AttendanceView: a fetch
 * reports either empty or loaded, mark calls onAttendanceMarked and then onAttendanceUpdated,
 * update calls onAttendanceSaved, and the topic call ends in onTopicSaved.
 */
package co.valmera.app.ui.tutor.attendance

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.attendance.AttendanceItemModel
import co.valmera.app.data.model.attendance.AttendanceSet
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads, marks and updates a batch's attendance for a date and class (-1: the day itself). */
interface MvpPresenter<V : AttendanceView> : BasePresenter2<V> {
    fun fetchAttendance(batchId: Int, date: String?, classId: Int, oneTimeClassType: Int)
    fun markAttendance(batchId: Int, date: String?, attendance: AttendanceSet, sendSms: Boolean, classId: Int, topic: String?)
    fun updateAttendance(batchId: Int, date: String?, attendance: AttendanceSet, sendSms: Boolean, classId: Int)
    fun updateTopic(batchId: Int, date: String?, topic: String?, classId: Int)
    fun isCurrentUser(userId: Int): Boolean
}

class AttendancePresenter<V : AttendanceView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), MvpPresenter<V> {

    /**
     * True only when the id matches the user id stored by the data manager.
     */
    override fun isCurrentUser(userId: Int) = getDataManager().getUserId() == userId

    override fun fetchAttendance(batchId: Int, date: String?, classId: Int, oneTimeClassType: Int) {
        // A null or empty attendanceItems list goes to onAttendanceEmpty, so onAttendanceLoaded
        // only receives models with at least one item.
        callWithLoading(getDataManager().getAttendance(getDataManager().getAccessToken(), batchId, date, classId, oneTimeClassType)) { model: AttendanceItemModel ->
            if (model.attendanceItems.isNullOrEmpty()) getMvpView().onAttendanceEmpty() else getMvpView().onAttendanceLoaded(model)
        }
    }

    /**
     * Common part of every request body; a null date is added as a JSON null rather than left out.
     */
    private fun body(date: String?, classId: Int) = JsonObject().apply {
        addProperty("date", date)
        addProperty("classId", classId)
    }

    /**
     * One object per student holding studentId and isPresent, in the set's iteration order; an
     * empty set gives an empty array.
     */
    private fun entries(attendance: AttendanceSet) = JsonArray().apply {
        attendance.forEach { item -> add(JsonObject().apply {
            addProperty("studentId", item.studentId)
            addProperty("isPresent", item.isPresent)
        }) }
    }

    override fun markAttendance(batchId: Int, date: String?, attendance: AttendanceSet, sendSms: Boolean, classId: Int, topic: String?) {
        val body = body(date, classId).apply {
            add("attendance", entries(attendance))
            // Sent as a number: true becomes 1 and false becomes 0.
            addProperty("sendSms", if (sendSms) 1 else 0)
            addProperty("topic", topic)
        }
        callWithLoading(getDataManager().markAttendance(getDataManager().getAccessToken(), batchId, body)) {
            // The view first learns whether SMS was requested, then is told the sheet changed.
            getMvpView().onAttendanceMarked(sendSms)
            getMvpView().onAttendanceUpdated()
        }
    }

    override fun updateAttendance(batchId: Int, date: String?, attendance: AttendanceSet, sendSms: Boolean, classId: Int) {
        val body = body(date, classId).apply {
            add("attendance", entries(attendance))
            addProperty("sendSms", if (sendSms) 1 else 0)
        }
        // Unlike markAttendance, this body carries no topic, and success is reported as saved
        // rather than marked.
        callWithLoading(getDataManager().updateAttendance(getDataManager().getAccessToken(), batchId, body)) { getMvpView().onAttendanceSaved() }
    }

    override fun updateTopic(batchId: Int, date: String?, topic: String?, classId: Int) {
        // Holds only date, classId and topic, with no attendance entries.
        val body = body(date, classId).apply { addProperty("topic", topic) }
        callWithLoading(getDataManager().updateAttendanceTopic(getDataManager().getAccessToken(), batchId, body)) { getMvpView().onTopicSaved() }
    }
}
