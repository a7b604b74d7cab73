/*
 * Defines the fixed follow-up kinds a picker offers. Each one is a Selectable whose item id is the
 * stored value and whose item name is the label taken from string resources. getEnquiryFollowups
 * builds a fresh list from those resources on every call, and valueOfFollowupName searches that
 * list by label, so the result depends on the current locale's strings. Instances move between
 * components as Parcels, so the parcel constructor and writeToParcel must keep one field order,
 * with the selected flag last.
 */
package co.valmera.app.data.model.enquiry;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;

/** A kind of follow-up of an enquiry (call, demo, counselling): its stored value, name and icon. */
public class EnquiryFollowup extends Selectable {

    /**
     * A fixed key that does not change with the language, unlike name; getItemId returns it.
     */
    private final String value;
    private final String name;
    private final int icon;

    public EnquiryFollowup(String value, String name, int icon) {
        this.value = value;
        this.name = name;
        this.icon = icon;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the selection state comes as one
     * byte, and any non-zero byte means selected.
     */
    protected EnquiryFollowup(Parcel in) {
        value = in.readString();
        name = in.readString();
        icon = in.readInt();
        setSelected(in.readByte() != 0);
    }

    /**
     * Every entry here gets icon 0. New instances are made on each call, so selecting an item in
     * one list leaves other callers' lists untouched.
     */
    public static ArrayList<EnquiryFollowup> getEnquiryFollowups(Context context) {
        ArrayList<EnquiryFollowup> followups = new ArrayList<>();
        followups.add(new EnquiryFollowup("call", context.getString(R.string.followup_call), 0));
        followups.add(new EnquiryFollowup("demo", context.getString(R.string.followup_demo), 0));
        followups.add(new EnquiryFollowup("counselling", context.getString(R.string.followup_counselling), 0));
        return followups;
    }

    /** The follow-up shown under name, or null. */
    public static EnquiryFollowup valueOfFollowupName(String name, Context context) {
        // Matches on the localised label with equals, so a label from another language, or a null
        // name, finds nothing and returns null.
        for (EnquiryFollowup followup : getEnquiryFollowups(context)) if (followup.name.equals(name)) return followup;
        return null;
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
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeInt(icon);
        // Packs the selection as 1 or 0 to match the non-zero byte check in the parcel
        // constructor.
        dest.writeByte((byte) (isSelected() ? 1 : 0));
    }

    public static final Creator<EnquiryFollowup> CREATOR = new Creator<EnquiryFollowup>() {
        @Override
        public EnquiryFollowup createFromParcel(Parcel in) {
            return new EnquiryFollowup(in);
        }

        @Override
        public EnquiryFollowup[] newArray(int size) {
            return new EnquiryFollowup[size];
        }
    };
}
