package co.valmera.app.utils

import android.os.Build

object NotificationSupport {
    /** Android 13+ asks the user before an app may post notifications. */
    @JvmStatic
    fun isPermissionRequired(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
