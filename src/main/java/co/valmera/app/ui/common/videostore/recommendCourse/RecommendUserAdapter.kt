/*
 * Shows the recipients picked for a recommendation as chips and works directly on the list it is
 * given, so removals by the cross are seen by whoever holds that list. getSelectedUsers returns
 * that same list, not a copy.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.databinding.ItemRecommendRecipientBinding

/** The recipients picked for a recommendation, as chips; a removable chip drops its student on a tap of its cross. */
class RecommendUserAdapter(
    private val context: Context,
    private val users: ArrayList<RecommendUser>,
    private val removable: Boolean,
    private val listener: AdapterListener,
) : RecyclerView.Adapter<RecommendUserAdapter.Holder>() {

    interface AdapterListener

    class Holder(val binding: ItemRecommendRecipientBinding) : RecyclerView.ViewHolder(binding.root)

    fun getSelectedUsers(): ArrayList<RecommendUser> = users

    fun setSelectedUsers(selected: ArrayList<RecommendUser>) {
        // Replaces the contents in place rather than swapping the list, so the caller's reference
        // stays the one shown.
        users.clear()
        users.addAll(selected)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecommendRecipientBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.tvName.text = users[position].name
        holder.binding.ivRemove.visibility = if (removable) View.VISIBLE else View.GONE
        holder.binding.ivRemove.setOnClickListener {
            // The position is read at tap time, since earlier removals shift the rows after the
            // bind. NO_POSITION means the row is leaving or not yet laid out, so the tap is
            // ignored.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            users.removeAt(pos)
            notifyDataSetChanged()
        }
    }
}
