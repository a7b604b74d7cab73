/*
 * Confirming dismisses the given dialog and then calls the player activity's finishOnUnAuth, while
 * cancelling does nothing.
 */
package co.valmera.app.ui.common.offline.player

import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener

class CommonMessageDialogListener(
    private val dialog: CommonMessageDialog,
    private val activity: OnlineExoPlayerActivity
) : ConfirmDialogListener {

    override fun onConfirm() {
        dialog.dismiss()
        activity.finishOnUnAuth()
    }

    override fun onCancel() {

    }

}
