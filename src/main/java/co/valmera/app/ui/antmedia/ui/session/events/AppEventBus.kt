package co.valmera.app.ui.antmedia.ui.session.events

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import java.util.concurrent.CopyOnWriteArrayList

/** The live room's event bus: each subscription receives every event sent after it was opened. */
class AppEventBus private constructor() {

    /** A broadcast channel: one buffered channel per open subscription; closing a subscription removes it. */
    class LiveEventChannel {
        private val subscriptions = CopyOnWriteArrayList<Channel<Any>>()

        fun openSubscription(): ReceiveChannel<Any> = Channel<Any>(Channel.UNLIMITED).also { channel ->
            subscriptions.add(channel)
            channel.invokeOnClose { subscriptions.remove(channel) }
        }

        fun trySend(event: Any) = subscriptions.forEach { it.trySend(event) }
    }

    private val liveEventChannel = LiveEventChannel()

    fun getLiveEventChannel(): LiveEventChannel = liveEventChannel

    companion object {
        private val instance = AppEventBus()

        @JvmStatic
        fun getInstance() = instance
    }
}
