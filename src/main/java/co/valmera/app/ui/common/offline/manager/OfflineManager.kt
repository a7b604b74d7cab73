package co.valmera.app.ui.common.offline.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentManager
import androidx.media3.exoplayer.RenderersFactory
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.rx.RxBus
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.Executors

/**
 * Downloads course content to the app's files folder for offline use and keeps a record of each download
 * (DataManager.getOfflineContents), reporting status changes on the event bus; plays content that isn't
 * downloaded by streaming it.
 */
class OfflineManager(
    private val context: Context,
    private val dataManager: DataManager,
    private val eventBus: RxBus
) {
    /** A screen that lists downloads reloads them when they change. */
    interface Listener {
        fun fetchContents()
    }

    private val client = OkHttpClient()
    private val executor = Executors.newSingleThreadExecutor()
    private val inProgress = HashSet<String>()
    private var callback: (() -> Unit)? = null

    val downloadsFolder: File get() = File(context.filesDir, "offline").apply { mkdirs() }

    /** Called once a requested download has been taken on. */
    fun setCallback(callback: (() -> Unit)?) {
        this.callback = callback
    }

    fun isDownloadInProgress(uri: Uri): Boolean = synchronized(inProgress) { uri.toString() in inProgress }

    fun startDownload(
        manager: FragmentManager?, name: String?, uri: Uri, extension: String, renderersFactory: RenderersFactory?,
        isEncrypted: Boolean, host: Int?, contentId: String, courseId: Int?, itemType: Int?, courseName: String? = null
    ) {
        val isDocument = itemType == AppConstants.ContentType.DOCUMENT.value
        val content = OfflineContent().apply {
            id = contentId
            title = name
            path = uri.toString()
            this.host = (host ?: 0).toString()
            this.courseId = courseId?.toString()
            this.courseName = courseName ?: courseId?.toString()
            dataId = contentId
            assetId = uri.lastPathSegment
            type = itemType?.toString()
            this.isEncrypted = if (isEncrypted) "1" else "0"
            mimeType = if (isDocument) "application/pdf" else "video/mp4"
            filePath = File(downloadsFolder, contentId + if (isDocument) ".pdf" else extension).path
            status = 0
            createdAt = System.currentTimeMillis()
        }
        synchronized(inProgress) { inProgress.add(content.path) }
        dataManager.saveOfflineContent(content)
        eventBus.send(DownloadUpdateSocketEvent())
        callback?.invoke()
        executor.execute { download(content) }
    }

    private fun download(content: OfflineContent) {
        setStatus(content, 2)
        try {
            // The course the download was started from names it and says when its access ends.
            content.courseId?.toIntOrNull()?.let { dataManager.getStoreCourseDetails(it).blockingGet().data }?.let {
                content.courseName = it.name
                content.expiryDateCourse = it.expiryDate
            }
            client.newCall(Request.Builder().url(content.path).build()).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP " + response.code)
                File(content.filePath).outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            }
            content.size = File(content.filePath).length()
            setStatus(content, 3)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            File(content.filePath).delete()
            setStatus(content, 4)
        } finally {
            synchronized(inProgress) { inProgress.remove(content.path) }
        }
    }

    private fun setStatus(content: OfflineContent, status: Int) {
        content.status = status
        // A download removed meanwhile stays removed.
        if (dataManager.getOfflineContents().none { it.id == content.id }) { File(content.filePath).delete(); return }
        dataManager.saveOfflineContent(content)
        eventBus.send(DownloadSocketEvent(content.id, status))
    }

    /** Streams content that isn't on the device. */
    fun playVideo(
        manager: FragmentManager, title: String?, uri: Uri, extension: String, renderersFactory: RenderersFactory?,
        isEncrypted: Boolean, host: Int, contentId: String?, courseId: Int, type: Int
    ) {
        context.startActivity(
            Intent(context, OnlineExoPlayerActivity::class.java).setData(uri).putExtra("PARAM_TITLE", title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Deletes every downloaded file and its record (the organisation deletes offline data on logout). */
    fun deleteAllDownloads() {
        downloadsFolder.deleteRecursively()
        dataManager.getOfflineContents().forEach { dataManager.deleteOfflineContent(it.id) }
        eventBus.send(DownloadUpdateSocketEvent())
    }

    /** Bytes the downloads take on the device. */
    fun getUsedStorage(): Long = downloadsFolder.listFiles()?.sumOf { it.length() } ?: 0L
}
