/*
 * Handles a confirm dialog that toggles one resource's visibility. Confirming asks the fragment's
 * view model to apply the opposite of the visibility captured at construction, and either button
 * closes the dialog.
 */
package co.valmera.app.ui.tutor.batchdetails.resources

import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener

class ResourceConfirmListener(
    private val dialog: CommonMessageDialog,
    private val fragment: ResourcesFragment,
    private val item: ResourceItem,
    private val isVisible: Boolean,
) : ConfirmDialogListener {

    override fun onConfirm() {
        val viewModel = fragment.viewModel
        viewModel.updateVisibility(item.id, !isVisible)
        dialog.dismiss()
    }

    override fun onCancel() { dialog.dismiss() }
}
