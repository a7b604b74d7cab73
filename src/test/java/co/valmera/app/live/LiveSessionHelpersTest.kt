/*
 * Builds a LiveSessionActivity with no intent extras and feeds it the live-video SDK's callbacks
 * by hand. These are session-store key changes for polls and the leaderboard, track updates for
 * the tutor's video, and blocked-package results. The looper is paused, so posted work and timers
 * only run when the test idles or advances the main looper. That is what lets the poll countdown
 * be checked between ticks.
 */
package co.valmera.app.live

import android.os.Looper
import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.activities.BlockedPackagesListener
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.CountdownState
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

/** The live room's helpers, each started by the room from the live-video SDK's updates, which the test hands it (no backend). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LiveSessionHelpersTest {
    private lateinit var room: LiveSessionActivity

    @Before
    fun setUp() {
        // The tests only need the room's views and view model, so no intent extras are passed.
        room = Robolectric.buildActivity(LiveSessionActivity::class.java).setup().get()
    }

    private fun panelText(id: Int) = room.findViewById<TextView>(id).text.toString()

    @Test
    fun pollCountdownTicksEachSecondThenClosesThePoll() {
        // A poll of 3 seconds starts the countdown. Its id becomes the current poll at once,
        // before any looper time passes.
        room.onKeyChanged("poll", JsonParser.parseString("{\"id\":\"p1\",\"seconds\":3}"))
        assertEquals("p1", room.getCurrentPollId())
        // After 1.1 s of a 3 s poll, about 1.9 or 2 s remain depending on when the tick fell,
        // hence the 1000..2000 range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val tick = room.mLiveSessionViewModel.getCountdownLiveData().value
        assertTrue(tick is CountdownState.Tick && tick.millisLeft in 1000L..2000L)
        assertTrue(panelText(R.id.tv_poll_countdown).endsWith("s left to answer"))

        // Three more seconds run past the poll's end, so the countdown is Finished and the panel
        // shows the closed text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(CountdownState.Finished, room.mLiveSessionViewModel.getCountdownLiveData().value)
        assertEquals(room.getString(R.string.poll_closed), panelText(R.id.tv_poll_countdown))
    }

    @Test
    fun leaderboardUpdateShowsRankedNamesThenAnEmptyUpdateClearsTheFlag() {
        // A JSON array of names in rank order.
        room.onKeyChanged("leaderboard", JsonParser.parseString("[\"Asha\",\"Ravi\",\"Meena\"]"))
        // Adding the leaderboard fragment is posted, so the looper must run before isAdded is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(room.isLeaderBoardActive)
        assertTrue(room.leaderboardFragment.isAdded)
        // Each name gets its 1-based rank, one per line.
        assertEquals("1. Asha\n2. Ravi\n3. Meena", panelText(R.id.tv_leaderboard))

        // A null value clears the active flag but leaves the last list on screen.
        room.onKeyChanged("leaderboard", null)
        assertFalse(room.isLeaderBoardActive)
        assertEquals("1. Asha\n2. Ravi\n3. Meena", panelText(R.id.tv_leaderboard))
    }

    @Test
    fun ignoredLeaderboardIsMarkedActiveButNotShown() {
        // Set before the update, so the key is still tracked as active while nothing is shown or
        // stored.
        room.shouldIgnoreLeaderBoard = true
        room.onKeyChanged("leaderboard", JsonParser.parseString("[\"Asha\"]"))
        assertTrue(room.isLeaderBoardActive)
        assertFalse(room.leaderboardFragment.isAdded)
        assertEquals(null, room.mLiveSessionViewModel.getLeaderBoardLiveData().value)
    }

    @Test
    fun theTutorsVideoTrackEndsTheWaitAndItsRemovalShowsThePlaceholder() {
        // Only the role name is overridden; a peer whose role is named "tutor" is taken as the
        // tutor.
        val tutor = object : HMSPeer() {
            override fun getHmsRole() = object : HMSRole() { override fun getName() = "tutor" }
        }
        val video = object : HMSVideoTrack() { override fun getSource() = "regular" }
        room.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, video, tutor)
        shadowOf(Looper.getMainLooper()).idle()
        // The tutor's added track marks the class as started and hides the waiting view.
        assertTrue(room.mLiveSessionViewModel.isLiveStarted())
        assertEquals(View.GONE, room.findViewById<View>(R.id.ll_waiting).visibility)
        assertEquals(video, room.mLiveSessionViewModel.getTutorVideoTrack().value)

        // Removing the same track clears it from the view model and shows the placeholder.
        room.onTrackUpdate(HMSTrackUpdate.TRACK_REMOVED, video, tutor)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, room.mLiveSessionViewModel.getTutorVideoTrack().value)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.layout_placeholder).visibility)
    }

    @Test
    fun blockedAppsRaiseTheWarningAndACleanCheckClosesIt() {
        // A live scope, so the listener still acts on what it is given.
        val scope = CoroutineScope(Job())
        // The names end the dialog message, one per line.
        BlockedPackagesListener(scope, room).onBlockedPackagesFetched(listOf("Screen Recorder", "AZ Rec"))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = room.getPrimaryDialog()!!
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.endsWith("Screen Recorder\nAZ Rec"))

        // An empty result dismisses that same dialog instance.
        BlockedPackagesListener(scope, room).onBlockedPackagesFetched(emptyList())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun blockedAppsReportedAfterTheScopeEndsShowNoWarning() {
        // A scope cancelled before use: the listener must neither show a dialog nor close the
        // room.
        val scope = CoroutineScope(Job()).apply { cancel() }
        BlockedPackagesListener(scope, room).onBlockedPackagesFetched(listOf("Screen Recorder"))
        assertEquals(null, room.getPrimaryDialog())
        assertFalse(room.isFinishing)
    }
}
