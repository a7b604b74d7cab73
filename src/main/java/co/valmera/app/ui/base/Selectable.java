package co.valmera.app.ui.base;

import android.os.Parcel;
import android.os.Parcelable;

/** An item of a pick list: an id, the title shown, and whether it is picked. Lists of it travel in intents. */
public class Selectable implements Parcelable {

    private int itemId;
    private String title;
    private boolean selected;

    public Selectable() {
    }

    public Selectable(int itemId, String title, boolean selected) {
        this.itemId = itemId;
        this.title = title;
        this.selected = selected;
    }

    protected Selectable(Parcel in) {
        itemId = in.readInt();
        title = in.readString();
        selected = in.readByte() != 0;
    }

    /** The id as text; callers parse it (subjects, chapters, topics and batches override it with their own id). */
    public String getItemId() {
        return String.valueOf(itemId);
    }

    /** The label shown; the same as getTitle unless a subclass names itself. */
    public String getItemName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemId);
        dest.writeString(title);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Selectable> CREATOR = new Creator<Selectable>() {
        @Override
        public Selectable createFromParcel(Parcel in) {
            return new Selectable(in);
        }

        @Override
        public Selectable[] newArray(int size) {
            return new Selectable[size];
        }
    };
}
