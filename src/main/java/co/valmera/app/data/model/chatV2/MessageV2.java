package co.valmera.app.data.model.chatV2;

import java.util.ArrayList;

/** A message of a conversation: who sent it, the text, when (epoch millis) and whether it is the pinned one (1). */
public class MessageV2 {

    private String messageId;
    private int createdBy;
    private String senderName;
    private String message;
    private long createdAt;
    private int pinned;

    public String getMessageId() {
        return messageId;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getPinned() {
        return pinned;
    }

    /** A conversation's messages, oldest first, with the conversation's id. */
    public static class ListResponse {
        private String conversationId;
        private ArrayList<MessageV2> data;

        public String getConversationId() {
            return conversationId;
        }

        public ArrayList<MessageV2> getData() {
            return data;
        }
    }
}
