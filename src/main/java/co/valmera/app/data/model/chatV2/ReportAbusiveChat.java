package co.valmera.app.data.model.chatV2;

/** A report that a chat message is abusive: the conversation, the message and the reason. */
public class ReportAbusiveChat {

    private String conversationId;
    private String messageId;
    private String reason;

    public ReportAbusiveChat(String conversationId, String messageId, String reason) {
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.reason = reason;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getReason() {
        return reason;
    }
}
