/*
 * Declares the view and presenter contracts of the two offline screens. One is the course list,
 * whose presenter loads, opens, removes and re-syncs courses. The other is one course's files,
 * whose presenter lists, deletes, records plays and syncs DRM videos, and in both the presenters
 * call back into the views with the results.
 */
package co.valmera.app.ui.common.offline.download

import co.valmera.app.data.model.offline.CourseData
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.data.model.offline.OfflineFolder
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.common.offline.manager.OfflineManager

/** The downloads screen: the courses with downloads on the device. */
interface OfflineDownloadView : MvpView {
    fun onConnectionChecked()
    fun onCoursesLoaded(coursesData: ArrayList<CourseData>)
    fun showProgress()
    fun hideProgress()
    fun onCoursesDeleted()
    fun openCourseFiles(dataToProcess: ArrayList<OfflineContent>, courseName: String?)
    /**
     * Receives the downloads whose status is 4, those that failed.
     */
    fun onResumableDownloadsLoaded(resumableDownloadList: ArrayList<OfflineContent>)
}

interface Presenter<V : OfflineDownloadView> : BasePresenter2<V> {
    fun fetchOfflineCourses()
    fun fetchCourseContent(courseId: String?, courseName: String?)
    fun removeExpiredCourse(courseId: String?)
    fun retryConnection(offlineManager: OfflineManager?, timedOut: Boolean)
}

/** The downloaded files of one course. */
interface OfflineDownloadFilesMvpView : MvpView {
    fun onContentsFetched(list: ArrayList<OfflineContent>)
    fun onSearchedContentsFetched(list: ArrayList<OfflineContent>, query: String?)
    /**
     * Called by the files presenter once every sync it was asked for has succeeded, to reload the
     * list.
     */
    fun fetchContents()
    fun onFolderListFetched(list: ArrayList<OfflineFolder>)
    fun onDataCleared()
    fun retryFetch()
}

interface OfflineDownloadFilesMvpPresenter<V : OfflineDownloadFilesMvpView> : BasePresenter2<V> {
    fun loadContents(courseName: String?)
    fun deleteContent(id: String?, courseName: String?)
    fun recordPlay(content: OfflineContent)
    /**
     * count is the number of syncDocument calls to wait for before fetchContents.
     */
    fun syncDocument(id: String, path: String, count: Int)
}
