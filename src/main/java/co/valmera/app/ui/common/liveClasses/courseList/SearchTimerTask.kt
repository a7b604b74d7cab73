/*
 * A timer-thread task that posts to the activity's main handler, where it sets the search query
 * and reloads the list.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import java.util.TimerTask

internal class SearchTimerTask(private val activity: CourseListLiveActivity, private val query: String) : TimerTask() {
    override fun run() {
        activity.mainHandler.post {
            activity.viewModel.setSearchQuery(query)
            activity.loadCourses(true)
        }
    }
}
