/*
 * A dialog that downloads url into the file FileUtils.getFile gives for fileName, starting when
 * show is called. If getFile gives no file or the file already exists, it stops with code 1001.
 * Otherwise it streams the response to disk on io and reports on the main thread, in the order
 * onDownloadStarted, then success or failure. A failed or cancelled download deletes the target
 * file. Both factory methods only construct the dialog, and the caller must still call show.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import co.valmera.app.R
import co.valmera.app.databinding.DialogUploadProgressBinding
import co.valmera.app.utils.FileUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL

/**
 * Downloads a video into the app's download folder under the given file name, showing its progress. A name already
 * taken fails with code 1001 (the caller retries under a numbered name); Cancel stops the download.
 */
class VideoDownloader private constructor(
    context: Context,
    private val fileName: String,
    private val url: String,
    private val listener: DownloadListener
) : AppCompatDialog(context) {

    /** Callers listen under either set of names; each event is sent to both. */
    interface DownloadListener {
        fun onDownloadStarted() {}
        /**
         * These defaults pass each event on to the other name. An implementer who overrides
         * onDownloadSuccess without calling super stops onDownloaded from running.
         */
        fun onDownloadSuccess(file: File) = onDownloaded(file)
        fun onDownloadFailure(message: String?, code: Int) = onFailed(message, code)
        fun onDownloaded(videoPath: File) {}
        fun onFailed(message: String?, errorCode: Int) {}
        fun onCancelled() {}
    }

    private val binding = DialogUploadProgressBinding.inflate(LayoutInflater.from(context))
    private var disposable: Disposable? = null

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
        // Back presses and outside taps are ignored; only the cancel button stops the download.
        setCancelable(false)
        binding.btnCancel.setOnClickListener {
            // Disposing runs doOnDispose, which deletes the target file, and the listener then
            // hears only onCancelled.
            disposable?.dispose()
            dismiss()
            listener.onCancelled()
        }
    }

    override fun show() {
        super.show()
        binding.tvProgress.text = context.getString(R.string.downloading_file) + " " + fileName
        val target = FileUtils.getFile(context, fileName)
        // A null file from getFile is reported the same way as a name already taken, both with
        // code 1001.
        if (target == null || target.exists()) {
            dismiss()
            listener.onDownloadFailure(context.getString(R.string.file_already_exists), 1001)
            return
        }
        listener.onDownloadStarted()
        disposable = Single.fromCallable {
            // Creates the download folder if needed. If that fails, opening the output stream
            // below throws, and the error handler reports the failure.
            target.parentFile?.mkdirs()
            // use closes both streams even when the copy throws.
            URL(url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            target
        }.doOnDispose { target.delete() }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            dismiss()
            listener.onDownloadSuccess(it)
        }, {
            target.delete()
            dismiss()
            // Code 0 covers any exception during the download and keeps it apart from the 1001
            // name clash.
            listener.onDownloadFailure(it.message ?: context.getString(R.string.download_failed), 0)
        })
    }

    companion object {
        /**
         * show and download are identical: each returns a dialog that has not been shown yet.
         */
        fun show(context: Context, fileName: String, url: String, listener: DownloadListener) =
            VideoDownloader(context, fileName, url, listener)

        fun download(context: Context, fileName: String, url: String, listener: DownloadListener) =
            VideoDownloader(context, fileName, url, listener)
    }
}
