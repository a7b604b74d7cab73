/*
 * Pairs one permission type name with its 1 or 0 value and parcels the pair; the constructor is
 * the only way to set them, so a pair does not change after it is made.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

/** One co-owner permission as the batch settings screen returns it: its type (BATCH, STUDENT, TEST, ...) and 1/0. */
public class BatchCoownerSettingsModel implements Parcelable {

    private String type;
    private Integer value;

    public BatchCoownerSettingsModel(String type, Integer value) {
        this.type = type;
        this.value = value;
    }

    protected BatchCoownerSettingsModel(Parcel in) {
        type = in.readString();
        // The value travels through writeValue and readValue, so a null value survives the parcel;
        // the type uses writeString, which also carries null.
        value = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getType() {
        return type;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeValue(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatchCoownerSettingsModel> CREATOR = new Creator<BatchCoownerSettingsModel>() {
        public BatchCoownerSettingsModel createFromParcel(Parcel in) {
            return new BatchCoownerSettingsModel(in);
        }

        public BatchCoownerSettingsModel[] newArray(int size) {
            return new BatchCoownerSettingsModel[size];
        }
    };
}
