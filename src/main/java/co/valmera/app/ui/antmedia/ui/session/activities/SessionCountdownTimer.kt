/*
 * Counts down the given duration in one-second steps, posting each remaining millisecond value to
 * the view model as a Tick state. When time runs out it disables polls and posts Finished.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import co.valmera.app.ui.antmedia.ui.session.CountdownState

class SessionCountdownTimer(
    millisInFuture: Long,
    private val activity: LiveSessionActivity
) : CountDownTimer(millisInFuture, 1000L) {

    override fun onFinish() {
        activity.setPollEnabled(false)
        activity.mLiveSessionViewModel.setCountdownState(CountdownState.Finished)
    }

    override fun onTick(millis: Long) {
        activity.mLiveSessionViewModel.setCountdownState(CountdownState.Tick(millis))
    }
}
