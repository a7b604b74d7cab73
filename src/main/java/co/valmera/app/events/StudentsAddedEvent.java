package co.valmera.app.events;

/** Sent on the app bus after students were added to a batch. */
public class StudentsAddedEvent {
}
