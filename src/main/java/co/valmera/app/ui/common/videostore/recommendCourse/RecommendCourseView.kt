package co.valmera.app.ui.common.videostore.recommendCourse

import co.valmera.app.ui.base.MvpView

/** The recommend-a-course form: closes once the recommendation is sent. */
interface RecommendCourseView : MvpView {
    fun onCloseClick()
}
