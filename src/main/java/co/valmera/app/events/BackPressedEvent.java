package co.valmera.app.events;

/** Sent on the application's event bus when a screen that others listen to is left with back. */
public class BackPressedEvent {
}
