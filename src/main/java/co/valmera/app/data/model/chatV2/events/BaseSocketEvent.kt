package co.valmera.app.data.model.chatV2.events

/** An event on the application's socket event bus; subscribers pick the kinds they handle. */
abstract class BaseSocketEvent
