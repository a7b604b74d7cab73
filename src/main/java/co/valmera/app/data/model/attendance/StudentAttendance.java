/*
 * Holds one class from a student's attendance and moves it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor keep one field order. setRating and
 * setFeedback are the only mutators, so rating and feedback are the only fields that change after
 * creation.
 */
package co.valmera.app.data.model.attendance;

import android.os.Parcel;
import android.os.Parcelable;

/** One class in a student's monthly attendance: present or not, the topic, and the student's rating of it (0: none). */
public class StudentAttendance implements Parcelable {

    private int id;
    private String date;
    private String topicName;
    private int isPresent;
    private int rating;
    private String feedback;
    private String remark;

    /**
     * Leaves the ints at 0 and the strings null, so a fresh object has isPresent 0 and rating 0,
     * which means not rated.
     */
    public StudentAttendance() {
    }

    /**
     * Reads id, date, topicName, isPresent, rating, feedback and remark in exactly the order
     * writeToParcel writes them. A new field must go at the same spot on both sides, or later
     * values shift into the wrong fields.
     */
    protected StudentAttendance(Parcel in) {
        id = in.readInt();
        date = in.readString();
        topicName = in.readString();
        isPresent = in.readInt();
        rating = in.readInt();
        feedback = in.readString();
        remark = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTopicName() {
        return topicName;
    }

    public int getIsPresent() {
        return isPresent;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(topicName);
        dest.writeInt(isPresent);
        dest.writeInt(rating);
        dest.writeString(feedback);
        dest.writeString(remark);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StudentAttendance> CREATOR = new Creator<StudentAttendance>() {
        @Override
        public StudentAttendance createFromParcel(Parcel in) {
            return new StudentAttendance(in);
        }

        @Override
        public StudentAttendance[] newArray(int size) {
            return new StudentAttendance[size];
        }
    };
}
