/*
 * Moves a session id and a course id between Android components as a Parcelable: writeToParcel
 * flattens both strings, and CREATOR rebuilds the object through the Parcel constructor.
 */
package co.valmera.app.data.model.antmedia;

import android.os.Parcel;
import android.os.Parcelable;

/** A trial live class opened by a link (/x/lc/{courseId}/{sessionId}): the home opens its session. */
public class TrialLiveClassData implements Parcelable {

    private final String sessionId;
    private final String courseId;

    public TrialLiveClassData(String sessionId, String courseId) {
        this.sessionId = sessionId;
        this.courseId = courseId;
    }

    /**
     * Reads sessionId first and courseId second, the same order writeToParcel writes them;
     * swapping either side would swap the two values.
     */
    protected TrialLiveClassData(Parcel in) {
        sessionId = in.readString();
        courseId = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCourseId() {
        return courseId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(courseId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild single objects and arrays.
     */
    public static final Creator<TrialLiveClassData> CREATOR = new Creator<TrialLiveClassData>() {
        @Override
        public TrialLiveClassData createFromParcel(Parcel in) {
            return new TrialLiveClassData(in);
        }

        @Override
        public TrialLiveClassData[] newArray(int size) {
            return new TrialLiveClassData[size];
        }
    };
}
