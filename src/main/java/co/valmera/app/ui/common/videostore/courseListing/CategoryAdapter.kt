/*
 * Shows sub-category chips and keeps the picked ones in selectedIds, a set of category ids that
 * survives rebinding and is read through getSelectedIds. A tap flips the id in the set before the
 * listener is called, so the listener already sees the new selection.
 */
package co.valmera.app.ui.common.videostore.courseListing

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse
import co.valmera.app.databinding.ItemCourseCategoryChipBinding

/** Sub-category chips of a course listing; a tapped chip toggles its id among the selected ones. */
class CategoryAdapter(private val items: ArrayList<CategoryResponse>) : RecyclerView.Adapter<CategoryAdapter.Holder>() {

    interface CategoryListener {
        fun onCategoryClicked(subCategory: CategoryResponse)
    }

    class Holder(val binding: ItemCourseCategoryChipBinding) : RecyclerView.ViewHolder(binding.root)

    private var listener: CategoryListener? = null
    /**
     * The set is keyed by id, so two entries with the same id are checked and unchecked together.
     */
    private val selectedIds = HashSet<Int>()

    fun setListener(listener: CategoryListener) {
        this.listener = listener
    }

    fun addItems(list: List<CategoryResponse>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller show on the next bind.
     */
    fun getSelectedIds() = selectedIds

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemCourseCategoryChipBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = items[position]
        holder.binding.chip.text = category.name
        holder.binding.chip.isChecked = selectedIds.contains(category.id)
        holder.binding.chip.setOnClickListener {
            // remove returns false when the id was absent, so one call both tests and clears: an
            // absent id is added and a present one is removed.
            if (!selectedIds.remove(category.id)) selectedIds.add(category.id)
            listener?.onCategoryClicked(category)
        }
    }
}
