/*
 * Handles queued intents one at a time on IntentService's worker thread. For each intent it
 * injects a presenter through Dagger, attaches the service as the presenter's view, and then
 * either saves the passed referrer or posts the stored UTM data, depending on the action. onCreate
 * first puts the service in the foreground with a minimal notification, which matches how
 * UtmReceiver starts it. setIntentRedelivery(true) asks the system to redeliver the last intent if
 * the process dies before onHandleIntent returns. onDestroy detaches the presenter only if
 * injection ever ran.
 */
package co.valmera.app.ui.common.splash.updateUtm

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import co.valmera.app.ValmeraApplication

import co.valmera.app.di.component.DaggerServiceComponent
import co.valmera.app.di.module.ServiceModule

import javax.inject.Inject

class UtmUpdateService : IntentService(TAG) {

    /**
     * The fixed notification id and channel id are reused each time the service is created.
     */
    private val notificationId: Int = 111
    private val channelId: String = "UPDATE_SERVICE_NOTIFICATION_ID"

    init {
        setIntentRedelivery(true)
    }

    @Inject
    lateinit var presenter: UtmPresenter

    private fun injectDependencies() {
        DaggerServiceComponent.builder().serviceModule(ServiceModule(this))
            .appComponent((application as ValmeraApplication).getAppComponent()).build().inject(this)
    }

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the required foreground notification as unobtrusive as the
            // platform allows.
            val channel = NotificationChannel(channelId, "New Install", NotificationManager.IMPORTANCE_MIN)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
        // A service started with startForegroundService must call startForeground promptly, or the
        // system stops the app.
        startForeground(notificationId, notification)
    }

    override fun onDestroy() {
        // presenter is lateinit and is set only inside onHandleIntent, so reading it before any
        // intent was handled would throw.
        if (::presenter.isInitialized) {
            presenter.onDetach()
        }
        super.onDestroy()
    }

    override fun onHandleIntent(intent: Intent?) {
        // Injection runs once per intent, so each intent builds a fresh component and replaces the
        // previous presenter.
        injectDependencies()
        presenter.attachView(this)

        try {
            // ACTION_SAVE_UTM keeps the referrer a broadcast brought, ACTION_POST_UTM sends it. Any other action,
            // or a null intent, only injects and attaches.
            when (intent?.action) {
                ACTION_SAVE_UTM -> {
                    presenter.saveUtm(intent.getStringExtra(PARAM_UTM_DATA))
                }
                ACTION_POST_UTM -> {
                    presenter.postUtm()
                }
            }
        } catch (e: Exception) {
            // Failures are only written to the debug log, using PARAM_UTM_DATA as the tag. They
            // are not rethrown, so the intent still counts as handled and is not redelivered.
            if (!TextUtils.isEmpty(e.message)) {
                Log.d(PARAM_UTM_DATA, e.message.orEmpty())
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
    }

    companion object {
        const val ACTION_SAVE_UTM = "ACTION_SAVE_UTM"
        const val ACTION_POST_UTM = "ACTION_POST_UTM"
        const val PARAM_UTM_DATA = "PARAM_UTM_DATA"
        const val TAG = "UtmUpdateService"
    }
}
