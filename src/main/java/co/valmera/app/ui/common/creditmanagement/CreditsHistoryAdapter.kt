/*
 * Shows the coin history in the platform's two-line list row. The first line formats the entry's
 * title and coins through the coins_entry string, and the second shows its createdAt text. Pages
 * are appended with selfRefresh, which announces only the inserted range, and clearAll empties the
 * rows before a reload. The list passed to the constructor is the one that gets mutated.
 */
package co.valmera.app.ui.common.creditmanagement

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.credit.CreditsHistory

/** The coin history rows: what the coins were for, when, and how many were earned or spent. */
class CreditsHistoryAdapter(
    private val items: ArrayList<CreditsHistory>, private val context: Context,
    private val presenter: CreditManagementPresenter<*>
) : RecyclerView.Adapter<CreditsHistoryAdapter.HistoryViewHolder>() {

    /**
     * The title's rootView is the inflated two-line row, so the holder's item view is the whole
     * row.
     */
    class HistoryViewHolder(val title: TextView, val detail: TextView) : RecyclerView.ViewHolder(title.rootView)

    /** Appends a loaded page. */
    fun selfRefresh(list: ArrayList<CreditsHistory>) {
        /**
         * Inserted positions start at the old size. For example, with 20 rows held, a page of 10
         * is announced as rows 20 to 29.
         */
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun clearAll() {
        items.clear()
        // Every row is gone, so the whole data set is reported as changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        return HistoryViewHolder(view.findViewById(android.R.id.text1), view.findViewById(android.R.id.text2))
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = context.getString(R.string.coins_entry, item.title, item.coins)
        holder.detail.text = item.createdAt
    }
}
