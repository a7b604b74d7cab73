/*
 * Handles the two buttons of the dialog for withdrawing a raised hand. Cancel only dismisses the
 * dialog. Confirm sends a withdraw status through the activity's view model and flags a pending
 * stage exit if the user is on stage. It then hides the hand-raise icon, shows a toast and
 * disables hand raising. If the live session has started, it resumes playback, and it ends by
 * resetting the activity's hand-raise state.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.HandRaiseRequest
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener
import co.valmera.app.utils.ViewUtils

internal class WithdrawDialogListener(
    private val dialog: CommonMessageDialog,
    private val activity: LiveSessionActivity
) : ConfirmDialogListener {

    override fun onCancel() {
        dialog.dismiss()
    }

    override fun onConfirm() {
        val mLiveSessionViewModel = activity.mLiveSessionViewModel
        mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseRequest.HR_REQ_WITHDRAW)
        val mLiveSessionViewModel2 = activity.mLiveSessionViewModel
        if (mLiveSessionViewModel2.isOnStage()) {
            activity.isStageExitPending = true
        }
        val binding = activity.binding
        // If the binding or the icon is null, hiding is skipped and the rest still runs.
        binding?.ivHandRaise?.let { ViewUtils.hide(it) }
        val string = activity.getString(R.string.hand_raise_request_has_been_withdrawn)
        activity.showToastMessage(
            string,
            R.drawable.ic_new_hand_raise_message
        )
        dialog.dismiss()
        val mLiveSessionViewModel3 = activity.mLiveSessionViewModel
        mLiveSessionViewModel3.setHandRaiseEnabled(false)
        val mLiveSessionViewModel4 = activity.mLiveSessionViewModel
        if (mLiveSessionViewModel4.isLiveStarted()) {
            // Playback resumes in a new coroutine on the main dispatcher, not directly inside this
            // callback.
            CoroutineScope(Dispatchers.Main).launch {
                ResumePlaybackTask(
                    activity
                ).run()
            }
        }
        val mLiveSessionViewModel5 = activity.mLiveSessionViewModel
        val mLiveSessionViewModel6 = activity.mLiveSessionViewModel
        mLiveSessionViewModel5.setHandRaiseId(mLiveSessionViewModel6.getHandRaiseId())
        activity.resetHandRaiseState()
        dialog.dismiss()
    }
}
