/*
 * Shows store category names and reports taps, keeping two lists: allItems holds everything given
 * to updateList, and shownItems holds what is on screen. The Filter always matches against
 * allItems and publishes its result through show. Each query therefore starts from the full list
 * instead of narrowing the previous result.
 */
package co.valmera.app.ui.common.videostore.categoryListing

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel.Category
import co.valmera.app.databinding.ItemStoreCategoryBinding

/** Store categories by name; [filter] keeps those whose name holds the query (any case). */
class CategoryAdapter(
    private val allItems: ArrayList<Category>,
    private val shownItems: ArrayList<Category>,
    private val listener: OnCategoryClickListener,
) : RecyclerView.Adapter<CategoryAdapter.Holder>(), Filterable {

    interface OnCategoryClickListener {
        fun onCategoryClicked(category: Category)
    }

    class Holder(val binding: ItemStoreCategoryBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Both lists are the caller's ArrayLists, cleared and refilled in place, so the caller sees
     * these contents too. Any active filter is dropped until the next query.
     */
    fun updateList(items: List<Category>) {
        allItems.clear()
        allItems.addAll(items)
        show(items)
    }

    private fun show(items: List<Category>) {
        shownItems.clear()
        shownItems.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStoreCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = shownItems.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = shownItems[position]
        holder.binding.tvName.text = category.name
        holder.binding.root.setOnClickListener { listener.onCategoryClicked(category) }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // Under Filter's contract this runs off the main thread. An empty query keeps every
            // category; otherwise a category with a null name never matches. For example, the
            // query mat keeps Mathematics and Format.
            values = allItems.filter { query.isNullOrEmpty() || it.name?.contains(query, ignoreCase = true) == true }
        }

        // Runs on the main thread, so shownItems changes on the same thread where RecyclerView
        // reads it.
        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults) = show(results.values as List<Category>)
    }
}
