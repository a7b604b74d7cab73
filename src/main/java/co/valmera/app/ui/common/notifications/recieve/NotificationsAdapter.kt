/*
 * Holds a tab's notifications in its own list, where setItems either replaces it or appends a
 * page. Each row shows the type in bold while isRead is 0, and a tap reports the item and its
 * position to the listener given at construction.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.databinding.ItemNotificationBinding
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ImageUtils

/** A tab's notifications: title, text, date and image; unread received ones in bold. A tap opens one. */
class NotificationsAdapter(private val listener: (NotificationData, Int) -> Unit) :
    RecyclerView.Adapter<NotificationsAdapter.Holder>() {

    private val items = ArrayList<NotificationData>()

    fun setItems(refresh: Boolean, list: List<NotificationData>?) {
        if (refresh) items.clear()
        // A null page adds nothing but still redraws.
        items.addAll(list.orEmpty())
        notifyDataSetChanged()
    }

    /**
     * Only redraws the row; the caller must already have changed isRead on the item at that
     * position.
     */
    fun markRead(position: Int) = notifyItemChanged(position)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val binding = holder.binding
        binding.tvStatus.visibility = View.GONE
        binding.tvType.text = item.type
        binding.tvType.setTypeface(null, if (item.isRead == 0) Typeface.BOLD else Typeface.NORMAL)
        binding.tvMessage.text = item.message
        // DateUtils2 converts the date with this pattern; a null date sets no text.
        binding.tvDate.text = item.notificationDate?.let { DateUtils2.convertDateFormat(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") }
        ImageUtils.loadImage(binding.ivIcon, item.iconUrl, R.drawable.ic_notification_read)
        // Set on every bind because holders are reused; without it, a row with no image could keep
        // another row's image visible.
        binding.ivImage.visibility = if (item.imageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!item.imageUrl.isNullOrEmpty()) ImageUtils.loadImage(binding.ivImage, item.imageUrl, R.drawable.course_placeholder)
        // Read at click time, so the reported position is current even after rows above it have
        // moved.
        binding.root.setOnClickListener { listener(item, holder.bindingAdapterPosition) }
    }

    class Holder(val binding: ItemNotificationBinding) : RecyclerView.ViewHolder(binding.root)
}
