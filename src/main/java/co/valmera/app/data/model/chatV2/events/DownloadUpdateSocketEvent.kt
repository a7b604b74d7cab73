package co.valmera.app.data.model.chatV2.events

/** The set of downloads changed (one added or removed); the downloads list reloads. */
class DownloadUpdateSocketEvent : BaseSocketEvent()
