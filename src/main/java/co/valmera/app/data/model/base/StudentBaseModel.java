package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.contact.ContactModel;

/**
 * A student as lists show it. signedUp is 1 once the student has signed up in the app; isStudentActive is 1 or 0
 * (null when the list does not say).
 */
public class StudentBaseModel extends co.valmera.app.ui.base.Selectable implements Parcelable {

    private int id;
    private int studentId;
    private String name;
    private String imageUrl;
    private String mobile;
    private String email;
    private int signedUp;
    private Integer isStudentActive;

    public StudentBaseModel() {
    }

    public StudentBaseModel(ContactModel contact) {
        this.name = contact.getName();
        this.mobile = contact.getMobile();
        this.email = contact.getEmail();
    }

    protected StudentBaseModel(Parcel in) {
        id = in.readInt();
        studentId = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        mobile = in.readString();
        email = in.readString();
        signedUp = in.readInt();
        isStudentActive = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(studentId);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeInt(signedUp);
        dest.writeValue(isStudentActive);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StudentBaseModel> CREATOR = new Creator<StudentBaseModel>() {
        @Override
        public StudentBaseModel createFromParcel(Parcel in) {
            return new StudentBaseModel(in);
        }

        @Override
        public StudentBaseModel[] newArray(int size) {
            return new StudentBaseModel[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getStudentId() {
        return studentId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public int getSignedUp() {
        return signedUp;
    }

    public Integer getIsStudentActive() {
        return isStudentActive;
    }

    @Override
    public String getItemId() {
        return String.valueOf(id);
    }

    @Override
    public String getItemName() {
        return name;
    }
}
