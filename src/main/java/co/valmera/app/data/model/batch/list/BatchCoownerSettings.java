/*
 * Holds seven yes-or-no permissions of a batch co-owner, each readable and settable so a settings
 * screen can change them, and parcels them between screens. Each value is a boxed Integer written
 * with writeValue and read with readValue, so an unset permission stays null rather than turning
 * into 0. The parcel constructor reads the seven values in the order writeToParcel writes them.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

/** What a co-owner of a batch may do; each permission is 1 (yes) or 0 (no). */
public class BatchCoownerSettings implements Parcelable {

    /**
     * Null means the permission was never set; checks such as == 1 unbox and throw on null, so
     * guard them.
     */
    private Integer attendancePermission;
    private Integer studentManagementPermission;
    private Integer announcementPermission;
    private Integer batchEditPermission;
    private Integer resourceManagementPermission;
    private Integer testPermission;
    private Integer homeworkManagementPermission;

    /**
     * Leaves all seven permissions null until their setters run.
     */
    public BatchCoownerSettings() {
    }

    protected BatchCoownerSettings(Parcel in) {
        // Each read casts the tagged value writeValue stored; the sequence must match the writes
        // exactly, or permissions land in each other's fields without any error.
        attendancePermission = (Integer) in.readValue(Integer.class.getClassLoader());
        studentManagementPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        announcementPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        batchEditPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        resourceManagementPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        testPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        homeworkManagementPermission = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a permission means adding a write here and a read at the same position in the
        // parcel constructor.
        dest.writeValue(attendancePermission);
        dest.writeValue(studentManagementPermission);
        dest.writeValue(announcementPermission);
        dest.writeValue(batchEditPermission);
        dest.writeValue(resourceManagementPermission);
        dest.writeValue(testPermission);
        dest.writeValue(homeworkManagementPermission);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild the settings from a parcel.
     */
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

    /**
     * Accepts null as well as 0 and 1, and nothing here checks the value, so a 2 would be stored
     * and parcelled unchanged.
     */
    public void setAttendancePermission(Integer attendancePermission) {
        this.attendancePermission = attendancePermission;
    }

    public Integer getStudentManagementPermission() {
        return studentManagementPermission;
    }

    public void setStudentManagementPermission(Integer studentManagementPermission) {
        this.studentManagementPermission = studentManagementPermission;
    }

    public Integer getAnnouncementPermission() {
        return announcementPermission;
    }

    public void setAnnouncementPermission(Integer announcementPermission) {
        this.announcementPermission = announcementPermission;
    }

    public Integer getBatchEditPermission() {
        return batchEditPermission;
    }

    public void setBatchEditPermission(Integer batchEditPermission) {
        this.batchEditPermission = batchEditPermission;
    }

    public Integer getResourceManagementPermission() {
        return resourceManagementPermission;
    }

    public void setResourceManagementPermission(Integer resourceManagementPermission) {
        this.resourceManagementPermission = resourceManagementPermission;
    }

    public Integer getTestPermission() {
        return testPermission;
    }

    public void setTestPermission(Integer testPermission) {
        this.testPermission = testPermission;
    }

    public Integer getHomeworkManagementPermission() {
        return homeworkManagementPermission;
    }

    public void setHomeworkManagementPermission(Integer homeworkManagementPermission) {
        this.homeworkManagementPermission = homeworkManagementPermission;
    }
}
