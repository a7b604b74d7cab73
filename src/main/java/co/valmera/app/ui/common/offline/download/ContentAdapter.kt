/*
 * Keeps two lists of downloaded content: items, everything given by setItems, and shown, the
 * filtered and sorted list that rows are bound from. The filter matches items by title and sorts
 * the matches with the current sort type, while sortBy reorders only shown. A row's status text
 * and tap action depend on the content's status and on whether the DRM sync map holds its id.
 */
package co.valmera.app.ui.common.offline.download

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.databinding.ItemOfflineContentBinding
import co.valmera.app.utils.AppConstants
import java.io.File

/** The downloaded files of a course, with their status; filtered by title and sorted as the sort sheet picks. */
class ContentAdapter(
    private var items: ArrayList<OfflineContent>,
    private var shown: ArrayList<OfflineContent>,
    private val listener: Listener
) : RecyclerView.Adapter<ContentAdapter.Holder>(), Filterable {

    interface Listener {
        fun onItemClicked(content: OfflineContent)
        fun onActionClicked(content: OfflineContent)
        fun onCountChanged(count: Int)
        fun onVideoPlay(content: OfflineContent)
        fun onVideoMissing(content: OfflineContent)
    }

    class Holder(val binding: ItemOfflineContentBinding) : RecyclerView.ViewHolder(binding.root)

    private var documentPaths: Map<String, String> = emptyMap()
    private var sortType = 0

    fun setItems(map: Map<String, OfflineContent>) {
        items = ArrayList(map.values)
        // A new set of items drops any filter in place, so all of them are shown, sorted.
        shown = sorted(items)
        notifyDataSetChanged()
    }

    /** DRM videos whose licence needs a sync before they play. */
    fun setDocumentPaths(map: Map<String, String>) {
        documentPaths = map
        notifyDataSetChanged()
    }

    fun updateDownloadStatus(id: String, status: Int) {
        val index = shown.indexOfFirst { it.id == id }
        // shown holds the same objects as items, so the row found in shown redraws with the new
        // status; an id not on screen only changes the stored item.
        items.filter { it.id == id }.forEach { it.status = status }
        if (index >= 0) notifyItemChanged(index)
    }

    /** 1: by title, 2: newest first, 3: largest first; else in the order they were downloaded. */
    fun sortBy(type: Int) {
        sortType = type
        // Sorts the list as currently filtered, so a search stays in effect.
        shown = sorted(shown)
        notifyDataSetChanged()
    }

    /**
     * For example, sort type 2 with createdAt values 100, 300 and 200 gives 300, 200, 100; any
     * value other than 1 to 3 orders oldest first.
     */
    private fun sorted(list: List<OfflineContent>) = ArrayList(
        when (sortType) {
            1 -> list.sortedBy { it.title.orEmpty().lowercase() }
            2 -> list.sortedByDescending { it.createdAt }
            3 -> list.sortedByDescending { it.size }
            else -> list.sortedBy { it.createdAt }
        }
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemOfflineContentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val content = shown[position]
        val context = holder.binding.root.context
        holder.binding.tvTitle.text = content.title
        holder.binding.tvStatus.text = context.getString(
            when {
                // A pending DRM sync wins over the stored status. Status 3 is finished and 4 is
                // failed, while 0 or 2, set while a download is queued or running, read as
                // downloading.
                documentPaths.containsKey(content.id) -> R.string.drm_video_sync_required
                content.status == 3 -> R.string.offline_status_downloaded
                content.status == 4 -> R.string.offline_status_failed
                else -> R.string.offline_status_downloading
            }
        )
        holder.binding.btnAction.setOnClickListener { listener.onActionClicked(content) }
        holder.binding.root.setOnClickListener {
            // Documents always open; a video that hasn't finished goes to the action handler, and
            // a finished one plays only if its file is still on disk.
            when {
                content.type == AppConstants.ContentType.DOCUMENT.value.toString() -> listener.onItemClicked(content)
                content.status != 3 -> listener.onActionClicked(content)
                File(content.filePath).exists() -> listener.onVideoPlay(content)
                else -> listener.onVideoMissing(content)
            }
        }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // A null query matches as the empty string, so every item passes; matching ignores
            // case.
            values = items.filter { it.title.orEmpty().contains(query ?: "", ignoreCase = true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults?) {
            shown = sorted(results?.values as List<OfflineContent>)
            notifyDataSetChanged()
            // Reports how many items are left after filtering.
            listener.onCountChanged(shown.size)
        }
    }
}
