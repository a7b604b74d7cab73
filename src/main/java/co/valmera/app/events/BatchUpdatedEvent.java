package co.valmera.app.events;

/** Sent on the app bus when a batch's details changed. */
public class BatchUpdatedEvent {
}
