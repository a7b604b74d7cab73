package co.valmera.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/** This install's device id (the Android id), sent with the organisation's login settings request. */
object DeviceUtils {
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
