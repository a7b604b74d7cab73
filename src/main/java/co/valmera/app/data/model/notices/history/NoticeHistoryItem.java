/*
 * Holds one announcement so it can travel between Android components as a Parcel. writeToParcel
 * and the Parcel constructor are a pair: they must write and read the same fields in the same
 * order, or every later field is read from the wrong position. CREATOR is the entry point Android
 * calls to rebuild an instance from a Parcel.
 */
package co.valmera.app.data.model.notices.history;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** One announcement of a batch or course: its text, time, author and attachments. */
public class NoticeHistoryItem implements Parcelable {

    private int id;
    private String description;
    private String time;
    private String tutorName;
    private int createdByUser;
    /**
     * Starts at 1 in an instance made by the no-argument constructor; a copy rebuilt from a Parcel
     * takes whatever value was written instead.
     */
    private int isEditable = 1;
    private ArrayList<Attachment> attachments = new ArrayList<>();

    public NoticeHistoryItem() {
    }

    @SuppressWarnings("unchecked")
    protected NoticeHistoryItem(Parcel in) {
        id = in.readInt();
        description = in.readString();
        time = in.readString();
        tutorName = in.readString();
        createdByUser = in.readInt();
        isEditable = in.readInt();
        // readSerializable returns a plain Serializable, so this cast to the list type is
        // unchecked, which is why the annotation above the constructor is there; the list and each
        // Attachment in it must be Serializable for writeSerializable to succeed.
        attachments = (ArrayList<Attachment>) in.readSerializable();
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public String getTutorName() {
        return tutorName;
    }

    public int getCreatedByUser() {
        return createdByUser;
    }

    public int getIsEditable() {
        return isEditable;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(time);
        dest.writeString(tutorName);
        dest.writeInt(createdByUser);
        dest.writeInt(isEditable);
        dest.writeSerializable(attachments);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoticeHistoryItem> CREATOR = new Creator<NoticeHistoryItem>() {
        public NoticeHistoryItem createFromParcel(Parcel in) {
            return new NoticeHistoryItem(in);
        }

        public NoticeHistoryItem[] newArray(int size) {
            return new NoticeHistoryItem[size];
        }
    };
}
