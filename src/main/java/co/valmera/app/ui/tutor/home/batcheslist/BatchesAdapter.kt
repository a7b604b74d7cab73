/*
 * Shows the tutor's batches from a list that the caller passes in and this adapter then changes in
 * place. updateBatches clears or appends and then redraws everything. Each row shows the batch
 * name and a details line, and a tap hands that batch to the listener.
 */
package co.valmera.app.ui.tutor.home.batcheslist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.databinding.ItemBatchListingBinding

/** Rows of the tutor's batches (name, code, students); a tapped row goes to the listener. */
class BatchesAdapter(
    private val batches: ArrayList<BatchesListingModel.BatchNew>,
    private val listener: BatchClickListener,
) : RecyclerView.Adapter<BatchesAdapter.Holder>() {

    interface BatchClickListener {
        fun onBatchClick(batch: BatchesListingModel.BatchNew)
    }

    class Holder(val binding: ItemBatchListingBinding) : RecyclerView.ViewHolder(binding.root)

    /** A refresh replaces the rows; otherwise the page is added after them. */
    fun updateBatches(list: List<BatchesListingModel.BatchNew>, refresh: Boolean) {
        if (refresh) batches.clear()
        batches.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemBatchListingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = batches.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val batch = batches[position]
        holder.binding.tvBatchName.text = batch.name
        // getQuantityString picks the plural form by studentsCount and formats the same count into
        // it, then " · " and the batch code follow; with 12 students the plural form is filled
        // with 12.
        holder.binding.tvBatchDetails.text = holder.itemView.context.resources
            .getQuantityString(R.plurals.student, batch.studentsCount, batch.studentsCount) + " · " + batch.batchCode
        holder.itemView.setOnClickListener { listener.onBatchClick(batch) }
    }
}
