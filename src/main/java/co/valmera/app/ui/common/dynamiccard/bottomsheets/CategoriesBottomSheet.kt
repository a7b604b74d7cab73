/*
 * On creation, the sheet gets a CategoriesViewModel from the given factory, observes its load and
 * save streams, and starts the fetch. Loaded categories replace the held response, seed the ticked
 * set with those already marked selected, and trigger a redraw. A failed load shows a toast and
 * closes the sheet. Ticking edits the set and submitting saves it. A successful save closes the
 * sheet and then calls the listener, while a failed save keeps the sheet open with a toast.
 */
package co.valmera.app.ui.common.dynamiccard.bottomsheets

import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.databinding.BottomSheetChoicesBinding
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.chatV2.ChoicesBottomSheet
import co.valmera.app.utils.callbacks.CategoryCallbackListener

/**
 * A student's category picker: loads the categories itself, saves the ticked ones and then tells the listener.
 * [data] is where the flow leads once the picks are saved; the listener decides what follows.
 */
class CategoriesBottomSheet(
    data: DeeplinkModel?,
    private val factory: ViewModelProvider.Factory,
    private val listener: CategoryCallbackListener,
) : ChoicesBottomSheet() {

    private lateinit var viewModel: CategoriesViewModel
    private var categories: CategoryResponseModel.CategoryResponse? = null
    /**
     * Both ticking and the membership check in fill rely on Category's equals and hashCode.
     */
    private val selected = HashSet<Category>()

    fun setFullScreen(fullScreen: Boolean) {
        expanded = fullScreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this sheet, so it lasts exactly as long as the sheet does.
        viewModel = ViewModelProvider(this, factory)[CategoriesViewModel::class.java]
        viewModel.categoriesLiveData.observe(this) {
            if (it.status == ResourceStatus.LOADING) return@observe showLoading()
            hideLoading()
            // Any status other than LOADING or SUCCESS counts as a failed load.
            if (it.status != ResourceStatus.SUCCESS) {
                Toast.makeText(requireContext(), R.string.some_error, Toast.LENGTH_SHORT).show()
                dismiss()
                return@observe
            }
            categories = it.data?.data
            // The set is cleared first, so a reload replaces the ticks instead of adding to them.
            selected.clear()
            categories?.categories?.filterTo(selected) { category -> category.isSelected }
            refresh()
        }
        viewModel.savedLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    // The sheet closes before the listener runs, so whatever the listener opens
                    // comes after it.
                    dismiss()
                    listener.onCategoryCallback()
                }
                else -> {
                    hideLoading()
                    Toast.makeText(requireContext(), R.string.some_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
        viewModel.fetchCategories()
    }

    /**
     * Choice rows are removed and rebuilt on each fill, with ticks taken from the current set.
     */
    override fun fill(binding: BottomSheetChoicesBinding) {
        binding.tvTitle.text = categories?.title
        binding.llChoices.removeAllViews()
        categories?.categories?.forEach { category ->
            addChoice(binding, category.name, category in selected) { checked ->
                if (checked) selected.add(category) else selected.remove(category)
            }
        }
    }

    override fun onSubmitClicked() {
        // The live set is passed as it stands at the moment of submitting.
        viewModel.saveCategories(selected)
    }
}
