/*
 * Holds a chat partner's name, numeric user id and picture url as a Parcelable. It is filled
 * through setters after the no-argument constructor, or rebuilt from a Parcel by CREATOR through
 * the Parcel constructor, which reads name, id and url in the same order writeToParcel writes
 * them.
 */
package co.valmera.app.data.model.chat;

import android.os.Parcel;
import android.os.Parcelable;

/** The other person of a one-to-one chat, handed to the chat window: name, user id and picture. */
public class DbParticipant implements Parcelable {

    private String name;
    /**
     * An int, so it is 0 until set, and an unset id cannot be told apart from a real id of 0.
     */
    private int userId;
    private String imageUrl;

    public DbParticipant() {
    }

    /**
     * The int sits between the two strings on both sides, and changing its position on only one
     * side would misread it and every field after it.
     */
    protected DbParticipant(Parcel in) {
        name = in.readString();
        userId = in.readInt();
        imageUrl = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(userId);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DbParticipant> CREATOR = new Creator<DbParticipant>() {
        @Override
        public DbParticipant createFromParcel(Parcel in) {
            return new DbParticipant(in);
        }

        @Override
        public DbParticipant[] newArray(int size) {
            return new DbParticipant[size];
        }
    };
}
