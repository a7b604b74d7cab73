package co.valmera.app.ui.common.utils.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import co.valmera.app.databinding.DialogCommonInputBinding

/** The two answers of a [CommonInputDialog], each with the typed text, trimmed. */
interface CommonInputDialogListener {
    fun onConfirm(text: String)
    fun onCancel(text: String)
}

/**
 * Title, one text field and two buttons. The buttons only report the text: the caller checks it
 * and dismisses, so an empty entry can keep the dialog open while the caller shows why.
 */
class CommonInputDialog : DialogFragment() {

    private var listener: CommonInputDialogListener? = null
    private var binding: DialogCommonInputBinding? = null

    /** Set by setInputText; until then the field starts with the text given to newInstance. */
    private var inputText: String? = null

    fun setListener(listener: CommonInputDialogListener) {
        this.listener = listener
    }

    fun setInputText(text: String) {
        inputText = text
        binding?.etInput?.setText(text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogCommonInputBinding.inflate(inflater, container, false)
        this.binding = binding
        val args = requireArguments()
        binding.tvTitle.setTextOrHide(args.getString(ARG_TITLE))
        binding.etInput.hint = args.getString(ARG_HINT)
        binding.etInput.setSingleLine(!args.getBoolean(ARG_MULTI_LINE))
        binding.etInput.setText(inputText ?: args.getString(ARG_TEXT))
        binding.btnNegative.text = args.getString(ARG_NEGATIVE)
        binding.btnPositive.text = args.getString(ARG_POSITIVE)
        binding.btnNegative.setOnClickListener { listener?.onCancel(typedText()) }
        binding.btnPositive.setOnClickListener { listener?.onConfirm(typedText()) }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun typedText() = binding?.etInput?.text?.toString()?.trim().orEmpty()

    companion object {
        const val TAG = "CommonInputDialog"
        private const val ARG_TITLE = "title"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_HINT = "hint"
        private const val ARG_MULTI_LINE = "multi_line"
        private const val ARG_TEXT = "text"

        @JvmStatic
        fun newInstance(title: String?, negative: String?, positive: String?, hint: String?,
                        isMultiLine: Boolean, text: String?) =
            CommonInputDialog().apply {
                arguments = bundleOf(ARG_TITLE to title, ARG_NEGATIVE to negative, ARG_POSITIVE to positive,
                    ARG_HINT to hint, ARG_MULTI_LINE to isMultiLine, ARG_TEXT to text)
            }
    }
}
