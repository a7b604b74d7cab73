/*
 * Carries one refused contact as a Parcelable so it can travel inside StudentErrorModel's list.
 * The only constructor reads from a Parcel, so instances come either through CREATOR or from code
 * that fills the private fields directly.
 */
package co.valmera.app.data.model.student;

import android.os.Parcel;
import android.os.Parcelable;

/** A contact the backend refused to add, with the reason. */
public class ContactErrorModel implements Parcelable {

    private String name;
    private String mobile;
    private String email;
    private String error;

    /**
     * Reads name, mobile, email and error in exactly the order writeToParcel writes them; a null
     * string round-trips as null.
     */
    protected ContactErrorModel(Parcel in) {
        name = in.readString();
        mobile = in.readString();
        email = in.readString();
        error = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeString(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactErrorModel> CREATOR = new Creator<ContactErrorModel>() {
        @Override
        public ContactErrorModel createFromParcel(Parcel in) {
            return new ContactErrorModel(in);
        }

        @Override
        public ContactErrorModel[] newArray(int size) {
            return new ContactErrorModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getError() {
        return error;
    }
}
