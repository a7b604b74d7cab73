/*
 * Shows the notes handed to newInstance, one TextView each, in their order. The list lives in the
 * arguments, so a restored sheet shows it again.
 */
package co.valmera.app.ui.common.notifications.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.databinding.SheetNotificationCountInfoBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Explains the SMS count of a notification's text, one note a line. */
class NotificationCountInfoSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SheetNotificationCountInfoBinding.inflate(inflater, container, false)
        // Missing arguments or a null list give an empty sheet.
        for (message in arguments?.getStringArrayList(ARG_MESSAGES).orEmpty()) {
            binding.llMessages.addView(TextView(requireContext()).apply { text = message })
        }
        return binding.root
    }

    companion object {
        private const val ARG_MESSAGES = "ARG_MESSAGES"

        fun newInstance(messages: ArrayList<String>?) = NotificationCountInfoSheet().apply {
            // A null list is stored as null and read back as empty.
            arguments = Bundle().apply { putStringArrayList(ARG_MESSAGES, messages) }
        }
    }
}
