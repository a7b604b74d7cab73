/*
 * The student picker's view, given the batch's student list to show.
 */
package co.valmera.app.ui.tutor.createbatch.selectstudents

import co.valmera.app.data.model.studentlist.StudentListModel

interface MvpView : co.valmera.app.ui.base.MvpView {
    fun showStudentList(studentList: StudentListModel.StudentList)
}
