/*
 * Handles the two buttons of a confirmation dialog. Confirming calls leaveRoom and then
 * closeSession on the activity before dismissing, while cancelling only dismisses.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener

class DialogActionListener(private val dialog: CommonMessageDialog, private val activity: LiveSessionActivity) : ConfirmDialogListener {
    override fun onConfirm() {
        activity.leaveRoom()
        activity.closeSession()
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
