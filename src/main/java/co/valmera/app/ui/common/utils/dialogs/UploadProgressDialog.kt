/*
 * Uploads the given paths in order once show is called, sending each file as JSON with its name,
 * extension and Base64 content. concatMapSingle runs one upload at a time and keeps results in
 * path order, and the counter updates after each file. A failed file becomes a placeholder
 * attachment instead of an error, so unless the user cancels, the stream completes and
 * onUploadComplete gets one attachment per path.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import android.util.Base64
import android.view.LayoutInflater
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.DialogUploadProgressBinding
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Uploads local files one after another, showing "n of m". Each file comes back as an attachment: with its url and
 * isUploaded 1 when stored, or with its local path and isUploaded 2 when its upload failed. Cancel stops the uploads.
 */
class UploadProgressDialog(
    context: Context,
    private val paths: ArrayList<String>,
    private val dataManager: DataManager,
    private val listener: UploadProgressListener,
    isCancelable: Boolean = false
) : AppCompatDialog(context) {

    interface UploadProgressListener {
        fun onUploadComplete(attachmentsArray: ArrayList<Attachment>)
        fun onUploadCancelled()
    }

    private val binding = DialogUploadProgressBinding.inflate(LayoutInflater.from(context))
    private var disposable: Disposable? = null

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
        // Defaults to false, so back presses and outside taps do not close it; only the cancel
        // button does.
        setCancelable(isCancelable)
        binding.btnCancel.setOnClickListener {
            // Disposing first stops the remaining uploads and the completion handler, so
            // onUploadCancelled is the only callback the listener gets.
            disposable?.dispose()
            dismiss()
            listener.onUploadCancelled()
        }
    }

    override fun show() {
        super.show()
        // A new list on each show, filled only on the main thread in doOnSuccess.
        val uploaded = ArrayList<Attachment>()
        showProgress(0)
        // Subscribed on io, so files are read and encoded off the main thread. Each result
        // switches to main before it touches the list and the view.
        disposable = Observable.fromIterable(paths)
            .concatMapSingle { path -> upload(path).observeOn(AndroidSchedulers.mainThread()).doOnSuccess {
                uploaded.add(it)
                showProgress(uploaded.size)
            } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {}, {
                // The error handler is empty. Because each file recovers through onErrorReturn,
                // completion is how a run ends.
                dismiss()
                listener.onUploadComplete(uploaded)
            })
    }

    private fun showProgress(done: Int) {
        // With 2 of 5 files done, the string gets 2 and 5; the first call shows 0 of paths.size.
        binding.tvProgress.text = context.getString(R.string.uploading_x_of_y, done, paths.size)
    }

    /**
     * Failures in reading, encoding, the request or reading response.data all become an Attachment
     * with an empty url, the local path, the file name and isUploaded 2. On success, the returned
     * data gets localPath and isUploaded 1.
     */
    private fun upload(path: String): Single<Attachment> {
        val file = File(path)
        return Single.fromCallable {
            JsonObject().apply {
                addProperty("fileName", file.name)
                // extension is the text after the last dot, or empty if there is none; for
                // report.pdf it is pdf.
                addProperty("format", file.extension)
                addProperty("content", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            }
        }.flatMap { dataManager.uploadAttachment(dataManager.getAccessToken(), it) }
            .map { response -> response.data.also { it.localPath = path; it.isUploaded = 1 } }
            .onErrorReturn { Attachment().apply { url = ""; localPath = path; fileName = file.name; isUploaded = 2 } }
    }
}
