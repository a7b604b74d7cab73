/*
 * Completes a file rename. The dialog edits only the part of the name before the suffix, and
 * confirm appends the stored suffix before the view model renames the attachment at the given list
 * position.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener

class RenameDialogCallback(private val dialog: CommonInputDialog, private val fragment: StudyMaterialFragment,
private val attachment: Attachment, private val extension: String, private val position: Int)
    : CommonInputDialogListener {

    override fun onCancel(text: String) {
        dialog.setInputText("")
        dialog.dismiss()
    }

    override fun onConfirm(updatedFileName: String) {
        // For example, typing "summary" for an attachment whose stored suffix is ".pdf" sends
        // "summary.pdf". An empty suffix sends the typed text unchanged.
        fragment.viewModel.renameFile(attachment.id, updatedFileName+extension, position)
        dialog.dismiss()
    }
}
