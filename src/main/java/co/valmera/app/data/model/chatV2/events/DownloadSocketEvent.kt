package co.valmera.app.data.model.chatV2.events

/** A download's status changed (see OfflineContent's statuses); the downloads list updates that row. */
class DownloadSocketEvent(private val id: String?, private val status: Int) : BaseSocketEvent() {
    fun getId(): String? = id
    fun getStatus(): Int = status
}
