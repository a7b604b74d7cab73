/*
 * Receives the result of a HarmfulAppChecker scan for the online player. When packages are found
 * and the scope is still active, it logs their names to Firebase Analytics, releases the player
 * and shows a non-cancelable warning. That warning's only button dismisses it and finishes the
 * activity. Otherwise the callback only writes a verbose log line.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import co.valmera.app.utils.HarmfulAppChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class HarmfulAppsCallback(private val scope: CoroutineScope, private val activity: OnlineExoPlayerActivity) :
    HarmfulAppChecker.Callback {
    override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
        // The isActive check skips all of the UI work if the scope was cancelled before the scan
        // reported back.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            FirebaseAnalytics.getInstance(activity).logEvent("recording", Bundle().apply {
                putString("app_name", harmfulPackageNames.joinToString())
            })
            activity.releasePlayer()
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString("\n"))
                .setCancelable(false)
                .setPositiveButton(
                    R.string.okay
                ) { dialog, _ -> dismissAndFinish(dialog) }.show()
        } else {
            Log.v(OnlineExoPlayerActivity::class.java.simpleName, "No harmful Package Found!")
        }
    }

    private fun dismissAndFinish(dialog: DialogInterface?) {
        dialog?.dismiss()
        activity.finish()
    }
}
