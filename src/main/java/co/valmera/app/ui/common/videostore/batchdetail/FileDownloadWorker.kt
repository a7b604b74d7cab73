/*
 * Downloads one URL to a file as a WorkManager job. enqueue packs the url and an optional file
 * name into the request's input data. doWork streams the response body to disk and reports the
 * file's absolute path under the key path. The WorkManager and request that enqueue returns let
 * the caller follow the job.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import co.valmera.app.utils.FileUtils
import java.io.File
import java.net.URL

/** Downloads a course file (such as a zip of its content) into the app's download folder in the background. */
class FileDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        // With no name given, the last path segment is used. For example, a url ending in
        // /notes.zip is saved as notes.zip.
        val name = inputData.getString(KEY_NAME) ?: url.substringAfterLast('/')
        val target = File(FileUtils.getDownloadDir(applicationContext) ?: applicationContext.filesDir, name)
        return try {
            target.parentFile?.mkdirs()
            URL(url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            Result.success(workDataOf(KEY_PATH to target.absolutePath))
        } catch (e: Exception) {
            // Deletes any partly written file so that a failed run leaves no truncated download
            // behind.
            target.delete()
            Result.failure()
        }
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_NAME = "name"
        private const val KEY_PATH = "path"

        fun enqueue(context: Context, url: String?, name: String?): Pair<WorkManager, WorkRequest> {
            val request = OneTimeWorkRequestBuilder<FileDownloadWorker>()
                .setInputData(workDataOf(KEY_URL to url, KEY_NAME to name)).build()
            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(request)
            return workManager to request
        }
    }
}
