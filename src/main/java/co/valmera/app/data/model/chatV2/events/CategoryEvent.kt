package co.valmera.app.data.model.chatV2.events

/** Sent on the app's event bus when the user's categories were saved for a screen waiting on [tag]. */
class CategoryEvent(val tag: String)
