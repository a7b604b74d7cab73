/*
 * Loads up to 50 store courses in a single request and hands them to the ListPageFragment base as
 * rows of a name and a tap action. Each tap starts the course detail screen with the course id.
 * The tab id is read from the arguments that newInstance writes.
 */
package co.valmera.app.ui.common.videostore

import android.os.Bundle
import co.valmera.app.ui.base.ListPageFragment

/** A home's store tab: the organisation's courses (of the tab's category when one is given), each opening its details. */
open class VideoStoreFragment : ListPageFragment() {

    override fun onRetry() {
        val params = HashMap<String, String>()
        // A missing or empty tab id adds no tabId parameter, so the request is not narrowed to a
        // category.
        arguments?.getString(ARG_TAB_ID)?.takeIf { it.isNotEmpty() }?.let { params["tabId"] = it }
        show(dataManager.getStoreCourses(1, 50, null, params)) { model ->
            model.courseList?.courses.orEmpty().map { c -> c.name.orEmpty() to { openCourse(c.id) } }
        }
    }

    private fun openCourse(courseId: Int?) {
        startActivity(android.content.Intent().setClassName(requireContext(), "co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity")
            .putExtra("PARAM_COURSE_ID", courseId))
    }

    companion object {
        const val ARG_TAB_ID = "ARG_TAB_ID"

        fun newInstance(tabId: String?) = VideoStoreFragment().apply { arguments = Bundle().apply { putString(ARG_TAB_ID, tabId) } }

        /**
         * The flag is never read. The fragment gets an empty tab id, which onRetry drops.
         */
        fun newInstance(fromDynamicScreen: Boolean) = newInstance("")
    }
}
