/*
 * Holds the fee settings and parcels them as a single Gson JSON string, which CREATOR parses into
 * a new instance; the nested Notifications travels inside that same string.
 */
package co.valmera.app.data.model.payments.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/** A tutor's fee settings: tax rate, reminder switches and EzEMI flags. Parcelled as its JSON. */
public class FeeSettings implements Parcelable {

    private int id;
    /**
     * A boxed Float, so a missing tax rate is null; unboxing it for arithmetic without a check
     * throws a NullPointerException.
     */
    private Float tax;
    /**
     * Null when the settings carry no notifications object, so callers must check it before
     * calling get1 and the others.
     */
    private Notifications notifications;
    private int orgEMIAllowed;
    private int ezEMIAvailable;
    private String ezEMIMsg;

    public int getId() {
        return id;
    }

    public Float getTax() {
        return tax;
    }

    public Notifications getNotifications() {
        return notifications;
    }

    public int getOrgEMIAllowed() {
        return orgEMIAllowed;
    }

    public int getEzEMIAvailable() {
        return ezEMIAvailable;
    }

    public String getEzEMIMsg() {
        return ezEMIMsg;
    }

    /** Reminders sent 1, 3 and 7 days before a due date (TriState values). */
    public static class Notifications {
        @SerializedName("1")
        private int one;
        @SerializedName("3")
        private int three;
        @SerializedName("7")
        private int seven;

        public int get1() {
            return one;
        }

        public void set1(int value) {
            one = value;
        }

        public int get3() {
            return three;
        }

        public void set3(int value) {
            three = value;
        }

        public int get7() {
            return seven;
        }

        public void set7(int value) {
            seven = value;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeSettings> CREATOR = new Creator<FeeSettings>() {
        @Override
        public FeeSettings createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), FeeSettings.class);
        }

        @Override
        public FeeSettings[] newArray(int size) {
            return new FeeSettings[size];
        }
    };
}
