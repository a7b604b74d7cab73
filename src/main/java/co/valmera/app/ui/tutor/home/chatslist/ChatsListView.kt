/*
 * Holds the callbacks that ChatsListPresenter delivers on the ui scheduler. There is one per
 * section's page, each with a refresh flag to replace or append and the server's message, plus the
 * tutor list, a single updated row and the create options.
 */
package co.valmera.app.ui.tutor.home.chatslist

import co.valmera.app.data.model.chatV2.BottomSheetOption
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.model.chatV2.TutorListItemModel
import co.valmera.app.ui.base.MvpView

/** The chats tab: the user's chats, groups and tutors rows, the tutor picker and the create options. */
interface ChatsListView : MvpView {
    fun onChatsLoaded(isRefresh: Boolean, response: ConversationModelV2.ConversationResponse, message: String?)
    fun onGroupsLoaded(refresh: Boolean, conversation: ArrayList<Conversation>, noSubtitle: String?)
    fun onConversationsLoaded(isRefresh: Boolean, conversations: ArrayList<Conversation>, noSubtitle: String?)
    fun onTutorsLoaded(items: List<@JvmSuppressWildcards TutorListItemModel>)
    /**
     * Receives null when the server returned no row.
     */
    fun onConversationUpdated(conversation: Conversation?)
    fun onBottomSheetOptions(list: ArrayList<BottomSheetOption>?)
    fun openConversation(conversation: Conversation)
    fun hideRefreshing()
    fun showRefreshing()
    fun isSwipeRefreshReady(): Boolean
    fun showTag(tag: String)
}
