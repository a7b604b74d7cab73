package co.valmera.app.data.model.common.deeplink;

import java.util.ArrayList;

/** A live session as a link names it: the session, the entities it is for ("course", "batch", "multiple courses"), the video stack. */
public class ParamList {

    private Integer sessionId;
    private ArrayList<Integer> entityIds;
    private String entityType;
    private String stackType;

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public ArrayList<Integer> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(ArrayList<Integer> entityIds) {
        this.entityIds = entityIds;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getStackType() {
        return stackType;
    }

    public void setStackType(String stackType) {
        this.stackType = stackType;
    }
}
