package co.valmera.app.ui.common.offline.player

import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import callbacks.ConfirmDialogListener

class CommonMessageDialogListener(
    private val dialog: CommonMessageDialog,
    private val activity: OnlineExoPlayerActivity
) : ConfirmDialogListener {

    /**
     * The dialog is dismissed before finishOnUnAuth runs on the activity; cancelling does nothing.
     */
    override fun onConfirmed() {
        dialog.dismiss()
        activity.finishOnUnAuth()
    }

    override fun onCancelled() {

    }

}
