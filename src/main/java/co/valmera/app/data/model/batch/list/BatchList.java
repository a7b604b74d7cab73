package co.valmera.app.data.model.batch.list;

import android.os.Parcel;

import co.valmera.app.data.model.base.BatchBaseModel;

/** A batch as its details screen shows it: the base batch plus owner, share message, counts and co-owner rights. */
public class BatchList extends BatchBaseModel {

    private String ownerName;
    private String ownerUserId;
    private String shareMessage;
    private Integer currentStudentsCount;
    private String courseName;
    private BatchCoownerSettings batchCoownerSettings;

    public BatchList() {
    }

    protected BatchList(Parcel in) {
        super(in);
        ownerName = in.readString();
        ownerUserId = in.readString();
        shareMessage = in.readString();
        currentStudentsCount = (Integer) in.readValue(Integer.class.getClassLoader());
        courseName = in.readString();
        batchCoownerSettings = in.readParcelable(BatchCoownerSettings.class.getClassLoader());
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

    public BatchCoownerSettings getBatchCoownerSettings() {
        return batchCoownerSettings;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(ownerName);
        dest.writeString(ownerUserId);
        dest.writeString(shareMessage);
        dest.writeValue(currentStudentsCount);
        dest.writeString(courseName);
        dest.writeParcelable(batchCoownerSettings, flags);
    }

    public static final Creator<BatchList> CREATOR = new Creator<BatchList>() {
        public BatchList createFromParcel(Parcel in) {
            return new BatchList(in);
        }

        public BatchList[] newArray(int size) {
            return new BatchList[size];
        }
    };
}
