package co.valmera.app.utils.socket

import co.valmera.app.config.ConfigFormatter
import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chatV2.events.ConversationSocketEvent
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent
import co.valmera.app.data.network.socket.SocketEvents
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The chat connection: while connected it asks the chat server for the user's new events every few seconds
 * (v1/chats/events, after the last one seen) and hands them on as [SocketEvents]; message receipts go back by HTTP.
 * The socket URL of the running configuration is the app-wide socket's.
 */
class ChatSocketHelper(private val dataManager: DataManager, private val events: SocketEvents) {

    private var polling: Disposable? = null
    private var lastEventId = -1L
    private var connectedAs: String? = null

    @Synchronized
    fun connect(token: String?, userId: String?) {
        if (token.isNullOrEmpty() || (polling?.isDisposed == false && connectedAs == "$userId:$token")) return
        disconnect()
        connectedAs = "$userId:$token"
        polling = Observable.interval(0, POLL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
            .concatMapSingle { dataManager.getChatEvents(token, lastEventId).onErrorReturnItem(JsonObject()) }
            .subscribe({ response -> dispatch(response) }, { it.printStackTrace() })
    }

    @Synchronized
    fun disconnect() {
        polling?.dispose()
        polling = null
        connectedAs = null
    }

    fun sendMessageStatus(conversationId: String?, messageId: String?, status: String) {
        if (conversationId.isNullOrEmpty() || messageId.isNullOrEmpty()) return
        dataManager.sendMessageStatus(conversationId, messageId, status)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { it.printStackTrace() })
    }

    /** The first answer only marks where the user's events stand; later ones are handed on. */
    private fun dispatch(response: JsonObject) {
        val list = response.getAsJsonArray("data") ?: return
        val first = lastEventId < 0
        for (element in list) {
            val event = element.asJsonObject
            lastEventId = maxOf(lastEventId, event.get("id").asLong)
            if (first) continue
            val type = when (event.get("kind")?.asString) {
                "conversation" -> ConversationSocketEvent::class.java
                "message" -> MessageSocketEvent::class.java
                "typing" -> TypingSocketEvent::class.java
                "presence" -> OnlineOfflineSocketEvent::class.java
                else -> null
            } ?: continue
            events.send(GSON.fromJson(event, type))
        }
        if (first && lastEventId < 0) lastEventId = 0
    }

    companion object {
        const val POLL_SECONDS = 3L
        private val GSON = Gson()

        fun getSocketUrl(): String = ConfigFormatter.socketUrl(ConfigProvider.environment.apiConfig)
    }
}
