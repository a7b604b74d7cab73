/*
 * Shows a one-message confirmation sheet and reports its closing to the caller's Listener,
 * whichever way the sheet is closed.
 */
package co.valmera.app.ui.common.freeresources.freetest.bottomsheets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.SheetFreeTestSaveBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Tells that a free test was imported into its folder (or, when editing, that its timeline was saved). */
class FreeTestSaveBottomSheet(
    private val listener: Listener,
    private val isEdit: Boolean
) : BottomSheetDialogFragment() {

    interface Listener {
        fun onDismissed()
    }

    /**
     * The message is picked from isEdit when the view is made. The OK button only dismisses, which
     * leaves the callback to onDismiss.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SheetFreeTestSaveBinding.inflate(inflater, container, false)
        binding.tvMessage.setText(if (isEdit) R.string.test_timeline_updated else R.string.test_imported)
        binding.btnOk.setOnClickListener { dismiss() }
        return binding.root
    }

    /**
     * Runs for every dismissal, whether from the OK button, back or a tap outside, so the listener
     * hears about each of them.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener.onDismissed()
    }
}
