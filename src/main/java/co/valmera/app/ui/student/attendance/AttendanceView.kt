package co.valmera.app.ui.student.attendance

import co.valmera.app.data.model.attendance.StudentAttendanceModel
import co.valmera.app.ui.base.MvpView

/** A student's monthly attendance as its presenter drives it. */
interface AttendanceView : MvpView {
    fun isRefreshing(): Boolean
    fun onRetry()
    fun onAttendanceLoaded(attendanceData: StudentAttendanceModel.AttendanceData?, isRefresh: Boolean)
}
