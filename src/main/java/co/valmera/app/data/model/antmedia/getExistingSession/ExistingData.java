/*
 * Bundles a stored session's details with its course list, two AssigneeData entries and a
 * FolderDetailsResult. It has no setters or constructor, so its private fields can only be filled
 * by reflection, as a JSON parser does.
 */
package co.valmera.app.data.model.antmedia.getExistingSession;

import java.util.ArrayList;

import co.valmera.app.data.model.liveClasses.AssigneeData;
import co.valmera.app.data.model.liveClasses.FolderDetailsResult;
import co.valmera.app.data.model.liveClasses.SessionResponse;

/** A stored live session as the older services answer it, with its time in milliseconds and its recording folder. */
public class ExistingData {

    private String title;
    /**
     * The int fields default to 0 when absent, while the boxed Integer and Long fields stay null;
     * unboxing getScheduleTime() or a flag getter without a null check can throw
     * NullPointerException.
     */
    private int expectedStudents;
    private Long scheduleTime;
    private int type;
    /**
     * getCourses returns this list itself, so changes a caller makes to it show in this object
     * too.
     */
    private ArrayList<SessionResponse.Course> courses;
    private Integer isSchedule;
    private Integer isWeb;
    private Integer showVideoOnWeb;
    private int entityId;
    private AssigneeData defaultAssignee;
    private AssigneeData currentUser;
    private Integer isglobalFolderEnabled;
    private FolderDetailsResult parentFolderDetails;

    public String getTitle() {
        return title;
    }

    public int getExpectedStudents() {
        return expectedStudents;
    }

    public Long getScheduleTime() {
        return scheduleTime;
    }

    public int getType() {
        return type;
    }

    public ArrayList<SessionResponse.Course> getCourses() {
        return courses;
    }

    public Integer getIsSchedule() {
        return isSchedule;
    }

    public Integer getIsWeb() {
        return isWeb;
    }

    public Integer getShowVideoOnWeb() {
        return showVideoOnWeb;
    }

    public int getEntityId() {
        return entityId;
    }

    public AssigneeData getDefaultAssignee() {
        return defaultAssignee;
    }

    public AssigneeData getCurrentUser() {
        return currentUser;
    }

    public Integer getIsglobalFolderEnabled() {
        return isglobalFolderEnabled;
    }

    public FolderDetailsResult getParentFolderDetails() {
        return parentFolderDetails;
    }
}
