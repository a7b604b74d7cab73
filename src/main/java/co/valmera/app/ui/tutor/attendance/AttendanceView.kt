/*
 * Callbacks through which the attendance presenter reports to its screen: a loaded or empty sheet,
 * a marked or updated sheet, a saved topic.
 */
package co.valmera.app.ui.tutor.attendance

import co.valmera.app.data.model.attendance.AttendanceItemModel
import co.valmera.app.ui.base.MvpView

/** The attendance screen of one class or day. */
interface AttendanceView : MvpView {
    fun onAttendanceLoaded(attendance: AttendanceItemModel)
    fun onAttendanceEmpty()
    fun onAttendanceMarked(sendSms: Boolean)
    fun onAttendanceUpdated()
    fun onAttendanceSaved()
    fun onTopicSaved()
}
