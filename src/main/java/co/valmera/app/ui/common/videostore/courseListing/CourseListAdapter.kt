/*
 * Binds store courses to rows showing the name and price, and reports taps to a
 * CourseItemListener. The items list is the caller's ArrayList, which clearItems and addItems
 * change in place. isTutor and showsFullPrice decide what the price lines show.
 */
package co.valmera.app.ui.common.videostore.courseListing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.databinding.ItemStoreCourseBinding
import co.valmera.app.utils.CurrencyFormatter

/** Store courses with their price; a student sees "purchased" on a course bought, a tutor never does. */
open class CourseListAdapter(
    private val context: Context,
    private val items: ArrayList<CourseBaseModel>,
    private val listener: CourseItemListener,
) : RecyclerView.Adapter<CourseListAdapter.Holder>() {

    class Holder(val binding: ItemStoreCourseBinding) : RecyclerView.ViewHolder(binding.root)

    private var isTutor = false

    /**
     * Setting this does not redraw, so it should be set before items are added; otherwise rows
     * already bound keep their old label.
     */
    fun setIsTutor(isTutor: Boolean) {
        this.isTutor = isTutor
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(list: List<CourseBaseModel>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun getItems() = items

    /** The new listing also shows the price before the discount. */
    open val showsFullPrice = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStoreCourseBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = items[position]
        holder.binding.tvCourseName.text = course.name
        // A student's bought course (isPurchased == 1) shows purchased instead of a price.
        // Otherwise the row shows the price less the discount; for example, a price of 500 with a
        // discount of 100 shows 400.
        holder.binding.tvPrice.text = if (!isTutor && course.isPurchased == 1) context.getString(R.string.purchased)
        else CurrencyFormatter.getInstance().formatPrice((course.price - course.discount).toString())
        // The full-price line appears only when a subclass turns showsFullPrice on and the course
        // has a positive discount. Its text is set even while the line is hidden.
        holder.binding.tvFullPrice.visibility = if (showsFullPrice && course.discount > 0) View.VISIBLE else View.GONE
        holder.binding.tvFullPrice.text = CurrencyFormatter.getInstance().formatPrice(course.price.toString())
        holder.binding.root.setOnClickListener { listener.onCourseClicked(course) }
    }
}
