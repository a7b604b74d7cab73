/*
 * Suspends while draining the live event channel through a fresh subscription. It logs each
 * TutorVideoDisabledEvent and ignores other items, and consume cancels the subscription when the
 * loop ends or the coroutine is cancelled.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.antmedia.ui.session.events.TutorVideoDisabledEvent
import kotlinx.coroutines.channels.consume
import co.valmera.app.utils.Logger
import co.valmera.app.ui.antmedia.ui.session.events.AppEventBus

class ObserveLiveEventsCoroutine {

    suspend operator fun invoke() {
        AppEventBus.getInstance().getLiveEventChannel().openSubscription().consume {
            for (item in this) {
                when (item) {
                    is TutorVideoDisabledEvent -> {
                        Logger.d("onPeerUpdate", "OnTutorVideoDisabled")
                    }
                }
            }
        }
    }
}
