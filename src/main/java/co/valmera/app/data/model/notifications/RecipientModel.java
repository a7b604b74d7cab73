/*
 * Holds one recipient choice, a label and a nullable id, and lets Android pass it between
 * components as a Parcel; the Parcel constructor reads name and then value, the same order
 * writeToParcel writes them.
 */
package co.valmera.app.data.model.notifications;

import android.os.Parcel;
import android.os.Parcelable;

/** One recipient choice of a notification (a batch, a course, or "app downloads"): its label and id. */
public class RecipientModel implements Parcelable {

    private String name;
    /**
     * Integer so the id can be null; writeValue and readValue carry that null across the Parcel,
     * which writeInt could not.
     */
    private Integer value;

    public RecipientModel(String name, Integer value) {
        this.name = name;
        this.value = value;
    }

    protected RecipientModel(Parcel in) {
        name = in.readString();
        value = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeValue(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecipientModel> CREATOR = new Creator<RecipientModel>() {
        @Override
        public RecipientModel createFromParcel(Parcel in) {
            return new RecipientModel(in);
        }

        @Override
        public RecipientModel[] newArray(int size) {
            return new RecipientModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public Integer getValue() {
        return value;
    }
}
