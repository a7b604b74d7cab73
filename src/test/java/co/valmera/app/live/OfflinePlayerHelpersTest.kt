/*
 * Drives the online player activity under Robolectric to check three guards: where the watermark
 * lands in portrait and landscape, how a report of harmful apps stops playback and leaves only a
 * way out, and how confirming a session-ended message releases the player and finishes the screen.
 * Each test builds a fresh, fully set-up activity through player(), calls the helper or callback
 * directly, and idles the main looper where dialog or finish work is posted, so it runs before the
 * assertions.
 */
package co.valmera.app.live

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import co.valmera.app.R
import co.valmera.app.ui.common.offline.player.CommonMessageDialogListener
import co.valmera.app.ui.common.offline.player.HarmfulAppsCallback
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.offline.player.setWatermarkPositionCoroutine
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The online player's guards: the watermark placement, harmful apps, and an ended session. */
@RunWith(RobolectricTestRunner::class)
class OfflinePlayerHelpersTest {

    /**
     * setup() takes the activity through create, start and resume, so the binding and exoPlayer
     * exist before any test touches them.
     */
    private fun player() = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java).setup().get()

    private fun navBarHalf(screen: OnlineExoPlayerActivity): Int {
        // Looks up the platform's navigation bar height dimen by name; an id of 0 means the
        // resource is absent, and the half is then taken as 0 rather than failing.
        val id = screen.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // Integer division, so for example a 48 px bar gives 24.
        return if (id > 0) screen.resources.getDimensionPixelSize(id) / 2 else 0
    }

    private fun margins(screen: OnlineExoPlayerActivity): Pair<Int, Int> {
        // The placement is read back as start and top margins; the cast needs the watermark to sit
        // in a ConstraintLayout.
        val params = screen.binding.ivExoWatermark.layoutParams as ConstraintLayout.LayoutParams
        return params.marginStart to params.topMargin
    }

    @Test
    fun watermarkSitsInsideTheVideoAndTheBarHalfGoesToTheTopInPortrait() {
        val screen = player()
        // runBlocking lets the suspend helper finish on the test thread; true goes with portrait
        // here and false in the landscape test, and the two sizes are the view's width and height.
        runBlocking { screen.setWatermarkPositionCoroutine(true, screen.resources, 1080, 1920) }
        assertEquals(View.VISIBLE, screen.binding.ivExoWatermark.visibility)
        // With no navigation bar the sum below would not show that the half went to the top.
        assertTrue(navBarHalf(screen) > 0)
        // No video surface yet, so the video box is the view's centre: (1080 / 2) + 16, (1920 / 2) + 16.
        assertEquals(556 to 976 + navBarHalf(screen), margins(screen))
    }

    @Test
    fun watermarkNeverComesCloserThanTheEdgeOffsetAndTheBarHalfGoesToTheStartInLandscape() {
        // Qualifiers must be set before the activity is built so it starts with landscape
        // resources.
        RuntimeEnvironment.setQualifiers("+land")
        val screen = player()
        // Zero sizes leave only the edge offset of 16, so the start margin is 16 plus the bar half
        // and the top stays 16.
        runBlocking { screen.setWatermarkPositionCoroutine(false, screen.resources, 0, 0) }
        assertEquals(16 + navBarHalf(screen) to 16, margins(screen))
    }

    @Test
    fun harmfulAppsStopPlaybackAndOkayClosesThePlayer() {
        val screen = player()
        // The call drops the player at once, so exoPlayer already reads null on the next line.
        HarmfulAppsCallback(CoroutineScope(Job()), screen).onHarmfulPackagesFound(listOf("Screen Recorder", "AZ Rec"))
        assertNull(screen.exoPlayer)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The labels are listed one per line in the order given, at the end of the message.
        assertTrue(shadowOf(dialog).message.toString().endsWith("Screen Recorder\nAZ Rec"))
        // Not cancelable, so back or an outside tap cannot dismiss it and leave the screen open
        // without playback.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The finish after the click is posted; idling runs it before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun noHarmfulAppsKeepsPlaying() {
        val screen = player()
        HarmfulAppsCallback(CoroutineScope(Job()), screen).onHarmfulPackagesFound(emptyList())
        assertNotNull(screen.exoPlayer)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun confirmingTheSessionEndedMessageReleasesThePlayerAndLeaves() {
        val screen = player()
        // The listener gets both the dialog and the activity, so its primary action can reach the
        // player as well as dismiss.
        val dialog = CommonMessageDialog.newInstance(null, "OK", "Session ended", "Please sign in again")
        dialog.setListener(CommonMessageDialogListener(dialog, screen))
        dialog.show(screen.supportFragmentManager, CommonMessageDialog.TAG)
        // Showing a dialog fragment commits asynchronously; idling makes requireView() valid.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.requireView().findViewById<View>(R.id.btn_primary).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(screen.exoPlayer)
        assertTrue(screen.isFinishing)
    }
}
