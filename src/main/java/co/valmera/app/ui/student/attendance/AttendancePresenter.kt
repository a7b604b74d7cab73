/*
 * Pages through a student's attendance for one batch and month, and posts a rating and feedback
 * for one attended class. The screen sets the month with setCalendar, and optionally a student,
 * before calling fetchAttendance. Each successful load moves page forward and sets hasMore, while
 * refresh starts again from page 1. Requests run on the io scheduler and report back to the view
 * on the ui scheduler.
 */
package co.valmera.app.ui.student.attendance

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.attendance.StudentAttendance
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import javax.inject.Inject

/**
 * Loads a student's attendance in a batch for the month of [getCalendar], a page at a time, and posts the student's
 * rating of a class. The student is the caller (a parent's child for a parent) unless a tutor set one.
 */
class AttendancePresenter<V : AttendanceView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Only its month and year are read; while it is null, fetchAttendance sends nothing.
     */
    private var calendar: Calendar? = null
    private var student: StudentBaseModel? = null
    private var loading = false
    private var hasMore = true
    /**
     * One-based page to ask for next; it moves on only after a successful load, so a failed
     * request is retried at the same page.
     */
    private var page = 1

    fun setCalendar(calendar: Calendar) {
        this.calendar = calendar
    }

    fun getCalendar() = calendar

    fun setStudent(student: StudentBaseModel) {
        this.student = student
    }

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMore() = hasMore

    fun fetchAttendance(batchId: Int, refresh: Boolean) {
        val month = calendar ?: return
        if (refresh) page = 1
        loading = true
        getMvpView().showLoading()
        // Calendar.MONTH counts from zero, so March (2) is sent as 3; with no student set, the
        // student id goes as null.
        getCompositeDisposable().add(getDataManager().getStudentAttendance(getDataManager().getAccessToken(), batchId,
            month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR), student?.id, page)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ model ->
                getMvpView().hideLoading()
                // A full page of PAGE_SIZE rows means more may follow: 20 rows keeps hasMore true,
                // while 13 rows or missing data turns it false.
                hasMore = model.data?.studentAttendances?.size == PAGE_SIZE
                page++
                getMvpView().onAttendanceLoaded(model.data, refresh)
            }, { error ->
                loading = false
                getMvpView().hideLoading()
                if (error is RetrofitException) handleError(error, null, null) else getMvpView().onError(error.message)
            }))
    }

    fun postFeedback(batchId: Int, attendance: StudentAttendance) {
        // Gson writes a null rating or feedback as a JSON null rather than leaving the key out.
        val body = JsonObject().apply {
            addProperty("rating", attendance.rating)
            addProperty("feedback", attendance.feedback)
        }
        getCompositeDisposable().add(getDataManager().postClassFeedback(getDataManager().getAccessToken(), batchId, attendance.id, body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ getMvpView().showToast(R.string.feedback_submitted) }, { error ->
                if (error is RetrofitException) handleError(error, null, null) else getMvpView().onError(error.message)
            }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
