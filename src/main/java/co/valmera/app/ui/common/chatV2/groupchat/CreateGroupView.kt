package co.valmera.app.ui.common.chatV2.groupchat

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.ui.base.MvpView

/** The group screen as its presenter drives it: members, the new name, and the group made or gone. */
interface CreateGroupView : MvpView {
    fun onConversationRemoved(conversationId: String)
    fun reloadParticipants()
    fun showParticipants(response: ParticipantsResponseModel, newList: Boolean, filteredParticipantsList: ArrayList<ChatUser>)
    fun onGroupNameUpdated(name: String)
}
