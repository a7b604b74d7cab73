/*
 * Carries one profile tab as a Parcelable, and with it the whole tree below. writeTypedList and
 * createTypedArrayList hand each section to InfoAdapterModel, which in turn hands each field to
 * InfoItemModel.
 */
package co.valmera.app.data.model.studentprofile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel;

/** One tab of a profile: its key (AppConstants.ReportSection), its shown name and its sections. */
public class Tab implements Parcelable {

    private String tabName;
    private String tabNameToShow;
    private String webEngageEventName;
    private ArrayList<InfoAdapterModel> sections;

    /**
     * The order is tabName, tabNameToShow, webEngageEventName, then sections, matching
     * writeToParcel. This is the only constructor, so outside a Parcel, instances come from code
     * that fills the fields directly.
     */
    protected Tab(Parcel in) {
        tabName = in.readString();
        tabNameToShow = in.readString();
        webEngageEventName = in.readString();
        sections = in.createTypedArrayList(InfoAdapterModel.CREATOR);
    }

    public String getTabName() {
        return tabName;
    }

    public String getTabNameToShow() {
        return tabNameToShow;
    }

    public String getWebEngageEventName() {
        return webEngageEventName;
    }

    public ArrayList<InfoAdapterModel> getSections() {
        return sections;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tabName);
        dest.writeString(tabNameToShow);
        dest.writeString(webEngageEventName);
        // A null sections list is written as a marker that createTypedArrayList turns back into
        // null, so a tab without sections stays null rather than becoming empty.
        dest.writeTypedList(sections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return new Tab(in);
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };
}
