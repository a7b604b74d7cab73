package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.isVisible
import co.valmera.app.databinding.BottomSheetChoicesBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A sheet with a title, groups of tickable choices, a loader and a submit button; the feedback and category
 * sheets fill it. [fill] runs once the view exists, again whenever the content changes.
 */
abstract class ChoicesBottomSheet : BottomSheetDialogFragment() {

    protected var binding: BottomSheetChoicesBinding? = null
    protected var expanded = false

    protected abstract fun fill(binding: BottomSheetChoicesBinding)

    protected abstract fun onSubmitClicked()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored by the system, it has lost its choices and listener, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetChoicesBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.btnSubmit.setOnClickListener { onSubmitClicked() }
        fill(binding)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        if (expanded) (dialog as? BottomSheetDialog)?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun showLoading() {
        binding?.progress?.isVisible = true
        binding?.btnSubmit?.isEnabled = false
    }

    fun hideLoading() {
        binding?.progress?.isVisible = false
        binding?.btnSubmit?.isEnabled = true
    }

    protected fun refresh() {
        binding?.let { fill(it) }
    }

    protected fun addHeading(binding: BottomSheetChoicesBinding, text: String?) {
        binding.llChoices.addView(TextView(requireContext()).apply { this.text = text })
    }

    /** A tickable row; [onChange] gets the new state. */
    protected fun addChoice(binding: BottomSheetChoicesBinding, text: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
        binding.llChoices.addView(CheckBox(requireContext()).apply {
            this.text = text
            isChecked = checked
            setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
        })
    }
}
