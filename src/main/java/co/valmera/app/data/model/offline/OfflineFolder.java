package co.valmera.app.data.model.offline;

/** A folder of downloaded items, as the downloads screen's view contract hands it on. */
public class OfflineFolder {
    private String name;

    public String getName() { return name; }
}
