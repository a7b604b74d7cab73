package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.ui.base.Selectable;

/** A subject or chapter: an id and a name. */
public class NameId extends Selectable {

    private int id;
    private String name;

    public NameId(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected NameId(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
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
    }

    public static final Creator<NameId> CREATOR = new Creator<NameId>() {
        public NameId createFromParcel(Parcel in) {
            return new NameId(in);
        }

        public NameId[] newArray(int size) {
            return new NameId[size];
        }
    };
}
