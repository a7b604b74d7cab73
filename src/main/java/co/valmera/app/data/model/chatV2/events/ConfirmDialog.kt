package co.valmera.app.data.model.chatV2.events

/** Sent on the app's event bus when a notification has been handed over for sending. */
class ConfirmDialog
