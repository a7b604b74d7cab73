package co.valmera.app.data.model.freeresources;

/** A test in the free-test folders that a tutor can import: its CMS id and its test source (AppConstants.TestSource). */
public class TestFolderListItem {

    private String id;
    private Integer typeOfTest;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getTypeOfTest() {
        return typeOfTest;
    }
}
