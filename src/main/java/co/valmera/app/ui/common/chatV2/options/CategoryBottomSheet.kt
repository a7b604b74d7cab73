/*
 * Shows the category list in the shared choices sheet and keeps the ticked set itself.
 * onCategorySelected takes a new list, seeds the ticks from each category's isSelected flag and
 * redraws. Each tick updates the set and reports it, submit reports a copy, and cancelling reports
 * onClose.
 */
package co.valmera.app.ui.common.chatV2.options

import android.content.DialogInterface
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.databinding.BottomSheetChoicesBinding
import co.valmera.app.ui.common.chatV2.ChoicesBottomSheet

/** Lists the categories offered, ticked as the backend last saved them; submit confirms the ticked ones. */
class CategoryBottomSheet(private val listener: Listener) : ChoicesBottomSheet() {

    interface Listener {
        fun onClose()
        fun onCategoriesSelected(selectedItems: HashSet<Category>)
        fun onSelectionChanged(selectedItems: HashSet<Category>)
        fun onCategoriesConfirmed(selectedItems: HashSet<Category>)
    }

    private var categories: CategoryResponseModel.CategoryResponse? = null
    private val selected = HashSet<Category>()

    fun onCategorySelected(categories: CategoryResponseModel.CategoryResponse?) {
        this.categories = categories
        selected.clear()
        // Clearing first makes a new list replace the ticks rather than add to them; a null list
        // leaves none ticked.
        categories?.categories?.filterTo(selected) { it.isSelected }
        refresh()
    }

    override fun fill(binding: BottomSheetChoicesBinding) {
        binding.tvTitle.text = categories?.title
        binding.llChoices.removeAllViews()
        categories?.categories?.forEach { category ->
            addChoice(binding, category.name, category in selected) { checked ->
                if (checked) selected.add(category) else selected.remove(category)
                // The sheet's own set is passed, not a copy, so it goes on changing with later
                // ticks.
                listener.onSelectionChanged(selected)
            }
        }
    }

    override fun onSubmitClicked() {
        listener.onCategoriesConfirmed(HashSet(selected))
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener.onClose()
    }
}
