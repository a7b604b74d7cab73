/*
 * Lists the courses with downloads from shown, a copy of courses that a search narrows by course
 * name, ignoring case. Tapping a row hands its CourseData to the listener, and each filter result
 * reports its count.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.offline.CourseData
import co.valmera.app.databinding.ItemOfflineCourseBinding

/** The courses with downloads; a search filters them by name. */
class OfflineCoursesAdapter(
    private val context: Context,
    private var courses: ArrayList<CourseData>,
    private var shown: ArrayList<CourseData>,
    private val listener: Listener
) : RecyclerView.Adapter<OfflineCoursesAdapter.Holder>(), Filterable {

    interface Listener {
        fun onCourseSelected(selectedCourse: CourseData)
        fun onItemsCountChanged(itemsCount: Int)
    }

    class Holder(val binding: ItemOfflineCourseBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateCourses(list: ArrayList<CourseData>) {
        courses = list
        /**
         * shown is a copy, so narrowing it by a filter never alters courses, which every search
         * starts from again.
         */
        shown = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemOfflineCourseBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = shown[position]
        holder.binding.tvCourseName.text = course.courseName
        // The count fills the placeholder in the offline_items_count string.
        holder.binding.tvVideosCount.text = context.getString(R.string.offline_items_count, course.videosCount)
        holder.binding.root.setOnClickListener { listener.onCourseSelected(course) }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // A null query matches everything; a course with no name matches only the empty query.
            values = courses.filter { it.courseName.orEmpty().contains(query ?: "", ignoreCase = true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults?) {
            shown = ArrayList(results?.values as List<CourseData>)
            notifyDataSetChanged()
            // Reports the matching count after the shown list has been swapped.
            listener.onItemsCountChanged(shown.size)
        }
    }
}
