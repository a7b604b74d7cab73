/*
 * Lists students page by page with check boxes and keeps the picks in a separate set, so clearing
 * or replacing the list for a new search leaves the picks in place. The set keeps the order
 * students were picked in and matches them by RecommendUser's equality. In single-select mode a
 * new tick replaces any earlier pick.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.databinding.ItemRecommendUserBinding

/** Students to pick from, each with a check box; the picked ones are kept across pages and searches. */
class RecommendUserAdapter(private val context: Context, private val multiSelect: Boolean) :
    RecyclerView.Adapter<RecommendUserAdapter.Holder>() {

    private val users = ArrayList<RecommendUser>()
    private val selected = LinkedHashSet<RecommendUser>()

    class Holder(val binding: ItemRecommendUserBinding) : RecyclerView.ViewHolder(binding.root)

    /** [append] adds a page; otherwise the list is replaced. */
    fun addUsers(append: Boolean, list: List<RecommendUser>) {
        if (!append) users.clear()
        users.addAll(list)
        notifyDataSetChanged()
    }

    fun getSelectedUsers() = ArrayList(selected)

    fun setSelectedUsers(list: List<RecommendUser>) {
        selected.clear()
        selected.addAll(list)
        notifyDataSetChanged()
    }

    fun reset() {
        users.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecommendUserBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        // The old listener is removed first so that setting the checked state of a recycled row
        // does not fire it and change the picks.
        holder.binding.cbUser.setOnCheckedChangeListener(null)
        holder.binding.cbUser.text = user.name
        holder.binding.cbUser.isChecked = selected.contains(user)
        holder.binding.cbUser.setOnCheckedChangeListener { _, checked ->
            if (!multiSelect) selected.clear()
            if (checked) selected.add(user) else selected.remove(user)
            // Redraws every row so the row ticked before shows as unticked.
            if (!multiSelect) notifyDataSetChanged()
        }
    }
}
