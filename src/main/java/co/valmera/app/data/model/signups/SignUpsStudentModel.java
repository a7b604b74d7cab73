package co.valmera.app.data.model.signups;

/** A student who signed up in the app. isNew is 1 for a sign-up not yet seen; createdDate is ISO-8601 UTC. */
public class SignUpsStudentModel {

    private int id;
    private String name;
    private String mobile;
    private String imageUrl;
    private Integer isNew;
    private String createdDate;
    private String descriptionText;
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getIsNew() {
        return isNew;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
