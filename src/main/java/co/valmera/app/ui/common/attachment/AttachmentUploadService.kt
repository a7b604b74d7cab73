/*
 * Runs a notification send as a started service, so it can finish after the screen that started it
 * has closed. onStartCommand parses the JSON body. When a photo path is given, it uploads the
 * first photo with FileUploadTask and adds the stored url and file name to the body before
 * sending; otherwise it sends at once. send picks the data-manager call by tag, and finish shows
 * any message as a toast and stops this start. Pending calls are disposed in onDestroy.
 */
package co.valmera.app.ui.common.attachment

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.utils.FileUploadTask
import co.valmera.app.utils.UploadCallback
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Sends in the background what a screen hands over in PARAM_BUNDLE after the screen has closed: uploads its photo
 * (PARAM_PHOTOS) first and puts the stored url in the JSON body (PARAM_JSON_OBJECT), then makes the call that
 * PARAM_API_TAG names (a new notification, or an edit of PARAM_ID); the outcome shows as a toast.
 */
class AttachmentUploadService : Service() {

    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bundle = intent?.getBundleExtra("PARAM_BUNDLE")
        if (bundle == null) {
            // stopSelf(startId) stops the service only if no later start has arrived, so another
            // send still in progress keeps running.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A missing body becomes an empty JSON object; text that is not a JSON object makes
        // parseString or asJsonObject throw.
        val body = JsonParser.parseString(bundle.getString("PARAM_JSON_OBJECT") ?: "{}").asJsonObject
        val photo = bundle.getStringArrayList("PARAM_PHOTOS")?.firstOrNull()
        // Deferred so the direct path and the upload callback share one send with the same tag, id
        // and body.
        val send = { send(bundle.getString("PARAM_API_TAG"), bundle.getString("PARAM_ID"), body, startId) }
        if (photo == null) {
            send()
        } else {
            val task = FileUploadTask(File(photo), (application as ValmeraApplication).dataManager)
            task.setUploadCallback(object : UploadCallback {
                override fun onProgress(progress: Long) {}

                override fun onSuccess(attachment: Attachment) {
                    body.addProperty("imageUrl", attachment.url)
                    body.addProperty("imageName", File(photo).name)
                    send()
                }

                override fun onError(exception: Exception) = finish(getString(R.string.api_default_error), startId)
            })
            task.execute()
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted, and an
        // unfinished send is dropped.
        return START_NOT_STICKY
    }

    private fun send(tag: String?, id: String?, body: JsonObject, startId: Int) {
        val dataManager = (application as ValmeraApplication).dataManager
        // An unknown or missing tag makes no call; finish gets no message, so the service stops
        // without a toast.
        val call: Single<JsonObject> = when (tag) {
            "API_CREATE_EDIT_NEW_NOTIFICATION" -> dataManager.updateNotification(id, body)
            "API_CREATE_NEW_NOTIFICATION" -> dataManager.createNotification(body)
            else -> return finish(null, startId)
        }
        // The toast shows the response's message field; any failure shows the default error
        // instead.
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ finish(it.get("message")?.asString, startId) }, { finish(getString(R.string.api_default_error), startId) }))
    }

    private fun finish(message: String?, startId: Int) {
        if (!message.isNullOrEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        stopSelf(startId)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
