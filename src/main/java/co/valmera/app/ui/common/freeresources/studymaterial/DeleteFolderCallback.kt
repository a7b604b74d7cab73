/*
 * Listens to a folder delete-confirmation dialog. Confirm passes the folder's id to the fragment's
 * view model for deletion and then closes the dialog, and cancel just closes it.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener

class DeleteFolderCallback(private val dialog: CommonMessageDialog, private val fragment: StudyMaterialFragment,
private val model: FolderModel) : ConfirmDialogListener {

    override fun onConfirm() {
        fragment.viewModel.deleteFolder(model.id)
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
