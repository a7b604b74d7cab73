/*
 * Shows recipient names as chips and reports a tapped cross by its position. The adapter never
 * removes items itself; removal is left to the listener.
 */
package co.valmera.app.ui.common.notifications.create

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.ItemRecipientBinding

/** The chosen recipients as chips; while removable, each chip's cross tells the listener its position. */
class RecipientsAdapter(
    private val context: Context,
    private val items: ArrayList<String>,
    private var removable: Boolean,
    private val listener: Listener,
) : RecyclerView.Adapter<RecipientsAdapter.Holder>() {

    interface Listener {
        fun onItemRemoved(position: Int)
    }

    fun setData(list: List<String>) {
        // The list is copied first because it may be the very items list, and clearing items would
        // otherwise empty it before addAll.
        val copy = ArrayList(list)
        items.clear()
        items.addAll(copy)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setRemovable(removable: Boolean) {
        this.removable = removable
        // Rebinds every chip, so each cross shows or hides at once.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecipientBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.tvRecipient.text = items[position]
        holder.binding.ivRemove.visibility = if (removable) View.VISIBLE else View.GONE
        holder.binding.ivRemove.setOnClickListener {
            // The position is read at tap time rather than bind time, so it stays right after
            // earlier removals. NO_POSITION, returned while the list is being laid out again, is
            // ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) listener.onItemRemoved(pos)
        }
    }

    class Holder(val binding: ItemRecipientBinding) : RecyclerView.ViewHolder(binding.root)
}
