package co.valmera.app.data.model.chatV2;

/** The message a new message answers: its id, sender and text. */
public class ParentMessageDetails {

    private String messageId;
    private String senderName;
    private String message;

    public String getMessageId() {
        return messageId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }
}
