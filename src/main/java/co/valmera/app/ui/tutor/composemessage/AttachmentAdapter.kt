/*
 * Binds a list of attachments to rows and leaves removal to a callback that the screen sets. The
 * given list is held by reference, not copied, so the caller's changes and updateItem's
 * replacements act on one shared list. A null list becomes a new empty one.
 */
package co.valmera.app.ui.tutor.composemessage

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.ItemAttachmentBinding
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.extensions.toVisibility

/**
 * The files of a notice or homework, one row each: its name, a tap opens the uploaded file, and when removable an
 * icon drops it. owner is the screen's presenter or view model (kept for the callers' signature).
 */
class AttachmentAdapter(
    private val context: Context,
    attachments: MutableList<Attachment>?,
    @Suppress("unused") private val owner: Any?,
    @Suppress("unused") private val editable: Boolean,
    private val removable: Boolean
) : RecyclerView.Adapter<AttachmentAdapter.Holder>() {

    private val attachments: MutableList<Attachment> = attachments ?: ArrayList()
    private var onRemove: ((Attachment) -> Unit)? = null

    class Holder(val binding: ItemAttachmentBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnRemoveListener(listener: (Attachment) -> Unit) {
        onRemove = listener
    }

    fun updateItem(position: Int, attachment: Attachment) {
        // Replaces the item in place and redraws only that row; position must lie within the list.
        attachments[position] = attachment
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAttachmentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val attachment = attachments[position]
        // A file without a name shows its url instead.
        holder.binding.tvFileName.text = attachment.fileName ?: attachment.url
        holder.binding.ivRemove.visibility = removable.toVisibility()
        // The position is read at click time, so the current item at that row is passed. Taking it
        // out of the list is left to the listener.
        holder.binding.ivRemove.setOnClickListener { onRemove?.invoke(attachments[holder.bindingAdapterPosition]) }
        // A row without a url does nothing when tapped.
        holder.binding.root.setOnClickListener { attachment.url?.let { ErrorLogger.openUrl(context, it) } }
    }

    override fun getItemCount(): Int = attachments.size
}
