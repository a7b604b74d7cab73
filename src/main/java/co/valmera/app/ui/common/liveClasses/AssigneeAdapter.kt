/*
 * Lists assignees as rows where at most one position is checked; a tap records the tapped
 * position, redraws every row and reports that assignee to the listener. Callers append pages with
 * addItems and can preselect a user by turning its id into a position with getPositionOfUser.
 */
package co.valmera.app.ui.common.liveClasses

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.databinding.ItemLiveAssigneeBinding

/** The tutors a multi-course class can be assigned to, one of them marked as chosen. */
class AssigneeAdapter(private val items: ArrayList<AssigneeData>, private val listener: Listener) :
    RecyclerView.Adapter<AssigneeAdapter.ViewHolder>() {

    interface Listener {
        fun onAssigneeSelected(assigneeData: AssigneeData)
    }

    class ViewHolder(val binding: ItemLiveAssigneeBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * -1 means no row is checked, since no row's position equals it.
     */
    private var selectedPosition = -1

    fun addItems(list: ArrayList<AssigneeData>?) {
        val start = items.size
        items.addAll(list.orEmpty())
        // Counts from the old size so only the new rows are inserted; a null list appends nothing
        // and notifies a range of zero.
        notifyItemRangeInserted(start, list?.size ?: 0)
    }

    /**
     * Falls back to the first row when the id is not found, e.g. an absent user id returns 0, so
     * preselecting with it checks row 0.
     */
    fun getPositionOfUser(userId: Int?): Int = items.indexOfFirst { it.userId == userId }.takeIf { it >= 0 } ?: 0

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // A full refresh is needed because the previously checked row must be unchecked and its
        // position is not kept.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemLiveAssigneeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.rbAssignee.text = items[position].name
        holder.binding.rbAssignee.isChecked = position == selectedPosition
        holder.binding.rbAssignee.setOnClickListener {
            // Read at click time, not captured from position at bind time, so a recycled holder
            // reports its current row.
            val clickedPosition = holder.bindingAdapterPosition
            setSelectedPosition(clickedPosition)
            listener.onAssigneeSelected(items[clickedPosition])
        }
    }
}
