package co.valmera.app.data.model.event;

import java.util.HashMap;

/** An analytics event a web page asks the app to track: its name and properties. */
public class EventModel {

    private String event;
    private HashMap<String, Object> properties = new HashMap<>();

    public String getEvent() {
        return event;
    }

    public HashMap<String, Object> getProperties() {
        return properties == null ? new HashMap<>() : properties;
    }
}
