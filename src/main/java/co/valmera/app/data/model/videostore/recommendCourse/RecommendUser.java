/*
 * Carries a recommendable student as both a Parcelable and a Serializable, with identity defined
 * by id alone.
 */
package co.valmera.app.data.model.videostore.recommendCourse;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A student a course can be recommended to. */
public class RecommendUser implements Parcelable, Serializable {

    private int id;
    private String name;
    private String mobile;

    public RecommendUser() {
    }

    /**
     * Reads id, name and mobile in the order writeToParcel writes them; the two must change
     * together.
     */
    protected RecommendUser(Parcel in) {
        id = in.readInt();
        name = in.readString();
        mobile = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Only id is compared, so two users with id 7 but different names or mobiles are equal, and a
     * set keeps just one of them.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RecommendUser && ((RecommendUser) o).id == id;
    }

    /**
     * Returns id itself, matching equals so that equal users always share a hash.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mobile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecommendUser> CREATOR = new Creator<RecommendUser>() {
        @Override
        public RecommendUser createFromParcel(Parcel in) {
            return new RecommendUser(in);
        }

        @Override
        public RecommendUser[] newArray(int size) {
            return new RecommendUser[size];
        }
    };
}
