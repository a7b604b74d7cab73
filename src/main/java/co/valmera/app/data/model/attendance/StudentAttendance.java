package co.valmera.app.data.model.attendance;

import android.os.Parcel;
import android.os.Parcelable;

/** One class in a student's monthly attendance, as the rating sheet is given it. */
public class StudentAttendance implements Parcelable {

    private String topicName;

    public StudentAttendance() {
    }

    protected StudentAttendance(Parcel in) {
        topicName = in.readString();
    }

    public String getTopicName() {
        return topicName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topicName);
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
