/*
 * Ticks live in selectedIds by row id rather than in the views, so they survive recycled holders
 * and reloads through setRows, which leaves selectedIds alone.
 */
package co.valmera.app.ui.tutor.couponManagement.couponRows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.coupon.CouponRowsResponse
import co.valmera.app.databinding.ItemCouponRowBinding

/** Title/subtitle rows; with [checkable] each row carries a tick box, and [selectedIds] holds the ticked ids. */
class CouponRowsAdapter(var checkable: Boolean) : RecyclerView.Adapter<CouponRowsAdapter.Holder>() {
    private val rows = ArrayList<CouponRowsResponse.Row>()
    /**
     * Insertion-ordered, so ids come out in the order they were ticked, and each row id is held at
     * most once.
     */
    val selectedIds = LinkedHashSet<Int>()

    fun setRows(list: List<CouponRowsResponse.Row>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemCouponRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        holder.binding.tvTitle.text = row.title
        holder.binding.tvSubtitle.text = row.subtitle
        holder.binding.tvSubtitle.visibility = if (row.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.binding.checkbox.visibility = if (checkable) View.VISIBLE else View.GONE
        // The old listener is removed first; otherwise setting isChecked on a recycled holder
        // would add or remove the previous row's id.
        holder.binding.checkbox.setOnCheckedChangeListener(null)
        holder.binding.checkbox.isChecked = row.id in selectedIds
        holder.binding.checkbox.setOnCheckedChangeListener { _, checked ->
            if (checked) selectedIds.add(row.id) else selectedIds.remove(row.id)
        }
        // A row tap toggles the box, which runs the listener above and updates selectedIds.
        holder.binding.root.setOnClickListener { if (checkable) holder.binding.checkbox.toggle() }
    }

    class Holder(val binding: ItemCouponRowBinding) : RecyclerView.ViewHolder(binding.root)
}
