/*
 * Receives the outcome of a role change request. On success it passes the participants, if not
 * null, to the view model's updateParticipant and logs. On error it only logs the description,
 * leaving the view model unchanged.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.antmedia.RoomParticipants
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import co.valmera.app.utils.Logger

class RoomRoleChangeListener(private val participants: RoomParticipants?, private val activity: LiveSessionActivity) : HMSActionResultListener {
    override fun onError(error: HMSException) {
        Logger.e("@@LiveSessionActivity", "changeRole to student: onError: ${error.description}")
    }

    override fun onSuccess() {
        participants?.let {
            activity.mLiveSessionViewModel.updateParticipant(it)
        }
        Logger.d("@@LiveSessionActivity", "changeRole to student: onSuccess:")
    }
}
