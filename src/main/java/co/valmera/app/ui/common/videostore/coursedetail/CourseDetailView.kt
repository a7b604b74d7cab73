package co.valmera.app.ui.common.videostore.coursedetail

import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.ui.base.MvpView

/** A store course's page: the course, an error in place of it, or a fresh page once it is bought. */
interface CourseDetailView : MvpView {
    fun showCourseDetail(model: CourseDetailModel?)
    fun showError(message: String)
    fun restartCourseDetail()
}
