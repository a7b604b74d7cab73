/*
 * Keeps screen capture in a foreground service with an ongoing notification, and ends it on a
 * "STOP" start command or when the app's task is removed. On Android O and later onCreate creates
 * a silent notification channel and goes foreground immediately; below O no foreground call is
 * made. Binding returns a binder with no methods of its own.
 */
package co.valmera.app.ui.antmedia.ui.session.screensharing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.annotation.RequiresApi

import co.valmera.app.R

import androidx.core.app.NotificationCompat

class ScreenCaptureService : Service() {
    var notificationManager: NotificationManager? = null
    var channelId = "utils.ScreenCaptureService"
    var channelName = "screen_capture"
    val notificationId = 101
    var binder: IBinder = LocalBinder()

    /**
     * Creating a channel whose id already exists does not reset it, so changes to importance here
     * do not reach devices that already have the channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createNotificationChannel(): String {
        val chan = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager!!.createNotificationChannel(chan)
        return channelId
    }

    fun startForegroundNotification() {
        var notification: Notification? = null
        // The channel id comes from createNotificationChannel, which needs API O; onCreate only
        // calls this behind that check.
        notification = NotificationCompat.Builder(
            applicationContext,
            createNotificationChannel()
        )
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentText(getString(R.string.screen_capture_started))
            .setPriority(2)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        startForeground(notificationId, notification)
    }

    fun stopCapture() {
        // Passing true also removes the notification when leaving the foreground state.
        stopForeground(true)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    internal class LocalBinder : Binder()

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        intent?.let {
            when (it.action) {
                "STOP" -> stopCapture()
                else -> {}
            }
        }
        // The system will not recreate the service after killing it; capture has to be started
        // again explicitly.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        println("onTaskRemoved called")
        super.onTaskRemoved(rootIntent)
       stopCapture()
    }

}
