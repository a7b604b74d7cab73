/*
 * Receives the store course that a user taps in a course list.
 */
package co.valmera.app.ui.common.videostore.courseListing

import co.valmera.app.data.model.videostore.course.CourseBaseModel

interface CourseItemListener {
    fun onCourseClicked(courseBaseModel: CourseBaseModel)
}
