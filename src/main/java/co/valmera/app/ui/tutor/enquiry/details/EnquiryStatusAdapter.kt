/*
 * Shows each status by name in a RecyclerView and hands the tapped one to an optional listener.
 * With no listener set, taps do nothing. The statuses list is read as given and never changed or
 * re-notified here.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.databinding.ItemEnquiryStatusBinding

/** The statuses an enquiry can be moved to; a tap hands the status to the listener. */
class EnquiryStatusAdapter(private val context: Context, private val statuses: ArrayList<EnquiryStatus>) :
    RecyclerView.Adapter<EnquiryStatusAdapter.ViewHolder>() {

    interface OnStatusClickListener {
        fun onStatusClicked(status: EnquiryStatus?)
    }

    private var listener: OnStatusClickListener? = null

    fun setOnStatusClickListener(listener: OnStatusClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemEnquiryStatusBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = statuses.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvStatusName.text = statuses[position].name
        // The tapped status is looked up by the position captured when the row was bound.
        holder.itemView.setOnClickListener { listener?.onStatusClicked(statuses[position]) }
    }

    class ViewHolder(val binding: ItemEnquiryStatusBinding) : RecyclerView.ViewHolder(binding.root)
}
