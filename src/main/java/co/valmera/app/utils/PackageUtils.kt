package co.valmera.app.utils

import android.content.pm.PackageManager

object PackageUtils {
    /** True when the package is installed on this device. */
    @JvmStatic
    fun isInstalled(packageManager: PackageManager, packageName: String): Boolean = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
