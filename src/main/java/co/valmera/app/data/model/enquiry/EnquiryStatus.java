/*
 * Defines the four fixed enquiry statuses, each a Selectable carrying a stored value, a label from
 * string resources and a hex colour. getEnquiryStatuses builds a new list on each call. The two
 * lookups search that list: valueOfStatusName by label, which depends on the current locale, and
 * valueOfStatusValue by the stored key, which does not. Instances move between components as
 * Parcels, so the constructor and writeToParcel must keep the same field order.
 */
package co.valmera.app.data.model.enquiry;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;

/** Where an enquiry stands: its stored value, the name shown and the colour that marks it. */
public class EnquiryStatus extends Selectable {

    /**
     * The language-independent key, returned as the item id and compared in valueOfStatusValue.
     */
    private final String value;
    private final String name;
    /**
     * Held as a "#"-prefixed hex string, exactly as listed in getEnquiryStatuses.
     */
    private final String colorCode;

    public EnquiryStatus(String value, String name, String colorCode) {
        this.value = value;
        this.name = name;
        this.colorCode = colorCode;
    }

    /**
     * Reads value, name, colorCode and then the selection byte, in the same order writeToParcel
     * writes them.
     */
    protected EnquiryStatus(Parcel in) {
        value = in.readString();
        name = in.readString();
        colorCode = in.readString();
        setSelected(in.readByte() != 0);
    }

    /**
     * The list order is open, interested, converted, closed, so a picker built from it shows them
     * in that order.
     */
    public static ArrayList<EnquiryStatus> getEnquiryStatuses(Context context) {
        ArrayList<EnquiryStatus> statuses = new ArrayList<>();
        statuses.add(new EnquiryStatus("open", context.getString(R.string.enquiry_status_open), "#1E88E5"));
        statuses.add(new EnquiryStatus("interested", context.getString(R.string.enquiry_status_interested), "#FB8C00"));
        statuses.add(new EnquiryStatus("converted", context.getString(R.string.enquiry_status_converted), "#43A047"));
        statuses.add(new EnquiryStatus("closed", context.getString(R.string.enquiry_status_closed), "#E53935"));
        return statuses;
    }

    /** The status shown under name, or null. */
    public static EnquiryStatus valueOfStatusName(String name, Context context) {
        // Compares against labels read from resources, so a label saved under another language
        // returns null.
        for (EnquiryStatus status : getEnquiryStatuses(context)) if (status.name.equals(name)) return status;
        return null;
    }

    /** The status stored as value, or null. */
    public static EnquiryStatus valueOfStatusValue(String value, Context context) {
        // For example, "converted" returns the status with colour #43A047 whatever the language,
        // while an unknown key such as "lost" gives null.
        for (EnquiryStatus status : getEnquiryStatuses(context)) if (status.value.equals(value)) return status;
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getColorCode() {
        return colorCode;
    }

    @Override
    public String getItemId() {
        return value;
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Keep this order in step with the parcel constructor; the selection goes last as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeString(colorCode);
        dest.writeByte((byte) (isSelected() ? 1 : 0));
    }

    public static final Creator<EnquiryStatus> CREATOR = new Creator<EnquiryStatus>() {
        @Override
        public EnquiryStatus createFromParcel(Parcel in) {
            return new EnquiryStatus(in);
        }

        @Override
        public EnquiryStatus[] newArray(int size) {
            return new EnquiryStatus[size];
        }
    };
}
