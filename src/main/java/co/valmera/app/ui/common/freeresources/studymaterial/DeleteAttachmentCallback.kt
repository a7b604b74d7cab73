/*
 * Listens to a delete-confirmation dialog for one attachment. Confirm asks the fragment's view
 * model to delete it and closes the dialog, and cancel only closes the dialog.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener

class DeleteAttachmentCallback(private val dialog: CommonMessageDialog, private val fragment: StudyMaterialFragment,
private val attachment: Attachment) : ConfirmDialogListener {

    override fun onConfirm() {
        fragment.viewModel.deleteAttachment(attachment)
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
