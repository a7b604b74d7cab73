/*
 * Decides what follows after a snackbar closes. It relays the no_internet_error string when
 * hasInternet is true but the room is not connected. Otherwise, for a tutor with a muted mic, it
 * re-shows the indefinite muted-mic snackbar unless the current poll id already equals that text.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class SnackbarCallback(private val activity: LiveSessionActivity) : BaseTransientBottomBar.BaseCallback<Snackbar>() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        // A consecutive dismissal means a newer snackbar replaced this one, so no follow-up is
        // shown.
        if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE) {
            return
        }

        if (activity.hasInternet() && !activity.mLiveSessionViewModel.isRoomConnected()) {
            activity.relayFl(activity.getString(R.string.no_internet_error))
            return
        }

        if (activity.mLiveSessionViewModel.isTutorMicMuted() &&
            activity.getCurrentPollId() != activity.getString(R.string.tutor_muted_mic)) {

            // Re-shown only when no snackbar is visible and the user is a tutor.
            if (activity.getSnackbar()?.isShown == false && activity.isTutor()) {
                activity.showSnackbar(activity.getString(R.string.tutor_muted_mic), Snackbar.LENGTH_INDEFINITE, 108)
            }
        }
    }

    override fun onShown(transientBottomBar: Snackbar?) {
        super.onShown(transientBottomBar)
    }
}
