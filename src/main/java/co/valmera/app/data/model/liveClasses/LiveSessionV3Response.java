package co.valmera.app.data.model.liveClasses;

/** A session from the newer services: its type is the entity type's name ("course", "batch", "multiple courses"). */
public class LiveSessionV3Response extends SessionResponse {

    private String type;

    public String getType() {
        return type;
    }
}
