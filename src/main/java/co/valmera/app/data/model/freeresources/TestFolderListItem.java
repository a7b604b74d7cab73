/*
 * Carries one free-test entry between screens as a Parcelable. The boxed fields are written with
 * writeValue and read back with readValue, so a missing test type, attempt count or time stays
 * null instead of turning into 0. Only id has a setter; every other field has a getter alone.
 */
package co.valmera.app.data.model.freeresources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A test in the free-test folders that a tutor can import: its CMS id and its test source (AppConstants.TestSource);
 * in a folder also its name, its type ("folder" or "test") and its timeline (attempts, -1 unlimited; epoch start/end).
 */
public class TestFolderListItem implements Parcelable {

    private String id;
    private Integer typeOfTest;
    private String name;
    private String type;
    private Integer noOfAttempts;
    private Long epochStartTime;
    private Long epochEndTime;

    public TestFolderListItem() {
    }

    /**
     * Reads in writeToParcel's order: id, typeOfTest, name, type, attempts, start, end. Moving one
     * line would shift every field after it.
     */
    protected TestFolderListItem(Parcel in) {
        id = in.readString();
        // readValue with the boxed type's class loader returns null when null was written, so an
        // absent value stays distinct from zero.
        typeOfTest = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        type = in.readString();
        noOfAttempts = (Integer) in.readValue(Integer.class.getClassLoader());
        epochStartTime = (Long) in.readValue(Long.class.getClassLoader());
        epochEndTime = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(typeOfTest);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeValue(noOfAttempts);
        dest.writeValue(epochStartTime);
        dest.writeValue(epochEndTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TestFolderListItem> CREATOR = new Creator<TestFolderListItem>() {
        @Override
        public TestFolderListItem createFromParcel(Parcel in) {
            return new TestFolderListItem(in);
        }

        @Override
        public TestFolderListItem[] newArray(int size) {
            return new TestFolderListItem[size];
        }
    };

    public String getId() {
        return id;
    }

    /**
     * The only setter, letting an item made with the no-argument constructor get its id.
     */
    public void setId(String id) {
        this.id = id;
    }

    public Integer getTypeOfTest() {
        return typeOfTest;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Integer getNoOfAttempts() {
        return noOfAttempts;
    }

    public Long getEpochStartTime() {
        return epochStartTime;
    }

    public Long getEpochEndTime() {
        return epochEndTime;
    }
}
