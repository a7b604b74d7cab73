/*
 * A RecyclerView adapter that fills one row per wallet transaction from a list it owns and changes
 * in place. setItems replaces the whole list and clear empties it; each then calls
 * notifyDataSetChanged, so every row is bound again. The receipt link in each row passes that
 * transaction's receipt URL to the history screen's OnReceiptDownloadListener.
 */
package co.valmera.app.ui.tutor.wallet

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.wallet.WalletTransaction
import co.valmera.app.databinding.ItemWalletTransactionBinding
import co.valmera.app.utils.CurrencyFormatter

/** Rows of wallet transactions: what, when, the amount (+ for money added, - for money spent) and its receipt. */
class TransactionsAdapter(
    private val items: ArrayList<WalletTransaction>,
    private val listener: TransactionsHistoryActivity.OnReceiptDownloadListener,
) : RecyclerView.Adapter<TransactionsAdapter.Holder>() {

    class Holder(val binding: ItemWalletTransactionBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * items is the list passed to the constructor, so the caller's list is cleared and refilled
     * too. Passing that same list in here would empty it before addAll runs.
     */
    fun setItems(list: List<WalletTransaction>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun isEmpty() = items.isEmpty()

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemWalletTransactionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvDescription.text = item.description
        holder.binding.tvDate.text = item.date
        // Only the type "debit" gets a minus; any other type, null included, shows a plus.
        // Example: a debit shows "- " followed by CurrencyFormatter's output for the amount's
        // toString text.
        holder.binding.tvAmount.text = (if (item.type == "debit") "- " else "+ ") +
            CurrencyFormatter.getInstance().format(item.amount.toString())
        // A missing receiptUrl is passed as an empty string rather than null.
        holder.binding.tvDownloadReceipt.setOnClickListener { listener.onDownloadRequested(item.receiptUrl ?: "") }
    }
}
