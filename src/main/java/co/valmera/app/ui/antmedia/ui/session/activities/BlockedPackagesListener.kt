/*
 * Reacts to the result of a blocked-package lookup for the live session screen. If the scope is
 * still active and names came back, it logs an analytics event and fills the activity's primary
 * dialog with those names. Otherwise it dismisses that dialog if it is showing and calls
 * stopSessionTimer.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Bundle
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import co.valmera.app.utils.BlockedPackagesFetcher
import co.valmera.app.utils.Logger

class BlockedPackagesListener(
    private val scope: CoroutineScope,
    private val activity: LiveSessionActivity
) : BlockedPackagesFetcher.Listener {
    override fun onBlockedPackagesFetched(harmfulPackageNames: List<String>) {
        // An empty list and an inactive scope both go to the else branch, so nothing is shown for
        // a finished scope even when names were found.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            Logger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: ABORT")
            FirebaseAnalytics.getInstance(activity).logEvent("recording", Bundle().apply {
                putString("app_name", harmfulPackageNames.joinToString())
            })

            // initWarningDialog runs before the getPrimaryDialog calls so that they set up and
            // show the warning dialog.
            activity.initWarningDialog()
            activity.getPrimaryDialog()?.setTitle(R.string.warning)
            activity.getPrimaryDialog()?.setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(
                separator = "\n"))
            activity.getPrimaryDialog()?.show()
        } else {
            Logger.d("@@LiveSessionActivity", "onBlockedPackagesFetched: AFFIRMATIVE")
            if (activity.getPrimaryDialog()?.isShowing == true) {
                activity.getPrimaryDialog()?.dismiss()
            }
            activity.stopSessionTimer()
        }
    }
}
