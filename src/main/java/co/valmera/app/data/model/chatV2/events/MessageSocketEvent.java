/*
 * Holds one incoming chat message: its id, text and sender id beside the inherited conversation
 * id, all read-only from outside.
 */
package co.valmera.app.data.model.chatV2.events;

/** A message arrived in a conversation. */
public class MessageSocketEvent extends BaseSocketEvent {

    private String messageId;
    private String message;
    private int createdBy;

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    public int getCreatedBy() {
        return createdBy;
    }
}
