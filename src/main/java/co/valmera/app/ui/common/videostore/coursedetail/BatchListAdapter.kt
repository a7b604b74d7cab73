/*
 * Lists a store course's batches by name and reports taps to a BatchClickListener. The batch whose
 * batchCode equals the selectedBatchCode given at construction is marked. The items list is the
 * caller's ArrayList, and setItems appends, so callers clear first to replace the contents.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.course.CourseDetailModel.CourseDetailBatchModel
import co.valmera.app.databinding.ItemCourseBatchBinding

/** The batches of a store course; a tap opens one. */
class BatchListAdapter(
    private val context: Context,
    private val items: ArrayList<CourseDetailBatchModel>,
    private val selectedBatchCode: String?,
    private val listener: BatchClickListener,
) : RecyclerView.Adapter<BatchListAdapter.Holder>() {

    interface BatchClickListener {
        fun onBatchClick(courseDetailBatchModel: CourseDetailBatchModel)
    }

    class Holder(val binding: ItemCourseBatchBinding) : RecyclerView.ViewHolder(binding.root)

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends rather than replaces; calling this twice without clear shows each batch twice.
     */
    fun setItems(list: List<CourseDetailBatchModel>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemCourseBatchBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val batch = items[position]
        holder.binding.tvBatchName.text = batch.name
        // A null selectedBatchCode marks only the batches whose code is also null.
        holder.binding.tvBatchName.isSelected = batch.batchCode == selectedBatchCode
        holder.binding.root.setOnClickListener { listener.onBatchClick(batch) }
    }
}
