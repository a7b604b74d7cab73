/*
 * Read-only holder filled by reflection, since there are no setters; getAttendanceItems returns
 * the list itself, so edits to its items show here.
 */
package co.valmera.app.data.model.attendance;

import java.util.ArrayList;

import co.valmera.app.data.model.batch.overview.Timing;

/** A batch's attendance for one class or day: totals, topic, the class (subject) and each student's entry. */
public class AttendanceItemModel {

    private String batchName;
    private int totalStudents;
    private int presentCount;
    private String topicName;
    private Timing subject;
    /**
     * Boxed Float, so it is null when missing, unlike the int counts, which default to 0; check it
     * before unboxing or formatting.
     */
    private Float averageRating;
    private ArrayList<AttendanceItem> attendanceItems;

    public String getBatchName() {
        return batchName;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    public int getPresentCount() {
        return presentCount;
    }

    public String getTopicName() {
        return topicName;
    }

    public Timing getSubject() {
        return subject;
    }

    public Float getAverageRating() {
        return averageRating;
    }

    public ArrayList<AttendanceItem> getAttendanceItems() {
        return attendanceItems;
    }
}
