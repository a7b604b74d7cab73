/*
 * Handles the external-link input dialog. A non-empty confirm logs an analytics event for tutors
 * and asks the fragment's view model to save the link. Cancel clears the input and closes the
 * dialog.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener

class AddLinkDialogCallback(private val dialog: CommonInputDialog, private val fragment: StudyMaterialFragment,
private val edit: Boolean) : CommonInputDialogListener {

    override fun onCancel(text: String) {
        dialog.setInputText("")
        dialog.dismiss()
    }

    override fun onConfirm(text: String) {
        // Empty input does nothing, so the dialog stays open until text is entered or it is
        // cancelled.
        if (text.isNotEmpty()) {
            if (fragment.viewModel.isTutor()) {
                fragment.trackEvent("batch_study_material_added", "Add External Link")
            }
            fragment.viewModel.saveExternalLink(fragment.batchModel?.batchCode, text, edit)
            dialog.setInputText("")
            dialog.dismiss()
        }
    }
}
