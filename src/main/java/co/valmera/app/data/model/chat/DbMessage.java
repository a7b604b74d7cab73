/*
 * Carries a chat message's conversation id, message id and text as a Parcelable. The Parcel
 * constructor reads the three strings in the same order writeToParcel writes them, and CREATOR
 * rebuilds objects through that constructor. The no-argument constructor leaves all three null,
 * and there are no setters.
 */
package co.valmera.app.data.model.chat;

import android.os.Parcel;
import android.os.Parcelable;

/** A chat message as a push notification hands it to the chats tab: its conversation and text. */
public class DbMessage implements Parcelable {

    private String conversationId;
    private String messageId;
    private String text;

    public DbMessage() {
    }

    /**
     * Order must match writeToParcel: conversation id, then message id, then text. A null string
     * written by writeString reads back as null.
     */
    protected DbMessage(Parcel in) {
        conversationId = in.readString();
        messageId = in.readString();
        text = in.readString();
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationId);
        dest.writeString(messageId);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DbMessage> CREATOR = new Creator<DbMessage>() {
        @Override
        public DbMessage createFromParcel(Parcel in) {
            return new DbMessage(in);
        }

        @Override
        public DbMessage[] newArray(int size) {
            return new DbMessage[size];
        }
    };
}
