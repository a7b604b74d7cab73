/*
 * A bottom sheet that builds a form from the filters given through setFilters, so they must be set
 * before the view is created, since onCreateView reads them once. Each input's write-back is
 * queued as a closure and only Apply runs them. The CourseFilter objects are therefore changed in
 * place, and closing the sheet any other way leaves them as they were. The listener then gets a
 * new list holding the same objects.
 */
package co.valmera.app.ui.common.videostore.genericfilters

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.data.model.videostore.filtermodels.CourseFilter
import co.valmera.app.databinding.BottomSheetGenericFiltersBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The store's filter sheet: each filter's options as check boxes, a range as two number fields; Apply hands them on. */
class GenericFiltersBottomSheet : BottomSheetDialogFragment() {

    interface GenericFiltersListener {
        fun onFiltersApplied(filters: ArrayList<CourseFilter>)
    }

    private var listener: GenericFiltersListener? = null
    private var filters = ArrayList<CourseFilter>()

    fun setListener(listener: GenericFiltersListener) {
        this.listener = listener
    }

    fun setFilters(filters: ArrayList<CourseFilter>) {
        this.filters = filters
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetGenericFiltersBinding.inflate(inflater, container, false)
        val apply = ArrayList<() -> Unit>()
        for (filter in filters) {
            binding.llFilters.addView(TextView(context).apply { text = filter.title })
            // Type is matched ignoring case; any type other than range is shown as check boxes.
            if (filter.type.equals("range", true)) {
                val min = numberField(filter.selectedMin, filter.minValue)
                val max = numberField(filter.selectedMax, filter.maxValue)
                binding.llFilters.addView(min)
                binding.llFilters.addView(max)
                apply.add {
                    // An empty or non-numeric field falls back to the bound: a min field left
                    // blank with minValue 5 stores selectedMin = 5.
                    filter.selectedMin = min.text.toString().toIntOrNull() ?: filter.minValue
                    filter.selectedMax = max.text.toString().toIntOrNull() ?: filter.maxValue
                }
            } else {
                for (option in filter.options) {
                    val box = CheckBox(context).apply {
                        text = option.name
                        // Selected options are keyed by the option id as a string, mapped to the
                        // option name.
                        isChecked = filter.getSelectedOptions().containsKey(option.id.toString())
                    }
                    binding.llFilters.addView(box)
                    apply.add {
                        if (box.isChecked) filter.getSelectedOptions()[option.id.toString()] = option.name
                        else filter.getSelectedOptions().remove(option.id.toString())
                    }
                }
            }
        }
        binding.btnApply.setOnClickListener {
            apply.forEach { it() }
            listener?.onFiltersApplied(ArrayList(filters))
            dismiss()
        }
        return binding.root
    }

    private fun numberField(selected: Int, bound: Int) = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        hint = bound.toString()
        // A selection of 0 counts as unset, so the field stays empty and shows the bound as its
        // hint.
        if (selected != 0) setText(selected.toString())
    }
}
