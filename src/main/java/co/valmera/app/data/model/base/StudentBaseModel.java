package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

public class StudentBaseModel implements Parcelable {

    private int studentId;
    private String name;
    private int signedUp;

    public StudentBaseModel() {
    }

    protected StudentBaseModel(Parcel in) {
        studentId = in.readInt();
        name = in.readString();
        signedUp = in.readInt();
    }

    public int getStudentId() {
        return studentId;
    }

    public String getName() {
        return name;
    }

    public int getSignedUp() {
        return signedUp;
    }

    public void setSignedUp(int signedUp) {
        this.signedUp = signedUp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(studentId);
        dest.writeString(name);
        dest.writeInt(signedUp);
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
}
