package co.valmera.app.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File
import java.net.URL

/** What a file download reports, on the main thread: its progress, its failure, or the path of the downloaded file. */
interface DownloadListener {
    fun onProgress(requestId: Int, fileUrl: String, downloaded: Long, fileSize: Long, progress: Int)
    fun onFailure(requestId: Int, fileUrl: String, error: String?)
    fun onComplete(requestId: Int, fileUrl: String, filePath: String?, isEncrypted: Int?)
}

/** Downloads an attachment into the app's download folder, under its file name (or its address's last part). */
object FileDownloadHelper {

    private val main = Handler(Looper.getMainLooper())

    fun getDownloadedFile(context: Context, attachment: Attachment): File =
        File(FileUtils.getDownloadDir(context) ?: context.filesDir,
            attachment.fileName ?: Uri.parse(attachment.url).lastPathSegment ?: attachment.id.toString())

    fun isFileDownloaded(context: Context, attachment: Attachment) = getDownloadedFile(context, attachment).exists()

    /** A file allowed outside the app is saved as it is; any other is kept for the app's own viewer (not encrypted here: 0). */
    fun download(context: Context, attachment: Attachment, allowOutside: Int?, listener: DownloadListener) {
        val url = attachment.url.orEmpty()
        val target = getDownloadedFile(context, attachment)
        val part = File(target.path + ".part")
        Thread {
            try {
                target.parentFile?.mkdirs()
                val connection = URL(url).openConnection()
                val size = connection.contentLengthLong
                var done = 0L
                connection.getInputStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            if (size > 0) main.post { listener.onProgress(attachment.id, url, done, size, (done * 100 / size).toInt()) }
                        }
                    }
                }
                if (!part.renameTo(target)) throw java.io.IOException("Could not save ${target.name}")
                main.post { listener.onComplete(attachment.id, url, target.absolutePath, 0) }
            } catch (e: Exception) {
                part.delete()
                target.delete()
                main.post { listener.onFailure(attachment.id, url, e.message) }
            }
        }.start()
    }
}
