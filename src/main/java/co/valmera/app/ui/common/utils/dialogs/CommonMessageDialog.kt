/*
 * Shows a two-button confirmation as a DialogFragment. The four texts travel in the arguments
 * bundle, so the framework restores them when it recreates the dialog. The listener is only a
 * field set by setListener, so a recreated dialog has none until the caller sets it again.
 * newInstance packs the strings, and onCreateView reads them back into DialogConfirmationBinding.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import co.valmera.app.databinding.DialogConfirmationBinding

/** The two answers of a [CommonMessageDialog]. */
interface ConfirmDialogListener {
    fun onConfirm()
    fun onCancel()
}

/**
 * Title, message, a positive and a negative button. A button reports to the listener, then closes
 * the dialog. An empty title, message or negative text hides that view.
 */
class CommonMessageDialog : DialogFragment() {

    /**
     * Null until setListener is called. The buttons use safe calls, so without a listener they
     * only close the dialog.
     */
    private var listener: ConfirmDialogListener? = null

    fun setListener(listener: ConfirmDialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE removes the window's own title bar; the visible title is tvTitle from the
        // layout.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogConfirmationBinding.inflate(inflater, container, false)
        val args = requireArguments()
        binding.tvTitle.setTextOrHide(args.getString(ARG_TITLE))
        binding.tvMessage.setTextOrHide(args.getString(ARG_MESSAGE))
        // The positive button always shows, even when its text is null; only the title, message
        // and negative views hide when empty.
        binding.btnPrimary.text = args.getString(ARG_POSITIVE)
        binding.btnSecondary.setTextOrHide(args.getString(ARG_NEGATIVE))
        binding.btnPrimary.setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
        binding.btnSecondary.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        return binding.root
    }

    companion object {
        const val TAG = "CommonMessageDialog"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(negative: String?, positive: String?, title: String?, message: String?) =
            CommonMessageDialog().apply {
                // bundleOf accepts null strings. A null reads back as null, and setTextOrHide then
                // hides that view.
                arguments = bundleOf(ARG_NEGATIVE to negative, ARG_POSITIVE to positive,
                    ARG_TITLE to title, ARG_MESSAGE to message)
            }
    }
}
