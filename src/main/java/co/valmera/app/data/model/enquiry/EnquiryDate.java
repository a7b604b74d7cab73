/*
 * Represents one choice in the enquiry filter: a fixed value used as the item id, a shown name and
 * an icon resource, with the selection state inherited from Selectable. The static factory builds
 * the date presets from string resources, and the parcel methods copy the three fields plus the
 * selection so a chosen filter survives being passed between screens.
 */
package co.valmera.app.data.model.enquiry;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;

/** A choice of the enquiry filter with an icon: a date range preset, or an activity's state. */
public class EnquiryDate extends Selectable {

    private final String value;
    private final String name;
    private final int icon;

    public EnquiryDate(String value, String name, int icon) {
        this.value = value;
        this.name = name;
        this.icon = icon;
    }

    /**
     * Reads value, name and icon, then the selection byte, in the order writeToParcel wrote them;
     * the selection lives in the parent class, so it must be restored through setSelected.
     */
    protected EnquiryDate(Parcel in) {
        value = in.readString();
        name = in.readString();
        icon = in.readInt();
        setSelected(in.readByte() != 0);
    }

    /** The date presets, "all days" first. */
    public static ArrayList<EnquiryDate> getEnquiryDates(Context context) {
        // Every preset gets icon 0; the name comes from the context's resources and so follows the
        // app language, while value stays fixed.
        ArrayList<EnquiryDate> dates = new ArrayList<>();
        dates.add(new EnquiryDate("alldays", context.getString(R.string.all_days), 0));
        dates.add(new EnquiryDate("last7days", context.getString(R.string.last_7_days), 0));
        dates.add(new EnquiryDate("last14days", context.getString(R.string.last_14_days), 0));
        dates.add(new EnquiryDate("lastmonth", context.getString(R.string.last_month), 0));
        dates.add(new EnquiryDate("custom", context.getString(R.string.custom_dates), 0));
        return dates;
    }

    public void setIsSelected(boolean selected) {
        setSelected(selected);
    }

    public String getValue() {
        return value;
    }

    public int getIcon() {
        return icon;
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
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeInt(icon);
        dest.writeByte((byte) (isSelected() ? 1 : 0));
    }

    public static final Creator<EnquiryDate> CREATOR = new Creator<EnquiryDate>() {
        @Override
        public EnquiryDate createFromParcel(Parcel in) {
            return new EnquiryDate(in);
        }

        @Override
        public EnquiryDate[] newArray(int size) {
            return new EnquiryDate[size];
        }
    };
}
