/*
 * Carries the profile header between screens as a Parcelable. writeToParcel writes nine fields in
 * a fixed order, and the Parcel constructor, reached through CREATOR, reads them in the same
 * order. The setters for name, imageUrl and isActive let code update the header in place without
 * building a new object.
 */
package co.valmera.app.data.model.studentprofile;

import android.os.Parcel;
import android.os.Parcelable;

/** The header of a user's profile: who the user is, how to reach them, and what the viewer may change. */
public class MetaData implements Parcelable {

    /**
     * userId and studentId are separate ints; a value that is never set stays 0, as do type,
     * isActive and hasProfileEditingPermission.
     */
    private int userId;
    private int studentId;
    private int type;
    private String name;
    private String imageUrl;
    private String mobile;
    private String email;
    private int isActive;
    private int hasProfileEditingPermission;

    public MetaData() {
    }

    /**
     * Any new field must be added at the same position here and in writeToParcel; otherwise every
     * later value is read from the wrong slot.
     */
    protected MetaData(Parcel in) {
        userId = in.readInt();
        studentId = in.readInt();
        type = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        mobile = in.readString();
        email = in.readString();
        isActive = in.readInt();
        hasProfileEditingPermission = in.readInt();
    }

    public int getUserId() {
        return userId;
    }

    public int getStudentId() {
        return studentId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public int getIsActive() {
        return isActive;
    }

    /**
     * isActive is an int flag, not a boolean, so callers store and compare it as a number.
     */
    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public int getHasProfileEditingPermission() {
        return hasProfileEditingPermission;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeInt(studentId);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeInt(isActive);
        dest.writeInt(hasProfileEditingPermission);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MetaData> CREATOR = new Creator<MetaData>() {
        @Override
        public MetaData createFromParcel(Parcel in) {
            return new MetaData(in);
        }

        @Override
        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };
}
