/*
 * Carries one batch between lists, pickers and screens: it plugs into Selectable through getItemId
 * and getItemName, and passes from screen to screen as a parcel. The parcel constructor reads the
 * nine fields in exactly the order writeToParcel writes them, so both sides must change together.
 * Only these nine fields travel; any selection state kept by Selectable is not written here.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.ui.base.Selectable;

/** A batch as lists and pickers carry it and screens pass it to each other, with the owning tutor's id. */
public class BatchBaseModel extends Selectable {

    private int batchId;
    private String batchCode;
    private String name;
    private String createdDate;
    /**
     * subjectId and subjectName have no setters; within this class only the parcel constructor
     * assigns them.
     */
    private int subjectId;
    private String subjectName;
    private int courseId;
    private int ownerId;
    private int ownerPremiumStatus;

    /**
     * Leaves the ints at 0 and the strings null until the setters fill them.
     */
    public BatchBaseModel() {
    }

    protected BatchBaseModel(Parcel in) {
        batchId = in.readInt();
        batchCode = in.readString();
        name = in.readString();
        createdDate = in.readString();
        subjectId = in.readInt();
        subjectName = in.readString();
        courseId = in.readInt();
        ownerId = in.readInt();
        ownerPremiumStatus = in.readInt();
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /** 1 when the batch owner has premium (paid); anything else is unpaid. */
    public int getOwnerPremiumStatus() {
        return ownerPremiumStatus;
    }

    @Override
    public String getItemId() {
        // Builds the picker key from batchId, so batch 42 gives "42"; two batches with the same id
        // give the same key.
        return String.valueOf(batchId);
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the parcel constructor: a field moved on one side only
        // shifts every later read and mixes values.
        dest.writeInt(batchId);
        dest.writeString(batchCode);
        dest.writeString(name);
        dest.writeString(createdDate);
        dest.writeInt(subjectId);
        dest.writeString(subjectName);
        dest.writeInt(courseId);
        dest.writeInt(ownerId);
        dest.writeInt(ownerPremiumStatus);
    }

    public static final Creator<BatchBaseModel> CREATOR = new Creator<BatchBaseModel>() {
        public BatchBaseModel createFromParcel(Parcel in) {
            return new BatchBaseModel(in);
        }

        public BatchBaseModel[] newArray(int size) {
            return new BatchBaseModel[size];
        }
    };
}
