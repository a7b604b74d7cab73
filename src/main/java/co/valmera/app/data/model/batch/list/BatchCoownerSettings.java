package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

/** What a co-owner of a batch may do; each permission is 1 (yes) or 0 (no). */
public class BatchCoownerSettings implements Parcelable {

    private Integer attendancePermission;
    private int testPermission;

    public BatchCoownerSettings() {
    }

    protected BatchCoownerSettings(Parcel in) {
        attendancePermission = (Integer) in.readValue(Integer.class.getClassLoader());
        testPermission = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(attendancePermission);
        dest.writeInt(testPermission);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatchCoownerSettings> CREATOR = new Creator<BatchCoownerSettings>() {
        @Override
        public BatchCoownerSettings createFromParcel(Parcel in) {
            return new BatchCoownerSettings(in);
        }

        @Override
        public BatchCoownerSettings[] newArray(int size) {
            return new BatchCoownerSettings[size];
        }
    };

    public Integer getAttendancePermission() {
        return attendancePermission;
    }

    public void setAttendancePermission(Integer attendancePermission) {
        this.attendancePermission = attendancePermission;
    }

    public int getTestPermission() {
        return testPermission;
    }
}
