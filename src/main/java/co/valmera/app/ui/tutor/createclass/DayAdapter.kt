/*
 * Shows a list of days as flat rows, one per timing, so a day with two timings takes two rows that
 * both carry its name. Row positions are recomputed from the days on every count and bind. Taps on
 * the name or on either time go back through the listener with the day and the timing's index.
 */
package co.valmera.app.ui.tutor.createclass

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.databinding.ItemDayTimingBinding
import co.valmera.app.utils.DateUtils2

/** The chosen days of a recurring class in week order, one row per timing, with its start and end to tap. */
class DayAdapter(private var days: ArrayList<DayV2>, private val listener: OnDayToggleListener) :
    RecyclerView.Adapter<DayAdapter.Holder>() {

    interface OnDayToggleListener {
        fun onDaySelected(dayNumber: Int, dayName: String?)
        fun onTimeClicked(day: DayV2, timingPosition: Int, dayNumber: Int, isStartTime: Boolean)
    }

    class Holder(val binding: ItemDayTimingBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Pairs each day with each index of its timing list, so days Mon (2 timings) and Wed (1) give
     * (Mon,0), (Mon,1), (Wed,0); a day with no timings gets no row.
     */
    private fun rows() = days.flatMap { day -> day.timingList.indices.map { day to it } }

    fun getDays(): ArrayList<DayV2> = days

    fun setDays(days: Collection<DayV2>) {
        // Copies and sorts by day number, so rows follow week order whatever order the caller's
        // collection had.
        this.days = ArrayList(days.sortedBy { it.dayNumber })
        notifyDataSetChanged()
    }

    fun updateDay(day: DayV2, dayNumber: Int) {
        val index = days.indexOfFirst { it.dayNumber == dayNumber }
        // A day number not in the list is ignored rather than added, though the full refresh still
        // runs.
        if (index >= 0) days[index] = day
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemDayTimingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = rows().size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (day, timing) = rows()[position]
        holder.binding.tvDayName.text = day.dayName
        holder.binding.tvDayName.setOnClickListener { listener.onDaySelected(day.dayNumber, day.dayName) }
        holder.binding.tvStartTime.text = DateUtils2.formatTime(day.timingList[timing].dayStartTime)
        holder.binding.tvStartTime.setOnClickListener { listener.onTimeClicked(day, timing, day.dayNumber, true) }
        holder.binding.tvEndTime.text = DateUtils2.formatTime(day.timingList[timing].dayEndTime)
        holder.binding.tvEndTime.setOnClickListener { listener.onTimeClicked(day, timing, day.dayNumber, false) }
    }
}
