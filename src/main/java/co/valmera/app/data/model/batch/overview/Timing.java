/*
 * Represents one timetable slot and travels between screens as a Parcelable. The Parcel
 * constructor and writeToParcel handle all twelve fields in one fixed order, and CREATOR rebuilds
 * instances from that stream. toString formats the slot for display, showing the date for a
 * one-time class and an English short weekday name otherwise. Subject, faculty, class, day and
 * date can be changed after construction, while id, start and end are set only by the
 * constructors.
 */
package co.valmera.app.data.model.batch.overview;

import android.os.Parcel;
import android.os.Parcelable;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * One class of a batch's timetable. start and end are "HH:mm" or "HH:mm:ss"; date is "yyyy-MM-dd" for a one-time
 * class; day is 0 (Sunday) to 6; isOneTimeClass is 1 or 0. classId is the class, id the timing row.
 */
public class Timing implements Parcelable {

    private int id;
    private int classId;
    private String subjectName;
    /**
     * Starts at -1 for objects built with the three-argument constructor; the Parcel constructor
     * overwrites it with whatever value was written. facultyId follows the same rule.
     */
    private int subjectId = -1;
    private String facultyName;
    private int facultyId = -1;
    private String start;
    private String end;
    private String date;
    private String className;
    private int day;
    private int isOneTimeClass;

    /**
     * Leaves classId, day and isOneTimeClass at 0, subjectId and facultyId at -1, and the other
     * strings null, so toString on a fresh object would show a Sunday slot with the subject
     * "null".
     */
    public Timing(int id, String start, String end) {
        this.id = id;
        this.start = start;
        this.end = end;
    }

    /**
     * Reads in exactly writeToParcel's order; changing the order on one side alone would hand
     * every later field the wrong value.
     */
    protected Timing(Parcel in) {
        id = in.readInt();
        classId = in.readInt();
        subjectName = in.readString();
        subjectId = in.readInt();
        facultyName = in.readString();
        facultyId = in.readInt();
        start = in.readString();
        end = in.readString();
        date = in.readString();
        className = in.readString();
        day = in.readInt();
        isOneTimeClass = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(classId);
        dest.writeString(subjectName);
        dest.writeInt(subjectId);
        dest.writeString(facultyName);
        dest.writeInt(facultyId);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeString(date);
        dest.writeString(className);
        dest.writeInt(day);
        dest.writeInt(isOneTimeClass);
    }

    /** As a timetable row shows it: "Mon 09:00-10:00 Algebra", or with its date for a one-time class. */
    @Override
    public String toString() {
        // Day 0 is mapped to 7 because DayOfWeek.of takes 1 (Monday) to 7 (Sunday): day 0 gives
        // "Sun" and day 1 gives "Mon". Any day below 0 or above 7 makes DayOfWeek.of throw
        // DateTimeException.
        String when = isOneTimeClass == 1 ? date : DayOfWeek.of(day == 0 ? 7 : day)
                .getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        // Cuts each time to at most its first five characters, so "09:00:00" shows as "09:00" and
        // a shorter string passes unchanged. start and end must be non-null here.
        return when + " " + start.substring(0, Math.min(5, start.length())) + "-" + end.substring(0, Math.min(5, end.length()))
                + " " + subjectName;
    }

    @Override
    public int describeContents() {
        // 0 tells Android that the parcelled data holds no file descriptors.
        return 0;
    }

    public static final Creator<Timing> CREATOR = new Creator<Timing>() {
        @Override
        public Timing createFromParcel(Parcel in) {
            return new Timing(in);
        }

        @Override
        public Timing[] newArray(int size) {
            return new Timing[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getFacultyName() {
        return facultyName;
    }

    public void setFacultyName(String facultyName) {
        this.facultyName = facultyName;
    }

    public int getFacultyId() {
        return facultyId;
    }

    public void setFacultyId(int facultyId) {
        this.facultyId = facultyId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getIsOneTimeClass() {
        return isOneTimeClass;
    }

    public void setIsOneTimeClass(int isOneTimeClass) {
        this.isOneTimeClass = isOneTimeClass;
    }
}
