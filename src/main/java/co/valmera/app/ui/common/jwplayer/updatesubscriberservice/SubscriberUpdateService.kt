/*
 * Runs once per start intent on the IntentService worker thread. It reads the push token and
 * access token from the application's DataManager and posts them synchronously.
 */
package co.valmera.app.ui.common.jwplayer.updatesubscriberservice

import android.app.IntentService
import android.content.Intent
import co.valmera.app.ValmeraApplication
import co.valmera.app.utils.ErrorLogger
import com.google.gson.JsonObject

/** After a sign-in (PARAM_TYPE 4) registers this device's push token for the signed-in user, so pushes reach them. */
class SubscriberUpdateService : IntentService("SubscriberUpdateService") {

    override fun onHandleIntent(intent: Intent?) {
        val dataManager = (application as ValmeraApplication).dataManager
        val token = dataManager.getPushToken()
        // A missing intent, another PARAM_TYPE, no stored token or no signed-in user ends the work
        // without a request.
        if (intent?.getIntExtra("PARAM_TYPE", 0) != 4 || token == null || !dataManager.isLoggedIn()) return
        val body = JsonObject().apply {
            addProperty("deviceType", "android")
            addProperty("deviceToken", token)
        }
        try {
            // blockingGet is acceptable here because onHandleIntent runs off the main thread.
            // Failures arrive as RuntimeException and are only logged.
            dataManager.sendDeviceToken(dataManager.getAccessToken(), body).blockingGet()
        } catch (e: RuntimeException) {
            ErrorLogger.logException(e)
        }
    }
}
