package co.valmera.app.events;

/** Sent on the app bus when a batch's students changed; the students page reloads the list its flag names. */
public class BatchRefreshEvent {

    private final boolean inactive;

    public BatchRefreshEvent(boolean inactive) {
        this.inactive = inactive;
    }

    public boolean isInactive() {
        return inactive;
    }
}
