package co.valmera.app.data.model.chatV2.events

/** An app-wide socket event, such as context "chat" with type "message". */
class GlobalSocketEvent(val context: String?, val type: String?) : BaseSocketEvent()
