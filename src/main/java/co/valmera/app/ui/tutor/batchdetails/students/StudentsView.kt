/*
 * This is the students page's view side: the presenter reads the active filter from it and pushes
 * loaded pages and edit outcomes back to it.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import co.valmera.app.data.model.studentlist.StudentListModel
import co.valmera.app.ui.base.MvpView

interface StudentsView : MvpView {
    /** 1 for the active students' list, 0 for the inactive one. */
    fun isActive(): Int?
    fun showStudents(studentList: StudentListModel.StudentList)
    fun onStudentsUpdated()
    fun onJoinRequestsUpdated(isAccepted: Boolean, isAllStudents: Boolean)
    fun onStudentsDataUpdated(isEmpty: Boolean, isResetData: Boolean)
    fun onRetryLoad()
    fun hideRefresh()
}
