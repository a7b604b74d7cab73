/*
 * Binds course rows with check boxes whose state lives in each model's isSelected field, so
 * selections survive recycling and paging. Each change reports the course, the number of checked
 * rows and whether none is checked. The course matching entityId is shown disabled, so the user
 * cannot change it.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.databinding.ItemLiveCourseBinding
import co.valmera.app.utils.extensions.isTrue

/** The course picker's rows: a check box per course; the course the class was started from stays checked. */
class CourseListLiveAdapter(
    private val items: ArrayList<LiveCourseModel>,
    private val listener: Listener,
    private val entityId: Int
) : RecyclerView.Adapter<CourseListLiveAdapter.ViewHolder>() {

    interface Listener {
        fun onCourseItemChanged(courseModel: LiveCourseModel, itemCount: Int, isSelectionEmpty: Boolean)
    }

    class ViewHolder(val binding: ItemLiveCourseBinding) : RecyclerView.ViewHolder(binding.root)

    fun getItems(): ArrayList<LiveCourseModel> = items

    /** True replaces the rows (a new search), false adds a page to them. */
    fun updateList(isPaginated: Boolean, list: ArrayList<LiveCourseModel>) {
        // True clears the rows first; e.g. a new search returning 12 courses shows exactly 12
        // rows, while false appends after the rows already shown.
        if (isPaginated) items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemLiveCourseBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val course = items[position]
        with(holder.binding) {
            // The old listener is removed before isChecked is set; otherwise setting it on a
            // recycled row would fire the previous course's listener and change that course.
            cbCourse.setOnCheckedChangeListener(null)
            cbCourse.text = course.name
            cbCourse.isChecked = course.isSelected.isTrue()
            // Disabled, not forced on: the box shows whatever isSelected holds for that course.
            cbCourse.isEnabled = course.courseId != entityId
            tvSubscribers.text = root.context.getString(R.string.n_students, course.subscribers ?: 0)
            cbCourse.setOnCheckedChangeListener { _, checked ->
                course.isSelected = if (checked) 1 else 0
                // Both values are worked out over every loaded row, not just the visible ones.
                listener.onCourseItemChanged(course, items.count { it.isSelected.isTrue() }, items.none { it.isSelected.isTrue() })
            }
        }
    }
}
