/*
 * Wraps an id and a name so pickers can list subjects, chapters and similar items through
 * Selectable, and parcels them between screens together with their selection flag.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.ui.base.Selectable;

/** A named item picked from a list (a subject, a chapter, a faculty member); an id of -1 or below means none. */
public class NameId extends Selectable {

    /**
     * Starts at -1, so a NameId made with the no-arg constructor counts as none until setId runs.
     */
    private int id = -1;
    private String name;

    public NameId() {
    }

    public NameId(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected NameId(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // Selection is stored as a single byte, nonzero meaning selected, matching the byte
        // writeToParcel puts last.
        setSelected(in.readByte() != 0);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getItemId() {
        return String.valueOf(id);
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (isSelected() ? 1 : 0));
    }

    public static final Creator<NameId> CREATOR = new Creator<NameId>() {
        public NameId createFromParcel(Parcel in) {
            return new NameId(in);
        }

        public NameId[] newArray(int size) {
            return new NameId[size];
        }
    };

    /**
     * Same as setSelected; both change the flag that writeToParcel carries in the parcel.
     */
    public void setIsSelected(boolean selected) {
        setSelected(selected);
    }
}
