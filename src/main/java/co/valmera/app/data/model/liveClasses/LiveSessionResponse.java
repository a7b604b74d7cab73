package co.valmera.app.data.model.liveClasses;

/** A session from the older services: its type is the ScopeLevel number. */
public class LiveSessionResponse extends SessionResponse {

    private Integer type;

    public Integer getType() {
        return type;
    }
}
