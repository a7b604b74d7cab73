package co.valmera.app.data.model.liveClasses;

/** A tutor a live class can be assigned to. */
public class AssigneeData {

    private Integer userId;
    private String name;

    public Integer getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
