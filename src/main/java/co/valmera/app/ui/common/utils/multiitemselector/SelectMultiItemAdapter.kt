/*
 * Keeps two lists: allItems, the full set in order, and shownItems, the part the filter lets
 * through, which the RecyclerView displays. Checking a row sets isSelected on the Selectable
 * object itself and notifies the item listener, so selections survive filtering and
 * getSelectedItems reads from allItems. selectAll, deselectAll, setSelectedList and updateItems
 * rebind every row. The filter builds its result in performFiltering and then, in publishResults,
 * swaps in the new shownItems and asks the host to refresh its empty view.
 */
package co.valmera.app.ui.common.utils.multiitemselector

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.ItemSelectMultiItemBinding
import co.valmera.app.ui.base.Selectable

/**
 * Check-box rows over a list of Selectable items; the selected flag lives on the items. The filter narrows the
 * rows shown by name (itemName); selection works on all items.
 */
class SelectMultiItemAdapter(
    context: Context?,
    isFromCourse: Boolean,
    items: ArrayList<out Selectable>?,
    private val emptyViewListener: EmptyViewListener?,
) : RecyclerView.Adapter<SelectMultiItemAdapter.ViewHolder>(), Filterable {

    interface SelectMultiItemListener {
        fun onItemSelected(selectedItem: Selectable)
        fun onItemDeselected(selectedItem: Selectable)
        fun onSelectionChanged(selectedItem: Selectable, isSelected: Boolean)
    }

    interface EmptyViewListener {
        fun updateEmptyView()
    }

    /**
     * Copies the list passed in, so later changes to the caller's list do not show here; null
     * starts empty.
     */
    private val allItems: ArrayList<Selectable> = ArrayList(items ?: emptyList())
    private var shownItems: ArrayList<Selectable> = ArrayList(allItems)
    private var itemListener: SelectMultiItemListener? = null

    class ViewHolder(val binding: ItemSelectMultiItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSelectMultiItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = shownItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shownItems[position]
        // Removing the old listener first stops the recycled check box from reporting the
        // isChecked assignment below as a change to the new item.
        holder.binding.cbItem.setOnCheckedChangeListener(null)
        holder.binding.cbItem.text = item.itemName
        holder.binding.cbItem.isChecked = item.isSelected
        holder.binding.cbItem.setOnCheckedChangeListener { _, checked -> setSelected(item, checked) }
    }

    private fun setSelected(item: Selectable, selected: Boolean) {
        item.isSelected = selected
        // Each change sends two callbacks: onItemSelected or onItemDeselected, then
        // onSelectionChanged.
        if (selected) itemListener?.onItemSelected(item) else itemListener?.onItemDeselected(item)
        itemListener?.onSelectionChanged(item, selected)
    }

    fun selectAll() = setAll(true)

    fun deselectAll() = setAll(false)

    private fun setAll(selected: Boolean) {
        // Only items whose state differs are touched, so listeners hear about real changes only;
        // with 3 of 5 selected, selectAll sends callbacks for 2 items.
        allItems.filter { it.isSelected != selected }.forEach { setSelected(it, selected) }
        notifyDataSetChanged()
    }

    fun getSelectedItems(): ArrayList<Selectable> = ArrayList(allItems.filter { it.isSelected })

    /**
     * Returns the live list, not a copy, so the caller's edits change the adapter's data without
     * any notify.
     */
    fun getAllItems(): ArrayList<Selectable> = allItems

    fun updateItems(items: ArrayList<out Selectable>) {
        allItems.clear()
        allItems.addAll(items)
        // Resets shownItems to every item, which drops any active filter until the filter runs
        // again.
        shownItems = ArrayList(allItems)
        notifyDataSetChanged()
    }

    fun addItem(item: Selectable) {
        allItems.add(0, item)
        // Goes to the top of both lists, so with a filter active the new item shows even if its
        // name does not match.
        shownItems.add(0, item)
        notifyItemInserted(0)
    }

    fun setItemListener(listener: SelectMultiItemListener?) {
        itemListener = listener
    }

    /** Marks exactly the items whose ids are in the list as selected. */
    fun setSelectedList(list: ArrayList<Selectable>) {
        val ids = list.map { it.itemId }.toSet()
        // Items whose ids are not in the list are deselected, and none of these changes calls the
        // item listener.
        allItems.forEach { it.isSelected = it.itemId in ids }
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint?.toString()?.trim().orEmpty()
            // Matches anywhere in itemName, ignoring case, and a blank query keeps every item; for
            // example, the query "ma" keeps "Maths" and "Grammar".
            val found = if (query.isEmpty()) ArrayList(allItems)
            else ArrayList(allItems.filter { it.itemName.orEmpty().contains(query, ignoreCase = true) })
            return FilterResults().apply { values = found; count = found.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // values is always the ArrayList built in performFiltering, so the unchecked cast
            // holds.
            shownItems = results.values as ArrayList<Selectable>
            notifyDataSetChanged()
            emptyViewListener?.updateEmptyView()
        }
    }
}
