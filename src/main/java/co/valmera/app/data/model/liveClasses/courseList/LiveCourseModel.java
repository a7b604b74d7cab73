/*
 * One course entry in the live-class course picker. The setters let the picker flip isSelected,
 * and Parcelable lets the list pass between screens. writeToParcel and the Parcel constructor must
 * agree on the order courseId, name, isSelected, subscribers, or values land in the wrong fields.
 */
package co.valmera.app.data.model.liveClasses.courseList;

import android.os.Parcel;
import android.os.Parcelable;

/** A course in the live-class course picker; isSelected is 1 when picked. */
public class LiveCourseModel implements Parcelable {

    private Integer courseId;
    private String name;
    private Integer isSelected;
    private Integer subscribers;

    /**
     * Lets a parser, or code building entries by hand, create an empty instance.
     */
    public LiveCourseModel() {
    }

    protected LiveCourseModel(Parcel in) {
        // readValue pairs with writeValue, which records a null marker. A null Integer therefore
        // comes back as null, where writeInt and readInt could not carry null at all.
        courseId = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        isSelected = (Integer) in.readValue(Integer.class.getClassLoader());
        subscribers = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public Integer getCourseId() {
        return courseId;
    }

    public void setCourseId(Integer courseId) {
        this.courseId = courseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Integer isSelected) {
        this.isSelected = isSelected;
    }

    public Integer getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(Integer subscribers) {
        this.subscribers = subscribers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order identical to the Parcel constructor.
        dest.writeValue(courseId);
        dest.writeString(name);
        dest.writeValue(isSelected);
        dest.writeValue(subscribers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LiveCourseModel> CREATOR = new Creator<LiveCourseModel>() {
        @Override
        public LiveCourseModel createFromParcel(Parcel in) {
            return new LiveCourseModel(in);
        }

        @Override
        public LiveCourseModel[] newArray(int size) {
            return new LiveCourseModel[size];
        }
    };
}
