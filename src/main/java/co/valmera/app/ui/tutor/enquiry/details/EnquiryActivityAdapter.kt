/*
 * Lists an enquiry's follow-ups in a RecyclerView and reports taps on them. The list passed to the
 * constructor is changed in place: updateActivities empties it and refills it from the new answer,
 * so a null answer leaves it empty. Each row shows the follow-up kind by the name EnquiryFollowup
 * gives for a matching value, then its end time and status. The click listener is optional, and
 * taps do nothing until one is set.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryFollowup
import co.valmera.app.databinding.ItemEnquiryActivityBinding

/** An enquiry's follow-ups: kind, due time and state; a tap hands the follow-up to the listener. */
class EnquiryActivityAdapter(
    private val context: Context,
    private val activities: ArrayList<EnquiryActivity>,
    presenter: EnquiryDetailsPresenter<EnquiryDetailsView>,
) : RecyclerView.Adapter<EnquiryActivityAdapter.ViewHolder>() {

    interface OnActivityClickListener {
        fun onActivityClicked(activity: EnquiryActivity?)
    }

    private var listener: OnActivityClickListener? = null

    fun setOnActivityClickListener(listener: OnActivityClickListener) {
        this.listener = listener
    }

    /**
     * Clears before adding, so the new list replaces the old one instead of being appended to it.
     */
    fun updateActivities(list: ArrayList<EnquiryActivity>?) {
        activities.clear()
        activities.addAll(list.orEmpty())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemEnquiryActivityBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = activities.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val activity = activities[position]
        holder.binding.tvActivityType.text =
            EnquiryFollowup.getEnquiryFollowups(context).firstOrNull { it.value == activity.type }?.itemName ?: activity.type
        holder.binding.tvActivityTime.text = activity.endTime
        holder.binding.tvActivityStatus.text = activity.status
        // The click handler captures this bind's activity, so a recycled holder reports the item
        // it was last bound to.
        holder.itemView.setOnClickListener { listener?.onActivityClicked(activity) }
    }

    class ViewHolder(val binding: ItemEnquiryActivityBinding) : RecyclerView.ViewHolder(binding.root)
}
