/*
 * Parcels a tutor by turning the whole object into one JSON string with Gson and parsing it back,
 * so the four fields need no hand-kept read and write order.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/** A tutor a caretaker may act for: premiumStatus is a TriState value. Parcelled as its JSON. */
public class TutorBaseModel implements Parcelable {

    private int tutorId;
    private String name;
    private String imageUrl;
    private int premiumStatus;

    public int getTutorId() {
        return tutorId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getPremiumStatus() {
        return premiumStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new Gson per call; every non-transient field, including any added later, goes into the
        // string under its field name.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<TutorBaseModel> CREATOR = new Creator<TutorBaseModel>() {
        @Override
        public TutorBaseModel createFromParcel(Parcel in) {
            // Gson creates the object through the implicit no-arg constructor and fills the fields
            // by name.
            return new Gson().fromJson(in.readString(), TutorBaseModel.class);
        }

        @Override
        public TutorBaseModel[] newArray(int size) {
            return new TutorBaseModel[size];
        }
    };
}
