/*
 * Builds, without showing, a dialog whose Share button sends a plain-text invitation through the
 * system chooser, tagged with the data's event source; Cancel just closes it. The caller must call
 * show() on the returned dialog.
 */
package co.valmera.app.ui.common.appSharability

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** Asks the user to share the app after an action (data says which); Share opens the system share sheet. */
object AppSharingDialog {

    fun newInstance(activity: Activity, data: AppSharingData, listener: AppSharingListener?): AlertDialog =
        AlertDialog.Builder(activity)
            .setMessage(R.string.share_the_app_message)
            .setPositiveButton(R.string.share) { _, _ ->
                val text = activity.getString(R.string.share_the_app_text, activity.applicationInfo.loadLabel(activity.packageManager))
                // The app's label from the package manager fills the share text's placeholder.
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text).putExtra("eventSource", data.eventSource), null))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
