package co.valmera.app.ui.common.chatV2.groupchat

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.databinding.ItemGroupParticipantBinding

/** A group's members: a tap on the name reports the user, and the options button (not for a new group) opens the user's options. */
class ParticipantsAdapter(
    private val context: Context,
    private val participants: ArrayList<ChatUser>,
    private val listener: Listener,
    private val uiType: Int,
    private val isAdmin: Boolean,
) : RecyclerView.Adapter<ParticipantsAdapter.Holder>() {

    interface Listener {
        fun onUserClick(user: ChatUser)
        fun showUserOptions(user: ChatUser)
    }

    class Holder(val binding: ItemGroupParticipantBinding) : RecyclerView.ViewHolder(binding.root)

    /** A new list replaces the rows; otherwise the page is added below them. */
    fun updateList(list: ArrayList<ChatUser>, newList: Boolean) {
        if (newList) participants.clear()
        participants.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = participants.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemGroupParticipantBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = participants[position]
        holder.binding.tvName.text = user.name
        holder.binding.tvAdmin.isVisible = user.permissions?.isAdmin == 1
        holder.binding.tvReplyOff.isVisible = user.permissions?.canReply == 0
        holder.binding.tvOptions.isVisible = uiType != 1 && uiType != 3 && (isAdmin || uiType == 2)
        holder.binding.tvName.setOnClickListener { listener.onUserClick(user) }
        holder.binding.tvOptions.setOnClickListener { listener.showUserOptions(user) }
    }
}
