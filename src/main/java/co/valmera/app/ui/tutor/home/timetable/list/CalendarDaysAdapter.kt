/*
 * Shows each day's weekday and day number, taken from yyyy-MM-dd dates, and colours the selected
 * day. selected holds a single position, or -1 for none. A tap moves the selection, redraws the
 * old and new rows, and tells the listener the tapped position.
 */
package co.valmera.app.ui.tutor.home.timetable.list

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.calendarview.VerticalDayModelSelected
import co.valmera.app.databinding.ItemCalendarDayBinding
import co.valmera.app.utils.DateUtils2

/** The timetable's strip of days; one day is selected at a time. */
class CalendarDaysAdapter(
    private val activity: Activity?,
    private val days: ArrayList<VerticalDayModelSelected>?
) : RecyclerView.Adapter<CalendarDaysAdapter.DayHolder>() {

    private var selected = -1
    private var listener: ((Int) -> Unit)? = null

    /**
     * Does not redraw, so it must be called before the rows are first bound.
     */
    fun setInitialPosition(position: Int) {
        selected = position
    }

    fun setOnDayClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun getSelectedPosition(): Int? = selected.takeIf { it >= 0 }

    /**
     * Returns -1 when no day has that date.
     */
    fun getPositionOfDate(date: String): Int = days.orEmpty().indexOfFirst { it.date == date }

    fun selectPosition(position: Int) {
        val old = selected
        selected = position
        // Redraws only the two changed rows; an old value of -1 means nothing was selected before.
        if (old >= 0) notifyItemChanged(old)
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = days?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DayHolder(ItemCalendarDayBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: DayHolder, position: Int) {
        // days is non-null here, because a null list gives a count of 0 and nothing is bound.
        val date = days!![position].date
        holder.binding.tvDayName.text = DateUtils2.convertDateFormat(date, "yyyy-MM-dd", "EEE")
        holder.binding.tvDayNumber.text = DateUtils2.convertDateFormat(date, "yyyy-MM-dd", "dd")
        holder.binding.root.setBackgroundResource(if (position == selected) R.color.colorPrimary else android.R.color.transparent)
        holder.binding.root.setOnClickListener {
            // bindingAdapterPosition gives the row's current position rather than the one it was
            // bound at.
            val clicked = holder.bindingAdapterPosition
            selectPosition(clicked)
            listener?.invoke(clicked)
        }
    }

    class DayHolder(val binding: ItemCalendarDayBinding) : RecyclerView.ViewHolder(binding.root)
}
