/*
 * Checks the full-screen promo that a deep link opens. Each test builds a deep-link model, lets
 * DeeplinkNavigator resolve it to an intent, and runs that activity through setup. One test taps
 * the picture and reads the next started activity. The other passes no picture and expects the
 * screen to finish at once.
 */
package co.valmera.app.common

import android.content.Intent
import android.view.View
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.fullscreen.FullScreenActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.utils.DeeplinkNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The promo picture a notification or link opens (SCREEN_FULL_SCREEN): a tap opens the screen its paramTwo names. */
@RunWith(RobolectricTestRunner::class)
class PromoScreenTest : TestSupport() {

    /**
     * Runs before each test, so every promo opens with the server up and user 202 signed in.
     */
    @Before
    fun setUp() {
        startServer()
        signIn(202)
    }

    /**
     * paramOne carries the picture and paramTwo the screen to open. Going through resolveIntent
     * means the test uses the intent the navigator builds, not one made by hand.
     */
    private fun promo(picture: String?, opens: String): FullScreenActivity = Robolectric.buildActivity(FullScreenActivity::class.java,
        DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { screen = "SCREEN_FULL_SCREEN"; paramOne = picture; paramTwo = opens })).setup().get()

    /** The screen a tap on the promo's picture starts. */
    private fun tap(promo: FullScreenActivity): Intent {
        promo.findViewById<View>(R.id.iv_full_screen).performClick()
        // Reads the activity the click started. If the tap started nothing this is null, and the
        // caller's component!! then fails the test.
        return shadowOf(promo).nextStartedActivity
    }

    @Test
    fun aTapOpensTheNamedScreenWithItsParams() {
        // The picture points at the test server. "COURSE_DETAILS,5" names the screen and its id,
        // which must arrive as the int extra PARAM_COURSE_ID equal to 5.
        val course = tap(promo("http://127.0.0.1:$PORT/v1/health", "COURSE_DETAILS,5"))
        assertEquals(CourseDetailActivity::class.java.name, course.component!!.className)
        assertEquals(5, course.getIntExtra("PARAM_COURSE_ID", -1))
    }

    @Test
    fun aPromoWithNoPictureCloses() {
        assertTrue(promo(null, "COURSE_DETAILS,5").isFinishing)
    }
}
