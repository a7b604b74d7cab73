/*
 * Base class of the two session answers, holding every field they share. Each subclass adds only a
 * type field with its own JSON type. Fields are filled only by parsing and have no setters. Course
 * describes each course a session covers.
 */
package co.valmera.app.data.model.liveClasses;

import java.util.ArrayList;

/** A stored live session as the session endpoints answer it; the older and the newer services each have a subclass. */
public abstract class SessionResponse {

    private String title;
    /**
     * isScheduled and isSchedule are separate fields, each filled from its own key. One can
     * therefore be set while the other stays false or null.
     */
    private boolean isScheduled;
    private Integer isSchedule;
    private boolean showRecordingOnWeb;
    private Integer isWeb;
    private boolean canAttendFromWeb;
    private Integer showVideoOnWeb;
    private Integer expectedStudents;
    private String scheduleTime;
    /**
     * Null when the answer has no courses key; callers must check before iterating.
     */
    private ArrayList<Course> courses;
    private Integer entityId;
    private AssigneeData defaultAssignee;
    private AssigneeData currentUser;

    public String getTitle() {
        return title;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public Integer getIsSchedule() {
        return isSchedule;
    }

    public boolean getShowRecordingOnWeb() {
        return showRecordingOnWeb;
    }

    public Integer getIsWeb() {
        return isWeb;
    }

    public boolean getCanAttendFromWeb() {
        return canAttendFromWeb;
    }

    public Integer getShowVideoOnWeb() {
        return showVideoOnWeb;
    }

    public Integer getExpectedStudents() {
        return expectedStudents;
    }

    /** ISO time, e.g. 2026-12-16T10:30:00.000Z. */
    public String getScheduleTime() {
        return scheduleTime;
    }

    public ArrayList<Course> getCourses() {
        return courses;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public AssigneeData getDefaultAssignee() {
        return defaultAssignee;
    }

    public AssigneeData getCurrentUser() {
        return currentUser;
    }

    /** A course a session is for, with the students it reaches. */
    public static class Course {
        /**
         * Boxed ids and counts stay null when absent, so unboxing them without a check throws
         * NullPointerException.
         */
        private Integer id;
        private String name;
        private Integer subscribers;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Integer getSubscribers() {
            return subscribers;
        }
    }
}
