/*
 * Keeps the store page's download records in the app's offline store. Through LiveData it
 * publishes to the page a progress object, the list of downloaded ids, and the access token on
 * refresh. Each change goes through save, which updates or creates the record for an id and then
 * republishes the downloaded list, so the list matches the store after every change made here.
 */
package co.valmera.app.ui.common.videostore.webview

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The store web page's side in the app: the downloads it starts (kept with the app's offline downloads, status -1 none,
 * 0 pending, 3 downloaded), their progress and list for the page, the buyer's state, and the access token it calls with.
 */
class LiveSessionViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val progressLiveData = MutableLiveData<JsonObject>()
    private val offlineListLiveData = MutableLiveData<JsonArray>()
    private val tokenRefreshLiveData = MutableLiveData<String>()
    private var refreshing = false
    private var selectedCourseId: String? = null

    fun getProgressLiveData(): LiveData<JsonObject> = progressLiveData
    fun getOfflineListLiveData(): LiveData<JsonArray> = offlineListLiveData
    fun getTokenRefreshLiveData(): LiveData<String> = tokenRefreshLiveData
    fun getDataManager() = dataManager
    fun getAccessToken(): String? = dataManager.getAccessToken()

    /** The retry layout offers the downloads when there are some to open offline. */
    fun isOfflineEnabled(): Boolean = dataManager.getOfflineContents().isNotEmpty()

    /**
     * Builds the progress object the page is sent; id 7 at progress 40 with status 0 gives an
     * object with id 7, the url, status 0 and progress 40.
     */
    fun getProgressData(id: Int, url: String?, status: Int, progress: Int) = JsonObject().apply {
        addProperty("id", id)
        addProperty("url", url)
        addProperty("status", status)
        addProperty("progress", progress)
    }

    /**
     * Ids are compared as strings, and an id with no record gives -1.
     */
    fun getDownloadStatus(id: String): Int = dataManager.getOfflineContents().firstOrNull { it.id == id }?.status ?: -1

    private fun save(id: String, update: OfflineContent.() -> Unit) {
        // An id with no record gets a fresh OfflineContent carrying only that id before the update
        // runs.
        val content = dataManager.getOfflineContents().firstOrNull { it.id == id } ?: OfflineContent().apply { this.id = id }
        dataManager.saveOfflineContent(content.apply(update))
        // Setting value needs the main thread, so every caller of save must be on it. Only status
        // 3 records are listed: after markPending("12") the list leaves 12 out until
        // markDownloaded sets 3.
        offlineListLiveData.value = JsonArray().apply {
            dataManager.getOfflineContents().filter { it.status == 3 }.forEach { add(it.id) }
        }
    }

    fun markPending(id: String) = save(id) { status = 0 }

    fun markDownloaded(courseId: Int?, id: Int, type: Int?) = save(id.toString()) {
        status = 3
        this.courseId = courseId?.toString()
        this.type = type?.toString()
    }

    fun enqueueDownload(content: ContentBaseModel) = save(content.id.toString()) {
        title = content.name
        courseId = content.courseId?.toString()
        type = content.type?.toString()
        // A content without a status is recorded as pending (0).
        status = content.status ?: 0
    }

    fun onDownloadComplete(content: ContentBaseModel, path: String?) = save(content.id.toString()) {
        title = content.name
        filePath = path
        // The status is taken from the content as it stands; it is not set to 3 here.
        status = content.status
    }

    fun selectCourse(courseId: String) {
        selectedCourseId = courseId
    }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    /** The page asked for fresh data: it gets the current access token to call with. */
    fun fetchLatestData() {
        // Posting the token is what answers the page's refresh. The flag is cleared first so it
        // already reads false when observers run, since setting value calls them at once.
        refreshing = false
        tokenRefreshLiveData.value = dataManager.getAccessToken()
    }
}
