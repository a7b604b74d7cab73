/*
 * Shows an attendance sheet as a filterable checkbox list and keeps, per student id, the present
 * value last loaded or accepted as saved. setAttendanceItems replaces the adapter's full list,
 * snapshots it into saved and runs an empty filter so every student is shown. Checkbox changes
 * write straight into the shared AttendanceItem objects. getMarkedAttendance returns every item,
 * while getUpdatedAttendance returns only the items that differ from the snapshot. Until
 * clearChanges runs again, a change that was already sent keeps appearing in that diff.
 */
package co.valmera.app.ui.tutor.attendance.viewmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.attendance.AttendanceItem
import co.valmera.app.data.model.attendance.AttendanceSet
import co.valmera.app.databinding.FragmentAttendanceBinding
import co.valmera.app.databinding.ItemAttendanceBinding
import co.valmera.app.ui.base.BaseFragment

/** The students of one attendance sheet with a present tick each; ticks can change only when editing is allowed. */
class AttendanceFragment : BaseFragment() {

    /** The host reloads the sheet from the server. */
    interface Callback {
        fun refreshAttendance()
    }

    private lateinit var binding: FragmentAttendanceBinding
    private val adapter = AttendanceAdapter()
    /**
     * Set by the first setAttendanceItems and never reset.
     */
    private var loaded = false
    /** Present state of each student as last loaded or saved, to tell what an update changes. */
    private val saved = HashMap<Int, Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAttendanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUp(view: View) {
        // requireArguments throws when the fragment has no arguments; newInstance always sets
        // them.
        adapter.canEdit = requireArguments().getBoolean(ARG_CAN_EDIT)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter
    }

    fun getAdapter(): AttendanceAdapter = adapter

    /**
     * The list object itself is kept, so the adapter and the caller share it. Filtering with ""
     * matches every name, because each string contains the empty string.
     */
    fun setAttendanceItems(items: ArrayList<AttendanceItem>, isMarkMode: Boolean) {
        loaded = true
        adapter.all = items
        clearChanges()
        adapter.filter.filter("")
    }

    /** What is shown now becomes the saved state. */
    fun clearChanges() {
        saved.clear()
        // Keyed by studentId, so if two items share an id, the later one's value wins.
        adapter.all.forEach { saved[it.studentId] = it.isPresent }
    }

    fun isAttendanceLoaded() = loaded

    fun getAttendanceItems(): List<AttendanceItem> = adapter.all

    /**
     * Every item, changed or not.
     */
    fun getMarkedAttendance() = AttendanceSet().apply { addAll(adapter.all) }

    /**
     * Example: student 7 loads at 0 and is ticked to 1. The map still says 0, so student 7 is
     * included. A student missing from the map reads null, and null never equals an Int, so that
     * student is always included.
     */
    fun getUpdatedAttendance() = AttendanceSet().apply { addAll(adapter.all.filter { saved[it.studentId] != it.isPresent }) }

    class AttendanceAdapter : RecyclerView.Adapter<AttendanceAdapter.Holder>(), Filterable {
        var canEdit = false
        var all: List<AttendanceItem> = ArrayList()
        /**
         * The filtered subset that rows are drawn from; all stays the full list.
         */
        private var shown: List<AttendanceItem> = ArrayList()

        class Holder(val binding: ItemAttendanceBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemAttendanceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = shown.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = shown[position]
            holder.binding.tvName.text = item.name
            // The listener is cleared first so that setting isChecked on a recycled holder does
            // not fire the previous item's listener and write into that item.
            holder.binding.cbPresent.setOnCheckedChangeListener(null)
            holder.binding.cbPresent.isChecked = item.isPresent == 1
            holder.binding.cbPresent.isEnabled = canEdit
            // Captures this row's item, so a tick updates the same object held in all and shown,
            // storing 1 or 0.
            holder.binding.cbPresent.setOnCheckedChangeListener { _, checked -> item.isPresent = if (checked) 1 else 0 }
        }

        /** Students whose name holds the query, any case. */
        override fun getFilter() = object : Filter() {
            override fun performFiltering(query: CharSequence?) = FilterResults().apply {
                // Filter runs this on a worker thread. A null query matches every student, and a
                // null name is matched as empty text.
                values = all.filter { it.name.orEmpty().contains(query ?: "", ignoreCase = true) }
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(query: CharSequence?, results: FilterResults) {
                // Replaces the visible list and redraws every row.
                shown = results.values as List<AttendanceItem>
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        @JvmField
        val TAG: String = AttendanceFragment::class.java.simpleName
        private const val ARG_CAN_EDIT = "can_edit"

        @JvmStatic
        fun newInstance(canEdit: Boolean, batchId: Int, timingId: Int) = AttendanceFragment().apply {
            // Only the edit flag goes into the arguments; setUp reads it back.
            arguments = bundleOf(ARG_CAN_EDIT to canEdit)
        }
    }
}
