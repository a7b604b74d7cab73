/*
 * Shows two backing lists as one RecyclerView: positions below folders.size are folders, and the
 * rest map to attachments shifted by that size. The flags from setEditable and
 * setStoragePermission are read when a row is bound or tapped. Every row action goes out through
 * AdapterListener, which handles folder navigation, sign-in, permission requests, edits and
 * deletes. setFolders and setAttachments append pages, and refreshLayout empties both lists first.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.ItemStudyMaterialBinding

/**
 * Folders first, then files. A folder tap opens it; a file tap opens its link once storage access is given. With
 * editing on, each row's menu offers edit (folder details or file rename) and delete.
 */
class StudyMaterialAdapter(
    private val folders: ArrayList<FolderModel>,
    private val attachments: ArrayList<Attachment>,
    private val listener: AdapterListener
) : RecyclerView.Adapter<StudyMaterialAdapter.ViewHolder>() {

    /**
     * Implemented by the screen. onReload has an empty default, so implementers may leave it out.
     */
    interface AdapterListener {
        fun onAccessRequired()
        fun onSignInRequested(): Boolean
        fun isFilterVisible(): Boolean
        fun getBatchCode(): String
        fun onFolderClick(folderModel: FolderModel)
        fun onFolderEdit(folderModel: FolderModel)
        fun onFolderDelete(folderModel: FolderModel)
        fun onAttachmentEdit(attachment: Attachment, position: Int)
        fun onAttachmentDelete(attachment: Attachment)
        fun onSheetDismissed()
        fun onReload() {}
    }

    private var isFree = true
    private var editable = false
    /**
     * While false, a file tap asks for access instead of opening the link. It is read when the row
     * is tapped, so a later grant also works on rows that are already bound.
     */
    private var storagePermission = false

    fun setIsFree(isFree: Boolean) {
        this.isFree = isFree
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    fun setStoragePermission(granted: Boolean) {
        storagePermission = granted
    }

    /** Page one replaces the list (after refreshLayout); later pages add to it. */
    fun setFolders(list: ArrayList<FolderModel>?, query: String?) {
        list?.let { folders.addAll(it) }
        notifyDataSetChanged()
    }

    fun setAttachments(list: ArrayList<Attachment>?, query: String?) {
        list?.let { attachments.addAll(it) }
        notifyDataSetChanged()
    }

    fun refreshLayout() {
        folders.clear()
        attachments.clear()
        notifyDataSetChanged()
    }

    /**
     * Adapter position minus folders.size gives the attachment index: with 3 folders, position 5
     * renames attachments[2]. A position out of range changes nothing but still refreshes that
     * row.
     */
    fun updateItemName(name: String, position: Int) {
        attachments.getOrNull(position - folders.size)?.fileName = name
        notifyItemChanged(position)
    }

    override fun getItemCount() = folders.size + attachments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemStudyMaterialBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding
        val folder = folders.getOrNull(position)
        // A null folder means the position is past the folders: with 2 folders and 3 files,
        // position 4 shows attachments[2].
        val attachment = if (folder == null) attachments[position - folders.size] else null
        binding.tvName.text = folder?.name ?: attachment?.fileName
        binding.ivIcon.setImageResource(if (folder != null) R.drawable.ic_folder_plus else R.drawable.ic_upload_documents)
        binding.ivOptions.visibility = if (editable) View.VISIBLE else View.GONE
        // The checks run in order. Folders always open. A file first needs storage access, and
        // then its link opens only when onSignInRequested returns false.
        binding.root.setOnClickListener {
            if (folder != null) {
                listener.onFolderClick(folder)
            } else if (!storagePermission) {
                listener.onAccessRequired()
            } else if (!listener.onSignInRequested()) {
                it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(attachment?.url)))
            }
        }
        binding.ivOptions.setOnClickListener { view ->
            val menu = PopupMenu(view.context, view)
            menu.inflate(R.menu.menu_edit_delete)
            menu.setOnMenuItemClickListener { item ->
                when {
                    item.itemId == R.id.option_edit && folder != null -> listener.onFolderEdit(folder)
                    // folder is null here, so the row is a file. bindingAdapterPosition is read at
                    // tap time, so it reflects any moves since binding.
                    item.itemId == R.id.option_edit -> listener.onAttachmentEdit(attachment!!, holder.bindingAdapterPosition)
                    folder != null -> listener.onFolderDelete(folder)
                    else -> listener.onAttachmentDelete(attachment!!)
                }
                true
            }
            menu.show()
        }
    }

    class ViewHolder(val binding: ItemStudyMaterialBinding) : RecyclerView.ViewHolder(binding.root)
}
