/*
 * Keeps a list of conversations in step with paging and live socket events. The list is the
 * caller's ArrayList, changed in place. Every event finds its row by conversationId and is dropped
 * when no row has that id. The layout factory decides only the row width and whether the last
 * message shows. Each row shows a name, the last message or typing text, an unread badge and an
 * online dot, and a tap hands the conversation to the listener.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent
import co.valmera.app.databinding.ItemConversationBinding
import co.valmera.app.utils.ImageUtils

/** How a conversations list lays its rows out: a full-width list or a horizontal row of small cards. */
object ConversationAdapterFactory {
    /**
     * When horizontal is true, rows wrap their width and the last-message line is hidden, giving a
     * strip of small cards.
     */
    interface Factory {
        val horizontal: Boolean
    }

    class VerticalFactory : Factory {
        override val horizontal = false
    }

    class HorizontalFactory : Factory {
        override val horizontal = true
    }
}

/** Conversations with their last message, unread count, typing and online state; a tap opens one. */
class ConversationsAdapter(
    private val context: Context,
    private val conversations: ArrayList<Conversation>,
    private val listener: Listener,
    private val factory: ConversationAdapterFactory.Factory
) : RecyclerView.Adapter<ConversationsAdapter.Holder>() {

    interface Listener {
        fun openConversation(conversation: Conversation)
    }

    fun clear() {
        conversations.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends only, so a refresh must call clear first; a null list adds nothing.
     */
    fun addConversations(list: List<Conversation>?) {
        conversations.addAll(list.orEmpty())
        notifyDataSetChanged()
    }

    /**
     * Replaces the row where it stands; unlike addOrUpdateConversation, it ignores a conversation
     * that is not listed yet.
     */
    fun updateConversation(conversation: Conversation) {
        val index = indexOf(conversation.conversationId)
        if (index >= 0) {
            conversations[index] = conversation
            notifyItemChanged(index)
        }
    }

    /** Moves the conversation to the top; the one open in front keeps no unread count. */
    fun addOrUpdateConversation(conversation: Conversation, openConversationId: String?) {
        // Cleared before the list changes, so the row drawn at the top already has no badge.
        if (conversation.conversationId == openConversationId) conversation.unreadMessageCount = 0
        val index = indexOf(conversation.conversationId)
        // Removing the old copy first keeps one row per id; the whole list is redrawn because
        // positions shift.
        if (index >= 0) conversations.removeAt(index)
        conversations.add(0, conversation)
        notifyDataSetChanged()
    }

    fun removeConversation(conversationId: String?) {
        val index = indexOf(conversationId)
        if (index >= 0) {
            conversations.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun onMessageEvent(event: MessageSocketEvent) {
        val index = indexOf(event.conversationId)
        if (index < 0) return
        // Changes the listed object in place, so the row shows the new text while its unread count
        // and position stay as they were.
        conversations[index].lastMessageDetails.message = event.message
        notifyItemChanged(index)
    }

    fun setTyping(event: TypingSocketEvent?, typing: Boolean) {
        val index = indexOf(event?.conversationId)
        if (index < 0) return
        // typingText takes the last message's place in the row until a call with false sets it
        // back to null.
        conversations[index].typingText = if (typing) event?.userName else null
        notifyItemChanged(index)
    }

    fun updateOnlineStatus(event: OnlineOfflineSocketEvent) {
        val index = indexOf(event.conversationId)
        if (index < 0) return
        conversations[index].setOnline(event.isOnline)
        notifyItemChanged(index)
    }

    /**
     * Returns -1 when no row has the id, and every caller checks for that before touching the
     * list.
     */
    private fun indexOf(id: String?) = conversations.indexOfFirst { it.conversationId == id }

    override fun getItemCount(): Int = conversations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemConversationBinding.inflate(LayoutInflater.from(context), parent, false)
        // Inflating against the parent gives the root its layout params, which are then changed to
        // wrap the width for the horizontal strip.
        if (factory.horizontal) binding.root.layoutParams = binding.root.layoutParams.apply { width = ViewGroup.LayoutParams.WRAP_CONTENT }
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val conversation = conversations[position]
        val binding = holder.binding
        binding.tvConversationName.text = conversation.conversationName
        binding.tvLastMessage.text = conversation.typingText ?: conversation.lastMessageDetails.message
        binding.tvLastMessage.visibility = if (factory.horizontal) View.GONE else View.VISIBLE
        binding.tvUnreadCount.text = conversation.unreadMessageCount.toString()
        binding.tvUnreadCount.visibility = if (conversation.unreadMessageCount > 0) View.VISIBLE else View.GONE
        // isOnline() is compared with 1, and any other value hides the dot.
        binding.viewOnline.visibility = if (conversation.isOnline() == 1) View.VISIBLE else View.GONE
        ImageUtils.loadImage(binding.ivConversationImage, conversation.conversationImage, conversation.conversationName)
        binding.root.setOnClickListener { listener.openConversation(conversation) }
    }

    class Holder(val binding: ItemConversationBinding) : RecyclerView.ViewHolder(binding.root)
}
