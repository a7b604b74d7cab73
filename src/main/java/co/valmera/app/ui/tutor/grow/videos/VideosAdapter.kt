/*
 * Holds the tutor's videos in its own list, which addVideos fills (replacing or appending) and
 * clearVideos empties; every change redraws the whole list. Each row shows a title and thumbnail
 * and opens GrowVideoPlayActivity when tapped. Its WhatsApp, share, download and delete taps go to
 * the listener given to setListener. Until a listener is set, those taps do nothing.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.databinding.ItemMyVideoBinding
import co.valmera.app.utils.ImageUtils

/**
 * The tutor's saved videos. A row plays its video; its actions hand the listener the video's file name (its title),
 * its address and its share text.
 */
class VideosAdapter : RecyclerView.Adapter<VideosAdapter.ViewHolder>() {

    interface AdapterListener {
        fun onDownloadClicked(videoId: String?, videoTitle: String?, thumbnailUrl: String?)
        fun onShareClicked(shareOnWhatsapp: Boolean, videoId: String?, videoTitle: String?, url: String?)
        fun onDeleteClicked(videoId: String)
        fun getUserId(): Int?
    }

    /**
     * Owned by the adapter; callers change it only through addVideos and clearVideos.
     */
    private val videos = ArrayList<MyVideoTemplateModel>()
    private var listener: AdapterListener? = null

    fun setListener(listener: AdapterListener) {
        this.listener = listener
    }

    /**
     * toClear true replaces the rows, as for a first page; false appends the page after them.
     */
    fun addVideos(list: List<MyVideoTemplateModel>, toClear: Boolean) {
        if (toClear) videos.clear()
        videos.addAll(list)
        notifyDataSetChanged()
    }

    fun clearVideos() {
        videos.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemMyVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val video = videos[position]
        with(holder.binding) {
            tvTitle.text = video.videoTitle
            ImageUtils.loadImage(ivThumbnail, video.thumbnailUrl, R.drawable.course_placeholder)
            // The row's own tap starts the player directly instead of going through the listener.
            root.setOnClickListener {
                it.context.startActivity(GrowVideoPlayActivity.createMyVideoIntent(it.context, video, "SOURCE_SCREEN_MY_VIDEOS"))
            }
            // The two share buttons differ only in the first flag: true for WhatsApp, false for
            // the general share.
            tvWhatsapp.setOnClickListener { listener?.onShareClicked(true, video.videoTitle, video.videoUrl, video.shareText) }
            tvShare.setOnClickListener { listener?.onShareClicked(false, video.videoTitle, video.videoUrl, video.shareText) }
            tvDownload.setOnClickListener { listener?.onDownloadClicked(video.videoTitle, video.videoUrl, video.shareText) }
            // A video without an id still shows the delete button, but its tap is ignored.
            tvDelete.setOnClickListener { video.videoId?.let { listener?.onDeleteClicked(it) } }
        }
    }

    class ViewHolder(val binding: ItemMyVideoBinding) : RecyclerView.ViewHolder(binding.root)
}
