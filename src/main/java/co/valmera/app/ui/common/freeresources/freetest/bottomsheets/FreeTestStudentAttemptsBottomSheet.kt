/*
 * Shows a sheet prefilled with the current attempts text. It hands back either the localized
 * unlimited label or a checked positive count through FreeTestSheetListener, and closes only after
 * a value is sent.
 */
package co.valmera.app.ui.common.freeresources.freetest.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.SheetFreeTestAttemptsBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** How many times a student may take a free test: a count of one or more, or unlimited. */
class FreeTestStudentAttemptsBottomSheet(
    private val listener: FreeTestSheetListener,
    private val attempts: String
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SheetFreeTestAttemptsBinding.inflate(inflater, container, false)
        binding.etAttempts.setText(attempts)
        // The listener gets the display text for unlimited, not a number, so it must tell that
        // text apart from a count.
        binding.btnUnlimited.setOnClickListener {
            listener.onAttemptsSelected(getString(R.string.unlimited))
            dismiss()
        }
        binding.btnDone.setOnClickListener {
            // The text is trimmed and parsed as an Int: " 3 " sends "3", while "0", "-2", "abc" or
            // an empty field mark the field and keep the sheet open.
            val count = binding.etAttempts.text.toString().trim().toIntOrNull()
            if (count == null || count < 1) {
                binding.etAttempts.error = getString(R.string.no_of_attempts)
                return@setOnClickListener
            }
            listener.onAttemptsSelected(count.toString())
            dismiss()
        }
        return binding.root
    }
}
