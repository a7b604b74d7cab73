package co.valmera.app.events;

/** Sent on the app bus when a batch's code changed. */
public class BatchCodeEvent {

    private final String batchCode;

    public BatchCodeEvent(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getBatchCode() {
        return batchCode;
    }
}
