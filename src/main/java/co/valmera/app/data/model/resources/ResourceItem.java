package co.valmera.app.data.model.resources;

/** A video or folder of a batch's resources: its name, YouTube key and whether students see it (1/0). */
public class ResourceItem {

    private int id;
    private String name;
    private String youtubeKey;
    private int visible = 1;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getYoutubeKey() {
        return youtubeKey;
    }

    public int getVisible() {
        return visible;
    }
}
