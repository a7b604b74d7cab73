package co.valmera.app.ui.common.appSharability.data;

import android.os.Parcel;
import android.os.Parcelable;

/** What the backend offers to share after an action (e.g. a test assigned), handed back to the caller screen. */
public class AppSharingData implements Parcelable {

    private String eventSource;

    protected AppSharingData(Parcel in) {
        eventSource = in.readString();
    }

    public String getEventSource() {
        return eventSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventSource);
    }

    public static final Creator<AppSharingData> CREATOR = new Creator<AppSharingData>() {
        public AppSharingData createFromParcel(Parcel in) {
            return new AppSharingData(in);
        }

        public AppSharingData[] newArray(int size) {
            return new AppSharingData[size];
        }
    };
}
