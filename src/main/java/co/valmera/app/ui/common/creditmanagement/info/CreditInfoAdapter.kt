/*
 * Binds each way of earning coins, its title and its description, into a generated row binding.
 * updateData replaces the held list with the one passed in, without copying it, and redraws every
 * row.
 */
package co.valmera.app.ui.common.creditmanagement.info

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.databinding.ItemCreditInfoBinding

/** One row per way of earning coins. */
class CreditInfoAdapter(private var items: ArrayList<CreditInfo.CreditInfoItem>, context: Context) :
    RecyclerView.Adapter<CreditInfoAdapter.ViewHolder>() {

    /**
     * The holder keeps its binding, so each bind sets text without looking the views up again.
     */
    class ViewHolder(val binding: ItemCreditInfoBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateData(items: ArrayList<CreditInfo.CreditInfoItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCreditInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvTitle.text = items[position].title
        holder.binding.tvDescription.text = items[position].description
    }
}
