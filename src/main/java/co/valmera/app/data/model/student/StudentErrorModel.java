/*
 * Wraps the refused contacts and two texts as a Parcelable. writeToParcel writes the list through
 * ContactErrorModel's own writeToParcel, then header and footer, and the Parcel constructor reads
 * them back in that order via ContactErrorModel.CREATOR.
 */
package co.valmera.app.data.model.student;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** The contacts an add-students call refused, with the texts shown above and below them. */
public class StudentErrorModel implements Parcelable {

    /**
     * The initialiser runs before the Parcel constructor body, which then replaces the list with
     * what createTypedArrayList returns: null if a null list was written.
     */
    private ArrayList<ContactErrorModel> errorList = new ArrayList<>();
    private String header;
    private String footer;

    protected StudentErrorModel(Parcel in) {
        errorList = in.createTypedArrayList(ContactErrorModel.CREATOR);
        header = in.readString();
        footer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(errorList);
        dest.writeString(header);
        dest.writeString(footer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StudentErrorModel> CREATOR = new Creator<StudentErrorModel>() {
        @Override
        public StudentErrorModel createFromParcel(Parcel in) {
            return new StudentErrorModel(in);
        }

        @Override
        public StudentErrorModel[] newArray(int size) {
            return new StudentErrorModel[size];
        }
    };

    public ArrayList<ContactErrorModel> getErrorList() {
        return errorList;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }
}
