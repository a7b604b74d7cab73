package co.valmera.app.ui.tutor.batchdetails.students

import co.valmera.app.ui.base.BasePresenter2

/** A batch's (or course's) students in pages of 20, and the edits a tutor makes to them. */
interface StudentsMvpPresenter<V : StudentsView> : BasePresenter2<V> {
    fun getBatchCode(): String?
    fun setBatchCode(batchCode: String?)
    fun loadStudents(batchCode: String?, tab: String?)
    fun loadMoreStudents(courseId: Int, tab: String?)
    fun isHasMore(): Boolean
    fun setHasMore(hasMore: Boolean)
    fun isLoading(): Boolean
    fun resetOffset()
    fun isCurrentUser(studentId: Int): Boolean
    fun deleteStudent(studentId: Int, batchCode: String?)
    fun updateStudentActiveStatus(studentId: Int, batchCode: String?, isActive: Int)
    fun acceptOrRejectStudent(batchCode: String?, studentId: Int, isAccepted: Boolean, isAllStudents: Boolean)
    /** Analytics are sent for tutors' actions only. */
    fun shouldLogEvents(): Boolean
}
