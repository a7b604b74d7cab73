package co.valmera.app.ui.common.videostore.courseListing

import android.content.Context
import co.valmera.app.data.model.videostore.course.CourseBaseModel

/** The newer course listing: also shows a discounted course's price before the discount. */
class NewCourseListAdapter(context: Context, items: ArrayList<CourseBaseModel>, listener: CourseItemListener) :
    CourseListAdapter(context, items, listener) {
    override val showsFullPrice = true
}
