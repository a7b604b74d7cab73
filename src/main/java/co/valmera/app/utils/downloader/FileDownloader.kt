/*
 * Streams a URL on RxJava's io scheduler into a ".part" file and renames it to the final name, so
 * the target file appears only once the copy has finished. The listener hears the outcome on the
 * main thread.
 */
package co.valmera.app.utils.downloader

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL

/** Told on the main thread when a download ends. */
interface DownloadListener {
    fun onDownloadComplete()
    fun onError(error: DownloadError)
}

class DownloadError(val cause: Throwable)

/** Downloads a URL into a file of a folder: `FileDownloader.create(url, dir, name).build().enqueue(listener)`. */
class FileDownloader private constructor(private val url: String, private val dir: File, private val name: String) {

    /**
     * Returns the same instance; there is nothing further to set.
     */
    fun build(): FileDownloader = this

    fun enqueue(listener: DownloadListener) {
        Completable.fromAction {
            dir.mkdirs()
            val target = File(dir, name)
            // "notes.pdf" streams into "notes.pdf.part" first.
            val part = File(dir, "$name.part")
            URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            // A failed rename throws IllegalStateException, which reaches onError like a network
            // failure.
            if (!part.renameTo(target)) error("Could not save $name")
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onDownloadComplete() }, { listener.onError(DownloadError(it)) })
    }

    companion object {
        @JvmStatic
        fun create(url: String, dir: File, name: String) = FileDownloader(url, dir, name)
    }
}
