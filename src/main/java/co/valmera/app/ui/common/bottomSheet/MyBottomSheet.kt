package co.valmera.app.ui.common.bottomSheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentManager
import co.valmera.app.databinding.BottomSheetOptionsBinding
import co.valmera.app.databinding.ItemBottomSheetOptionBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** One option of a [MyBottomSheet]: its text, its icon and the number the listener acts on. */
class MyBottomSheetDTO(val title: String, @DrawableRes val icon: Int, val actionType: Int)

/** Told which option was picked, with the tag the sheet was shown under. */
interface BottomSheetActionListener {
    fun onBottomSheetItemSelected(item: MyBottomSheetDTO, tag: String?)
}

/**
 * A bottom sheet listing options with their icons. With dismissOnClick the sheet closes itself when
 * an option is picked; otherwise the listener closes it.
 */
class MyBottomSheet(
    private val manager: FragmentManager? = null,
    private val listener: BottomSheetActionListener? = null,
    private val dismissOnClick: Boolean = true
) : BottomSheetDialogFragment() {

    private var items: List<MyBottomSheetDTO> = emptyList()
    private var binding: BottomSheetOptionsBinding? = null

    /** Shows the sheet with these options under the tag. */
    fun showOptions(options: List<MyBottomSheetDTO>, tag: String) {
        items = options
        manager?.let { show(it, tag) }
    }

    fun setItems(options: List<MyBottomSheetDTO>) {
        items = options
        binding?.let { fillOptions(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetOptionsBinding.inflate(inflater, container, false)
        this.binding = binding
        fillOptions(binding)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun fillOptions(binding: BottomSheetOptionsBinding) {
        binding.llOptions.removeAllViews()
        for (item in items) {
            val option = ItemBottomSheetOptionBinding.inflate(layoutInflater, binding.llOptions, true)
            option.tvOptionTitle.text = item.title
            option.ivOptionIcon.setImageResource(item.icon)
            option.root.setOnClickListener {
                if (dismissOnClick) dismiss()
                listener?.onBottomSheetItemSelected(item, tag)
            }
        }
    }
}
