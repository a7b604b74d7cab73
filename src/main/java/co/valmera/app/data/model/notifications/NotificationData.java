/*
 * Carries one notification between Android components as a Parcel, and through the nested
 * ListResponse a page of them with their counts. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them; a field added to one side and not the other shifts
 * every later read. Apart from isRead, which has a setter, the class sets its fields only from a
 * Parcel, so anything else that fills them must do so from outside the class.
 */
package co.valmera.app.data.model.notifications;

import android.os.Parcel;
import android.os.Parcelable;

/** One notification: what was sent (or is scheduled), to whom, when, and the landing screen it opens. */
public class NotificationData implements Parcelable {

    private String _id;
    private String type;
    private String message;
    /**
     * Integer rather than int, so an absent value stays null instead of turning into 0.
     */
    private Integer sendSMS;
    private String deeplinkForEdit;
    private String scheduledAt;
    private String imageUrl;
    private String imageName;
    private String recipients;
    private String notificationDate;
    private String iconUrl;
    private String tutorName;
    private String createdAt;
    /**
     * Integer so that an unknown read state stays null; setIsRead lets the app change it after the
     * object is built.
     */
    private Integer isRead;

    public NotificationData() {
    }

    protected NotificationData(Parcel in) {
        _id = in.readString();
        type = in.readString();
        message = in.readString();
        // readValue pairs with the writeValue at the matching write step; writeValue records the
        // value's type along with it, so a null sendSMS comes back as null, which writeInt could
        // not carry because unboxing null throws.
        sendSMS = (Integer) in.readValue(Integer.class.getClassLoader());
        deeplinkForEdit = in.readString();
        scheduledAt = in.readString();
        imageUrl = in.readString();
        imageName = in.readString();
        recipients = in.readString();
        notificationDate = in.readString();
        iconUrl = in.readString();
        tutorName = in.readString();
        createdAt = in.readString();
        isRead = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(type);
        dest.writeString(message);
        dest.writeValue(sendSMS);
        dest.writeString(deeplinkForEdit);
        dest.writeString(scheduledAt);
        dest.writeString(imageUrl);
        dest.writeString(imageName);
        dest.writeString(recipients);
        dest.writeString(notificationDate);
        dest.writeString(iconUrl);
        dest.writeString(tutorName);
        dest.writeString(createdAt);
        dest.writeValue(isRead);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    public String get_id() {
        return _id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSendSMS() {
        return sendSMS;
    }

    public String getDeeplinkForEdit() {
        return deeplinkForEdit;
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageName() {
        return imageName;
    }

    public String getRecipients() {
        return recipients;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTutorName() {
        return tutorName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Integer getIsRead() {
        return isRead;
    }

    /**
     * Changes only this object; a copy already rebuilt from a Parcel keeps the old value.
     */
    public void setIsRead(Integer isRead) {
        this.isRead = isRead;
    }

    /** A page of notifications of one kind (received, sent or scheduled), with the scheduled count. */
    public static class ListResponse {
        /**
         * The nested class has no constructor arguments and no setters, so these three fields stay
         * null until something outside the class fills them.
         */
        private java.util.ArrayList<NotificationData> notifications;
        private Integer scheduledCount;
        private Integer totalCount;

        public java.util.ArrayList<NotificationData> getNotifications() {
            return notifications;
        }

        public Integer getScheduledCount() {
            return scheduledCount;
        }

        public Integer getTotalCount() {
            return totalCount;
        }
    }
}
