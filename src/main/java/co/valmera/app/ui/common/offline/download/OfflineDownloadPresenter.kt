/*
 * Two presenters work over the records of downloaded content kept by DataManager.
 * OfflineDownloadPresenter groups those records into courses for the downloads screen, opens or
 * removes a course's records and files, and sends pending sync data to the backend.
 * OfflineDownloadFilesPresenter serves one course's files, deletes them one at a time, queues
 * plays for a later sync and counts DRM syncs. Apart from the two sync calls, these presenters
 * read and write DataManager directly on the caller's thread.
 */
package co.valmera.app.ui.common.offline.download

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.offline.CourseData
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.utils.OfflineSyncHelper
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import javax.inject.Inject

/** Lists the courses with downloads on the device and opens, removes or re-checks them. */
class OfflineDownloadPresenter<V : OfflineDownloadView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), Presenter<V> {

    override fun fetchOfflineCourses() {
        val contents = getDataManager().getOfflineContents()
        // One entry per course, in the order of its first download; counts its finished downloads.
        val courses = contents.groupBy { it.courseId }.map { (courseId, items) ->
            CourseData(courseId, items.first().courseName, items.count { it.status == 3 })
        }
        // For example, records of one course with statuses 3, 3 and 4 give a count of 2, and the
        // failed one also appears among the resumable downloads.
        getMvpView().onCoursesLoaded(ArrayList(courses))
        getMvpView().onResumableDownloadsLoaded(ArrayList(contents.filter { it.status == 4 }))
    }

    override fun fetchCourseContent(courseId: String?, courseName: String?) {
        // A null courseId matches only records without a course id.
        getMvpView().openCourseFiles(ArrayList(getDataManager().getOfflineContents().filter { it.courseId == courseId }), courseName)
    }

    override fun removeExpiredCourse(courseId: String?) {
        getDataManager().getOfflineContents().filter { it.courseId == courseId }.forEach {
            // Each file is deleted before its record. Afterwards the view is told and the course
            // list is rebuilt, so the removed course drops out.
            File(it.filePath).delete()
            getDataManager().deleteOfflineContent(it.id)
        }
        getMvpView().onCoursesDeleted()
        fetchOfflineCourses()
    }

    /** Syncs what was made offline; once the backend answers, the downloads may be used again. */
    override fun retryConnection(offlineManager: OfflineManager?, timedOut: Boolean) {
        getMvpView().showProgress()
        getCompositeDisposable().add(getDataManager().getPendingSyncData()
            .map { pending ->
                getDataManager().syncOfflineData(JsonObject().apply {
                    add("items", com.google.gson.JsonArray().apply { pending.forEach { add(it as com.google.gson.JsonElement) } })
                }).blockingGet()
            }
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                // Pending data is cleared only after a successful send; on failure it stays, and a
                // later retry sends it again.
                getDataManager().clearPendingSyncData()
                getDataManager().setLastSyncTime(System.currentTimeMillis())
                getMvpView().hideProgress()
                getMvpView().onConnectionChecked()
            }) {
                getMvpView().hideProgress()
                getMvpView().showToast(R.string.network_connection_failed)
            })
    }
}

/** The downloaded files of a course: lists, deletes and records plays to sync later. */
class OfflineDownloadFilesPresenter<V : OfflineDownloadFilesMvpView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), OfflineDownloadFilesMvpPresenter<V> {

    private var syncedDocuments = 0

    override fun loadContents(courseName: String?) {
        val contents = getDataManager().getOfflineContents()
        // A null course name returns every record.
        getMvpView().onContentsFetched(ArrayList(if (courseName == null) contents else contents.filter { it.courseName == courseName }))
    }

    override fun deleteContent(id: String?, courseName: String?) {
        // The path is looked up while the record still exists, so the file must be deleted before
        // deleteOfflineContent removes the record.
        getDataManager().getOfflineContents().firstOrNull { it.id == id }?.let { File(it.filePath).delete() }
        getDataManager().deleteOfflineContent(id)
        loadContents(courseName)
    }

    /** A play of a downloaded video reaches the backend with the next sync (OfflineSyncHelper). */
    override fun recordPlay(content: OfflineContent) {
        getDataManager().addPendingSyncItem(JsonObject().apply {
            addProperty("contentId", content.id)
            addProperty("courseId", content.courseId)
            // Milliseconds since the epoch at the moment of the play.
            addProperty("playedAt", System.currentTimeMillis())
        })
    }

    /** A DRM video's licence is renewed by a sync; once all `count` are done the list reloads. */
    override fun syncDocument(id: String, path: String, count: Int) {
        getCompositeDisposable().add(getDataManager().getPendingSyncData()
            .doOnSuccess { OfflineSyncHelper.syncPendingData(getDataManager(), it) }
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                // The counter spans calls: with count 3, the third success resets it to 0 and asks
                // the view to reload. A failed sync shows a toast and isn't counted.
                if (++syncedDocuments >= count) {
                    syncedDocuments = 0
                    getMvpView().fetchContents()
                }
            }) { getMvpView().showToast(R.string.network_connection_failed) })
    }
}
