package co.valmera.app.data.model.chatV2.events

/** An event on the application's socket event bus; subscribers pick the kinds they handle. */
abstract class BaseSocketEvent {
    /** The conversation a chat event is about. */
    var conversationId: String? = null
}
