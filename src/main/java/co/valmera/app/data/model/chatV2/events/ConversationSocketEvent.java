package co.valmera.app.data.model.chatV2.events;

import co.valmera.app.data.model.chatV2.Conversation;

/** A conversation was added to or changed in the user's list ("add", "permissions") or removed ("delete"). */
public class ConversationSocketEvent extends BaseSocketEvent {

    private String type;
    private Conversation conversation;

    public String getType() {
        return type;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
