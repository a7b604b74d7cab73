/*
 * Shows a list of recipient strings as chips, each trimmed for display. updateList swaps the
 * contents in place and redraws the whole list, and the remove icon on every chip follows the
 * removable flag given at construction.
 */
package co.valmera.app.ui.common.notifications.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.ItemRecipientBinding

/** A notification's recipients as chips, shown only. */
class NotificationRecipientsAdapter(
    private val context: Context,
    private val items: ArrayList<String>,
    private val removable: Boolean,
    private val listener: Listener,
) : RecyclerView.Adapter<NotificationRecipientsAdapter.Holder>() {

    /** The screen holding the chips. */
    interface Listener

    /**
     * Clears and refills the same ArrayList the caller passed to the constructor, so that caller's
     * list changes too; an empty list leaves no chips.
     */
    fun updateList(list: List<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecipientBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.tvRecipient.text = items[position].trim()
        holder.binding.ivRemove.visibility = if (removable) View.VISIBLE else View.GONE
    }

    class Holder(val binding: ItemRecipientBinding) : RecyclerView.ViewHolder(binding.root)
}
