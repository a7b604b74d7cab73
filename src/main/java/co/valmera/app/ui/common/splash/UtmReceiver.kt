/*
 * Receives a broadcast that may carry a "referrer" extra, passes that string to UtmUpdateService
 * under ACTION_SAVE_UTM, and then hands the same intent to the analytics campaign receiver. The
 * service is started as a foreground service on Android O and later, which is why the service
 * calls startForeground in its own onCreate. Any exception is logged and swallowed, so a bad
 * broadcast does not crash the app.
 */
package co.valmera.app.ui.common.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService.Companion.ACTION_SAVE_UTM
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService.Companion.PARAM_UTM_DATA

import com.google.android.gms.analytics.CampaignTrackingReceiver

import co.valmera.app.utils.ErrorLogger

class UtmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val extras = intent.extras
            if (extras != null) {
                var referrer = extras.getString("referrer")
                // A missing referrer is sent as an empty string, so the service always receives a
                // non-null extra.
                if (referrer == null) referrer = ""

                val intentService = Intent(context, UtmUpdateService::class.java)
                intentService.action = ACTION_SAVE_UTM
                intentService.putExtra(PARAM_UTM_DATA, referrer)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(intentService)
                else context.startService(intentService)
            }
            // forward the broadcast to CampaignTrackingReceiver as well
            CampaignTrackingReceiver().onReceive(context, intent)

        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
}
