/*
 * Logs whether a session store action succeeded or failed. The error passed to onError is not
 * read, so a failure leaves only a debug log line.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import co.valmera.app.utils.Logger

class SessionStoreListener : HMSActionResultListener {
    override fun onError(error: HMSException) {
        Logger.d("@@LiveSessionActivity", "Session Store: HMSActionResultListener got fails")
    }

    override fun onSuccess() {
        Logger.d("@@LiveSessionActivity", "Session Store: HMSActionResultListener set successfully")
    }
}
