package co.valmera.app.data.model.tabs;

/** One bottom tab of a home: its name, the screen key it shows and the query that screen loads with. */
public class BottomTabs {

    private int id;
    private String name;
    private String screen;
    private String query;
    private String imageUrl;
    private String selectedImageUrl;
    private Integer isHighlighted;
    private Integer isNew;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScreen() {
        return screen;
    }

    public String getQuery() {
        return query;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSelectedImageUrl() {
        return selectedImageUrl;
    }

    public Integer getIsHighlighted() {
        return isHighlighted;
    }

    public Integer getIsNew() {
        return isNew;
    }
}
