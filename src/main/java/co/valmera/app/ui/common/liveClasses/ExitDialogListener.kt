/*
 * On confirm, finishes the given live classes activity and then dismisses the dialog; on cancel,
 * it only dismisses the dialog.
 */
package co.valmera.app.ui.common.liveClasses

import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener

class ExitDialogListener(private val dialog: CommonMessageDialog, private val activity: AgoraLiveClassesActivity) : ConfirmDialogListener {
    override fun onConfirm() {
        activity.finish()
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
