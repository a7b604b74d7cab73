package co.valmera.app.data.model.chatV2.events;

/** A group chat was made (or changed) from the group screen; the chats list opens it. */
public class GroupCreatedEvent extends BaseSocketEvent {

    public GroupCreatedEvent(String conversationId) {
        setConversationId(conversationId);
    }
}
