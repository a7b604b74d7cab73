package co.valmera.app.ui.updateApk

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import co.valmera.app.ValmeraApplication

/** The APK build's own update: compare versions, offer the update sheet, download the organisation's APK. */
object ApkUpdateUtils {

    /** 1 when [first] is the newer version, -1 when [second] is, 0 when equal ("1.4.10" > "1.4.9"); null counts as 0.0. */
    @JvmStatic
    fun compareVersions(first: String?, second: String?): Int {
        val a = first.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        val b = second.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    @JvmStatic
    fun isNewerVersion(latest: String?, current: String?): Boolean = compareVersions(latest, current) == 1

    /** Whether this app may install APKs (Android 8+: the user allowed installs from this source). */
    @JvmStatic
    fun canInstallApks(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        ValmeraApplication.context.packageManager.canRequestPackageInstalls()

    @JvmStatic
    fun canInstallUnknownApps(): Boolean = canInstallApks()

    /** The update sheet: forced (1) or optional (0), or the allow-installs prompt. */
    @JvmStatic
    fun createUpdateSheet(forceUpdate: Int, context: Context, listener: ApkUpdateSheetListener?, unknownSources: Boolean) =
        ApkUpdateBottomSheetFragment.newInstance(
            context.getString(if (unknownSources) R.string.allow_app_install_from_this_source else R.string.app_update_available_without_exclamation),
            context.getString(if (unknownSources) R.string.enable_install_unknown_sources else R.string.update_app_info),
            null, null, listener, forceUpdate, unknownSources)

    @JvmStatic
    fun createApkUpdateSheet(forceUpdate: Int, context: Context, listener: ApkUpdateSheetListener?) =
        createUpdateSheet(forceUpdate, context, listener, false)

    /** Downloads the APK of [version] from [url] with the system's download manager; the sheet closes. */
    @JvmStatic
    fun downloadAndInstall(version: String?, url: String?, sheet: ApkUpdateBottomSheetFragment?, activity: FragmentActivity,
                           listener: ApkUpdateSheetListener?) {
        sheet?.dismissAllowingStateLoss()
        if (url.isNullOrEmpty()) return
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(activity.getString(R.string.app_name) + " " + version.orEmpty())
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "update-${version.orEmpty()}.apk")
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)?.enqueue(request)
        (activity.application as ValmeraApplication).dataManager.setDownloadedApk(version, url)
    }

    @JvmStatic
    fun startApkDownload(version: String?, url: String?, sheet: ApkUpdateBottomSheetFragment?, activity: FragmentActivity,
                         listener: ApkUpdateSheetListener?) = downloadAndInstall(version, url, sheet, activity, listener)
}
