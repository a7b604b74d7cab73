package co.valmera.app.data.model.tabs;

/** One bottom tab of a home: its name, the screen key it shows and the query that screen loads with. */
public class BottomTabs {

    private int id;
    private String name;
    private String screen;
    private String query;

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
}
