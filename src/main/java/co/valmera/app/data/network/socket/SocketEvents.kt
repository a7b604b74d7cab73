package co.valmera.app.data.network.socket

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The chat events the app listens to (conversations, messages, typing, presence, new groups). */
class SocketEvents {
    private val subject = PublishSubject.create<BaseSocketEvent>().toSerialized()

    fun send(event: BaseSocketEvent) = subject.onNext(event)

    fun toObservable(): Observable<BaseSocketEvent> = subject
}
