/*
 * Shows an order's price rows, each a title and a formatted amount; setPriceDetails replaces the
 * whole list and redraws it.
 */
package co.valmera.app.ui.common.recommendcourse

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.databinding.ItemPriceDetailBinding
import co.valmera.app.utils.CurrencyFormatter

/** The rows of an order's price: each course, then the total. Amounts are in paise. */
class PriceDetailsAdapter : RecyclerView.Adapter<PriceDetailsAdapter.ViewHolder>() {

    private val rows = ArrayList<CourseCouponsModel.PriceRow>()

    fun setPriceDetails(priceDetails: List<CourseCouponsModel.PriceRow>) {
        rows.clear()
        // The rows are copied, so later changes to the caller's list show only after this is
        // called again.
        rows.addAll(priceDetails)
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPriceDetailBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvTitle.text = rows[position].title
        // Amounts are divided by 100 before formatting: 12345 shows as 123.45, with two decimals.
        holder.binding.tvAmount.text = CurrencyFormatter.getInstance().formatAmountWithDecimals((rows[position].amount / 100.0).toString(), 2)
    }

    class ViewHolder(val binding: ItemPriceDetailBinding) : RecyclerView.ViewHolder(binding.root)
}
