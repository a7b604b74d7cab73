/*
 * Closes the given message dialog whichever button the user presses, confirm or cancel, and takes
 * no other action.
 */
package co.valmera.app.ui.common.liveClasses

import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener

class DismissDialogListener(private val dialog: CommonMessageDialog) : ConfirmDialogListener {
    override fun onConfirm() {
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
