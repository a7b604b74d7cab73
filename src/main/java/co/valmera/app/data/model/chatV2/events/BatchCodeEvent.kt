package co.valmera.app.data.model.chatV2.events

/** Bus event: the open batch's code changed. */
class BatchCodeEvent(val batchCode: String?)
