package co.valmera.app.utils.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An event bus: whatever is sent reaches every current subscriber. */
class RxBus {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    fun toObservable(): Observable<Any> = subject
}
