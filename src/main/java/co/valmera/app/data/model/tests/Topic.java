/*
 * Carries a chapter test between screens as a Parcelable, written and read field by field in one
 * fixed order.
 */
package co.valmera.app.data.model.tests;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.ui.base.Selectable;

/** A test of a chapter that a tutor can assign, with its source (TestSource value) and preview file. */
public class Topic extends Selectable {

    private int id;
    private String name;
    private int onlineTestType;
    private String previewUrl;

    /**
     * Reads fields in the same order writeToParcel writes them (id, name, onlineTestType,
     * previewUrl); adding or moving a field on only one side shifts every later read.
     */
    protected Topic(Parcel in) {
        id = in.readInt();
        name = in.readString();
        onlineTestType = in.readInt();
        previewUrl = in.readString();
    }

    public int getOnlineTestType() {
        return onlineTestType;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    @Override
    public String getItemId() {
        // The numeric id is exposed as its decimal text, so id 42 becomes "42".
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
        dest.writeInt(onlineTestType);
        dest.writeString(previewUrl);
    }

    /**
     * Android uses this to rebuild a Topic from a Parcel through the protected constructor.
     */
    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
