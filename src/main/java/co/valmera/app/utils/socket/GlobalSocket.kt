package co.valmera.app.utils.socket

import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.utils.rx.RxBus
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The app-wide socket (a WebSocket to the configuration's socket URL): events the app sends go out as JSON
 * {context, type}; events that arrive are handed to the socket event bus, which the view models listen to.
 * It connects on the first event sent and again after a failure.
 */
class GlobalSocket(private val url: () -> String, private val eventBus: RxBus) {

    private val client = OkHttpClient()
    private var socket: WebSocket? = null

    private fun connect(): WebSocket = socket ?: client.newWebSocket(Request.Builder().url(url()).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching { Gson().fromJson(text, GlobalSocketEvent::class.java) }.getOrNull()?.let { eventBus.send(it) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (socket === webSocket) socket = null
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (socket === webSocket) socket = null
        }
    }).also { socket = it }

    fun sendEvent(event: GlobalSocketEvent) {
        connect().send(Gson().toJson(event))
    }

    fun disconnect() {
        socket?.close(1000, null)
        socket = null
    }
}
