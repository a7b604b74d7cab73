/*
 * Holds one batch's detail data on top of BatchBaseModel and passes it between Android components
 * as a Parcelable. The Parcel constructor first lets the base class read its own part, then reads
 * this class's fields in exactly the order writeToParcel wrote them. CREATOR builds every instance
 * from a parcel through that constructor. This class has no setters; values are read back through
 * the getters as they were stored.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;

import co.valmera.app.data.model.base.BatchBaseModel;

/** A batch as its details screen shows it: the base batch plus owner, share message, counts, co-owner rights and
 * whether it is archived. */
public class BatchList extends BatchBaseModel {

    private String ownerName;
    private String ownerUserId;
    private String shareMessage;
    private Integer currentStudentsCount;
    private String courseName;
    private BatchCoownerSettings batchCoownerSettings;
    private Integer isArchived;
    // batchtests: the class times a student's batch screen hands to its overview
    private java.util.ArrayList<co.valmera.app.data.model.batch.overview.Timing> timings;

    public BatchList() {
    }

    /**
     * Must read in the same order writeToParcel writes: base part, owner name, owner id, share
     * message, student count, course name, co-owner settings, timings, then the archived flag.
     * Timings come before isArchived on both sides even though the fields are declared the other
     * way round, and moving one side alone would shift every later value.
     */
    protected BatchList(Parcel in) {
        super(in);
        ownerName = in.readString();
        ownerUserId = in.readString();
        shareMessage = in.readString();
        // readValue paired with writeValue keeps a null count null instead of turning it into 0,
        // which readInt would do.
        currentStudentsCount = (Integer) in.readValue(Integer.class.getClassLoader());
        courseName = in.readString();
        // Uses BatchCoownerSettings' class loader so the nested object can be rebuilt; a null
        // written by writeParcelable comes back as null.
        batchCoownerSettings = in.readParcelable(BatchCoownerSettings.class.getClassLoader());
        // createTypedArrayList returns null when writeTypedList was given null, so a missing
        // timetable stays null rather than becoming an empty list.
        timings = in.createTypedArrayList(co.valmera.app.data.model.batch.overview.Timing.CREATOR);
        isArchived = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public java.util.ArrayList<co.valmera.app.data.model.batch.overview.Timing> getTimings() {
        return timings;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public Integer getCurrentStudentsCount() {
        return currentStudentsCount;
    }

    public String getCourseName() {
        return courseName;
    }

    public Integer getIsArchived() {
        return isArchived;
    }

    public BatchCoownerSettings getBatchCoownerSettings() {
        return batchCoownerSettings;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class's fields must go first because the Parcel constructor calls super(in)
        // before reading anything of its own.
        super.writeToParcel(dest, flags);
        dest.writeString(ownerName);
        dest.writeString(ownerUserId);
        dest.writeString(shareMessage);
        dest.writeValue(currentStudentsCount);
        dest.writeString(courseName);
        dest.writeParcelable(batchCoownerSettings, flags);
        dest.writeTypedList(timings);
        dest.writeValue(isArchived);
    }

    /**
     * Android calls this to rebuild BatchList objects from a Parcel, for example when one is
     * passed through an Intent or Bundle.
     */
    public static final Creator<BatchList> CREATOR = new Creator<BatchList>() {
        public BatchList createFromParcel(Parcel in) {
            return new BatchList(in);
        }

        public BatchList[] newArray(int size) {
            return new BatchList[size];
        }
    };
}
