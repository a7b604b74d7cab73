package co.valmera.app.ui.tutor.home.timetable.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.timetable.TimetableEvent
import co.valmera.app.databinding.ItemTimetableEventBinding
import co.valmera.app.utils.DateUtils2

/** A day's events; those who manage events get an options button on each, and an entry with a test opens the test. */
class TimetableEventAdapter(
    private val context: Context,
    private val presenter: TimetablePresenterContract<TimetableView>,
    private val events: ArrayList<TimetableEvent>
) : RecyclerView.Adapter<TimetableEventAdapter.EventHolder>() {

    interface TimetableEventListener {
        fun onEventClicked(timetableEvent: TimetableEvent)
        fun onEventOptionsClicked(timetableEvent: TimetableEvent)
    }

    private var listener: TimetableEventListener? = null
    private var date: String? = null

    fun setListener(listener: TimetableEventListener) {
        this.listener = listener
    }

    /** A page adds to the shown events; otherwise the day's events replace them. */
    fun updateEvents(date: String?, isPaginated: Boolean?, list: ArrayList<TimetableEvent>?) {
        this.date = date
        if (isPaginated != true) events.clear()
        events.addAll(list.orEmpty())
        notifyDataSetChanged()
    }

    /** The shown day in the date format that the edit screen reads (DateUtils2.DATE_FORMAT). */
    fun getCurrentDate(): String = DateUtils2.convertDateFormat(date, "yyyy-MM-dd", DateUtils2.DATE_FORMAT)

    override fun getItemCount(): Int = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EventHolder(ItemTimetableEventBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: EventHolder, position: Int) {
        val event = events[position]
        holder.binding.tvEventName.text = event.name
        holder.binding.tvEventTime.text = event.startTime
        holder.binding.tvBatchName.text = event.batchName
        holder.binding.ivOptions.visibility = if (presenter.canManageEvents()) View.VISIBLE else View.GONE
        holder.binding.ivOptions.setOnClickListener { listener?.onEventOptionsClicked(event) }
        holder.binding.root.setOnClickListener { event.test?.let { presenter.openTest(it) } ?: listener?.onEventClicked(event) }
    }

    class EventHolder(val binding: ItemTimetableEventBinding) : RecyclerView.ViewHolder(binding.root)
}
