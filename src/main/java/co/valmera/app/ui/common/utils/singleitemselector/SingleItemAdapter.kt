/*
 * Binds a list of Selectable items to radio-button rows and reports each pick through onPicked
 * without changing the selection itself. The owner assigns selectedItem, and each assignment to
 * items or selectedItem redraws every row. A row is checked when its item id matches the selected
 * item's id. When showPreview is on, Topic rows also get a preview link that picks the topic and
 * then calls previewListener.
 */
package co.valmera.app.ui.common.utils.singleitemselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.databinding.ItemSingleSelectBinding
import co.valmera.app.ui.base.Selectable

/** Radio rows over Selectable items; one may be picked. Topics can also be previewed. */
class SingleItemAdapter(private val showPreview: Boolean, private val onPicked: (Selectable) -> Unit) :
    RecyclerView.Adapter<SingleItemAdapter.ViewHolder>() {

    fun interface OnPreviewClickListener {
        fun onPreviewClick(topic: Topic)
    }

    var previewListener: OnPreviewClickListener? = null
    var items: List<Selectable> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var selectedItem: Selectable? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSingleSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.rbItem.text = item.getItemName()
        // Items are compared by id, not by identity, so a selection still shows after items is
        // replaced with new objects that have the same ids.
        holder.binding.rbItem.isChecked = item.getItemId() == selectedItem?.getItemId()
        // This only reports the tap. The radio stays as bound until the owner assigns
        // selectedItem, which rebinds every row.
        holder.binding.rbItem.setOnClickListener { onPicked(item) }
        holder.binding.tvPreview.visibility = if (showPreview && item is Topic) View.VISIBLE else View.GONE
        // A previewed topic is the one picked, so the preview's "select test" submits it.
        holder.binding.tvPreview.setOnClickListener { onPicked(item); previewListener?.onPreviewClick(item as Topic) }
    }

    override fun getItemCount() = items.size

    class ViewHolder(val binding: ItemSingleSelectBinding) : RecyclerView.ViewHolder(binding.root)
}
