/*
 * Lists the recommended bundle courses as checkbox rows showing name and price, and keeps the
 * picked course ids in one set. The host fills the list with setBundleData. It reads the picks
 * through getSelectedCourseIds or through the listener, which gets a fresh copy on every tick
 * change.
 */
package co.valmera.app.ui.common.recommendcourse

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.utils.CurrencyFormatter

/** The courses recommended with the course being bought (not that course itself), each picked or not. */
class BundleCoursesAdapter(
    private val listener: OnCourseSelectionListener,
    private val overviewCourse: GetOverviewModel.OverViewCourseModel?
) : RecyclerView.Adapter<BundleCoursesAdapter.ViewHolder>() {

    interface OnCourseSelectionListener {
        fun onCoursesSelected(selectedCourses: HashSet<Int>)
    }

    private val courses = ArrayList<BaseBundleModel.BundleCourse>()
    private val selected = HashSet<Int>()

    fun setBundleData(model: BaseBundleModel) {
        courses.clear()
        // Drops the course being bought, matched by id; a null bundleCourses leaves the list
        // empty. The selection is not touched here.
        model.bundleCourses?.filter { it.id != overviewCourse?.details?.id }?.let { courses.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * A copy, so the caller cannot change the adapter's selection.
     */
    fun getSelectedCourseIds(): HashSet<Int> = HashSet(selected)

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = courses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bundle_course, parent, false) as CheckBox)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val course = courses[position]
        // Detached before isChecked is set, so the old listener of a recycled row does not fire
        // and toggle another course's id.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = holder.checkBox.context.getString(R.string.bundle_course_row, course.name,
            CurrencyFormatter.getInstance().formatAmountWithDecimals((course.price / 100.0).toString(), 2))
        holder.checkBox.isChecked = course.id in selected
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selected.add(course.id) else selected.remove(course.id)
            // A fresh copy on each change, so the listener can keep it without seeing later ticks.
            listener.onCoursesSelected(HashSet(selected))
        }
    }

    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)
}
