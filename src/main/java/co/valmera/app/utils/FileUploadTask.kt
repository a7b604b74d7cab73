package co.valmera.app.utils

import android.util.Base64
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/** Told how one file's upload went; called on the main thread. */
interface UploadCallback {
    fun onProgress(progress: Long)
    fun onSuccess(attachment: Attachment)
    fun onError(exception: Exception)
}

/**
 * Uploads one file to the backend's uploads and hands back the stored attachment (its url). A public upload (the
 * sign-up form's photo, before the user has a session) goes without the access token.
 */
class FileUploadTask(private val file: File, private val dataManager: DataManager, private val isPublic: Boolean = false) {

    private var callback: UploadCallback? = null
    private var disposable: Disposable? = null

    fun setUploadCallback(callback: UploadCallback) {
        this.callback = callback
    }

    fun execute() {
        disposable = Single.fromCallable {
            JsonObject().apply {
                addProperty("fileName", file.name)
                addProperty("format", file.extension)
                addProperty("content", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            }
        }.flatMap { if (isPublic) dataManager.uploadPublicAttachment(it) else dataManager.uploadAttachment(dataManager.getAccessToken(), it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback?.onProgress(100)
                callback?.onSuccess(it.data)
            }, { callback?.onError(it as? Exception ?: Exception(it)) })
    }

    fun cancel(mayInterrupt: Boolean) {
        disposable?.dispose()
    }
}
