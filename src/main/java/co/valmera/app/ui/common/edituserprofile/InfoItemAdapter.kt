/*
 * Binds each InfoItemModel to a label and an input field, writes typed text back into the model
 * and reports each change to the InfoItemListener. Document-upload fields send taps and long
 * presses to the listener's file callbacks instead of taking typed text. Each holder keeps the
 * text watcher from its last bind. A recycled row therefore drops the previous item's watcher
 * before it is bound to a new item.
 */
package co.valmera.app.ui.common.edituserprofile

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.databinding.ItemInfoFieldBinding
import co.valmera.app.utils.AppConstants.BankDetailField
import co.valmera.app.utils.AppConstants.FormFieldType
import co.valmera.app.utils.extensions.isTrue

/**
 * The fields of the edited section, one row each: its label and its value, typed into when editable. A document
 * row opens its file on a tap and clears it on a long press.
 */
class InfoItemAdapter(
    private val items: ArrayList<InfoItemModel>,
    private val context: Context,
    private val listener: InfoItemListener,
) : RecyclerView.Adapter<InfoItemAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemInfoFieldBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The watcher added at the last bind; the next bind removes it.
         */
        var watcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemInfoFieldBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val input = holder.binding.etValue
        holder.binding.tvLabel.text = item.subSectionName
        // This must run before setText. Otherwise setting the new value would fire the previous
        // item's watcher and write this text into that item.
        holder.watcher?.let { input.removeTextChangedListener(it) }
        input.setText(item.value)
        val isFile = item.type == FormFieldType.DOCUMENT_UPLOAD.value
        input.isEnabled = item.isValueEditable().isTrue()
        // File rows still take clicks but cannot take focus, so they cannot be typed into.
        input.isFocusable = !isFile
        if (isFile) {
            input.setOnClickListener { listener.onFileUploadClick(item) }
            // bindingAdapterPosition is read when the press happens, so it stays correct after
            // rows move. Returning true consumes the long press, so no plain click follows it.
            input.setOnLongClickListener { listener.clearFileItem(holder.bindingAdapterPosition); true }
        } else {
            input.setOnClickListener(null)
            input.setOnLongClickListener(null)
        }
        holder.watcher = input.doAfterTextChanged {
            // Text changes on file rows are ignored here; their value is changed through the
            // listener's file callbacks.
            if (isFile) return@doAfterTextChanged
            item.value = it?.toString()
            listener.onInfoItemChanged(holder.bindingAdapterPosition, item, false)
        }
    }

    /**
     * Matches the key without regard to case. Returns null when no such field exists or when its
     * value is null.
     */
    fun getReasonOfChange(): String? =
        items.firstOrNull { it.key.equals(BankDetailField.REASON_OF_CHANGE.value, true) }?.value
}
