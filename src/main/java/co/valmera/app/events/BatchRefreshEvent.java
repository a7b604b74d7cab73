package co.valmera.app.events;

/**
 * Sent on the app bus when a batch's students changed; the students page reloads the active list (true) or the
 * inactive one.
 */
public class BatchRefreshEvent {

    private final boolean active;

    public BatchRefreshEvent(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
