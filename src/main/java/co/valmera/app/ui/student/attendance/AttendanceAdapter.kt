/*
 * Binds attendance records to rows showing a reformatted date, the topic, present or absent status
 * and the rating. updateData replaces or extends the shared list, and a row tap hands its record
 * to the listener.
 */
package co.valmera.app.ui.student.attendance

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.attendance.StudentAttendance
import co.valmera.app.databinding.ItemStudentAttendanceBinding
import co.valmera.app.utils.DateUtils2

/** A month's classes: date, topic, present or absent, and the stars given; a tap opens the class's rating. */
class AttendanceAdapter(
    private val items: MutableList<StudentAttendance>,
    private val activity: Activity?,
    @Suppress("unused") private val presenter: AttendancePresenter<AttendanceView>,
    private val listener: ItemClickListener
) : RecyclerView.Adapter<AttendanceAdapter.Holder>() {

    /**
     * Receives the record of the tapped row.
     */
    interface ItemClickListener {
        fun onAttendanceClicked(attendance: StudentAttendance)
    }

    class Holder(val binding: ItemStudentAttendanceBinding) : RecyclerView.ViewHolder(binding.root)

    /** A refresh replaces the rows; otherwise the page is appended. */
    fun updateData(list: List<StudentAttendance>?, isRefresh: Boolean) {
        /**
         * With a refresh, a null list leaves the adapter empty.
         */
        if (isRefresh) items.clear()
        list?.let { items.addAll(it) }
        /**
         * The whole list is redrawn, because rows may have been both cleared and added.
         */
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStudentAttendanceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Converts from year-month-day to day, short month name and short weekday.
        holder.binding.tvDate.text = DateUtils2.convertDateFormat(item.date, "yyyy-MM-dd", "dd MMM, EEE")
        holder.binding.tvTopic.text = item.topicName
        // Only an isPresent value of 1 counts as present; any other value shows as absent.
        holder.binding.tvStatus.setText(if (item.isPresent == 1) R.string.present else R.string.absent)
        holder.binding.ratingBar.rating = item.rating.toFloat()
        holder.binding.root.setOnClickListener { listener.onAttendanceClicked(item) }
        // The status color, green or red, is set only when an activity was passed in.
        activity?.let { holder.binding.tvStatus.setTextColor(it.getColor(if (item.isPresent == 1) R.color.present_green else R.color.absent_red)) }
    }
}
