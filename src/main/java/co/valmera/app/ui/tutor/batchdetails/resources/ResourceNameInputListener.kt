/*
 * Handles the rename dialog for one resource row. A non-empty name goes to the fragment's view
 * model as a folder or resource rename, chosen by what the view model reports, together with the
 * row position.
 */
package co.valmera.app.ui.tutor.batchdetails.resources

import co.valmera.app.R
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener

class ResourceNameInputListener(
    private val dialog: CommonInputDialog,
    private val fragment: ResourcesFragment,
    private val item: ResourceItem,
    private val position: Int,
) : CommonInputDialogListener {

    override fun onCancel(text: String) { dialog.setInputText(""); dialog.dismiss() }

    override fun onConfirm(text: String) {
        if (text.isNotEmpty()) {
            val viewModel = fragment.viewModel
            if (viewModel.isFolder()) {
                viewModel.renameFolder(item.id, text, position)
            } else {
                viewModel.renameResource(item.id, text, position)
            }
            dialog.dismiss()
        } else {
            // An empty name keeps the dialog open and only shows a message; whitespace-only text
            // counts as non-empty here.
            fragment.showMessage(fragment.getString(R.string.enter_valid_name))
        }
    }
}
