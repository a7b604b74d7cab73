/*
 * Holds one chat list entry and moves it between screens as a Parcelable. The Parcel constructor
 * mirrors writeToParcel field by field: it flattens the last-message details into three values and
 * writes permissions behind a 1/0 presence marker, so a missing permission block stays null.
 * typingText is left out of the parcel, so a rebuilt object has it null. The online flag, unread
 * count, typing text and last message can be changed in place through setters.
 */
package co.valmera.app.data.model.chatV2;

import android.os.Parcel;
import android.os.Parcelable;

/** A chat as the lists show it: one person or a group, its last message, unread count and whether the other side is online. */
public class Conversation implements Parcelable {

    private String conversationId;
    private String conversationName;
    private String conversationImage;
    private int conversationType;
    private int isOnline;
    private int unreadMessageCount;
    private String typingText;
    private LastMessageDetails lastMessageDetails;
    private Permissions permissions;

    public Conversation() {
    }

    protected Conversation(Parcel in) {
        conversationId = in.readString();
        conversationName = in.readString();
        conversationImage = in.readString();
        conversationType = in.readInt();
        isOnline = in.readInt();
        unreadMessageCount = in.readInt();
        // Always creates a LastMessageDetails, so a rebuilt conversation never has it null even if
        // the original did. In that case its fields read back as null, 0 and null.
        lastMessageDetails = new LastMessageDetails();
        lastMessageDetails.lastMessageId = in.readString();
        lastMessageDetails.lastMessageCreatedBy = in.readInt();
        lastMessageDetails.message = in.readString();
        // The 1/0 marker written by writeToParcel decides whether the three permission ints
        // follow. Reading them without checking the marker would take values that were never
        // written and misalign the parcel.
        if (in.readInt() == 1) {
            permissions = new Permissions();
            permissions.isAdmin = in.readInt();
            permissions.canTurnOffReply = in.readInt();
            permissions.canDeleteMembers = in.readInt();
        }
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationName() {
        return conversationName;
    }

    public String getConversationImage() {
        return conversationImage;
    }

    /** 1 one-to-one, 2 group. */
    public int getConversationType() {
        return conversationType;
    }

    public int isOnline() {
        return isOnline;
    }

    public void setOnline(int online) {
        isOnline = online;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public String getTypingText() {
        return typingText;
    }

    public void setTypingText(String typingText) {
        this.typingText = typingText;
    }

    public LastMessageDetails getLastMessageDetails() {
        // Never returns null. When no details are stored it returns a fresh empty object that is
        // not kept, so any change made to that object, such as through setMessage, is lost unless
        // it is passed to setLastMessageDetails.
        return lastMessageDetails == null ? new LastMessageDetails() : lastMessageDetails;
    }

    public void setLastMessageDetails(LastMessageDetails lastMessageDetails) {
        this.lastMessageDetails = lastMessageDetails;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationId);
        dest.writeString(conversationName);
        dest.writeString(conversationImage);
        dest.writeInt(conversationType);
        dest.writeInt(isOnline);
        dest.writeInt(unreadMessageCount);
        // Reading through getLastMessageDetails means a missing value writes null, 0 and null
        // instead of throwing. The reader expects these three values in every parcel.
        dest.writeString(getLastMessageDetails().lastMessageId);
        dest.writeInt(getLastMessageDetails().lastMessageCreatedBy);
        dest.writeString(getLastMessageDetails().message);
        // A presence marker: 0 means no permission block follows, and 1 means the three permission
        // ints follow in the order the reader takes them.
        dest.writeInt(permissions == null ? 0 : 1);
        if (permissions != null) {
            dest.writeInt(permissions.isAdmin);
            dest.writeInt(permissions.canTurnOffReply);
            dest.writeInt(permissions.canDeleteMembers);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /** The newest message of a conversation: its id, sender and text. */
    public static class LastMessageDetails {
        private String lastMessageId;
        private int lastMessageCreatedBy;
        private String message;

        public String getLastMessageId() {
            return lastMessageId;
        }

        public int getLastMessageCreatedBy() {
            return lastMessageCreatedBy;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public Permissions getPermissions() {
        return permissions;
    }

    /** What the viewer may do in a group: TriState values. */
    public static class Permissions {
        private int isAdmin;
        private int canTurnOffReply;
        private int canDeleteMembers;

        public int getIsAdmin() {
            return isAdmin;
        }

        public int getCanTurnOffReply() {
            return canTurnOffReply;
        }

        public int getCanDeleteMembers() {
            return canDeleteMembers;
        }
    }
}
