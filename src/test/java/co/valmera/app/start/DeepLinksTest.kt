package co.valmera.app.start

import android.content.Intent
import android.net.Uri
import co.valmera.app.TestSupport
import co.valmera.app.ui.common.deeplink.DeepLinkActivity
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity
import co.valmera.app.ui.common.dynamicscreen.DynamicScreenActivity
import co.valmera.app.ui.common.fullscreen.FullScreenActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app link, a tapped notification and a dynamic-screen deeplink each open the screen of the signed-in role, or the login when signed out. */
@RunWith(RobolectricTestRunner::class)
class DeepLinksTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    @After
    fun tearDown() = stopServer()

    private fun open(link: String): Intent {
        val activity = Robolectric.buildActivity(DeepLinkActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    private fun tap(payload: String): Intent {
        val activity = Robolectric.buildActivity(NotificationLandingActivity::class.java,
                Intent().putExtra("param_json_object", payload)).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun anAppLinkOpensTheBatchTabForEachRole() {
        assertEquals(LoginLandingActivity::class.java.name, open("https://valmera.co/b/j/X12/notes").component!!.className)
        signIn(201)
        val tutor = open("https://valmera.co/b/j/X12/notes")
        assertEquals(BatchDetailsActivity::class.java.name, tutor.component!!.className)
        assertEquals("X12", tutor.getStringExtra("PARAM_BATCH_CODE"))
        assertEquals("NOTES", tutor.getStringExtra("param_open_tab"))
        // A link without a batch code falls back to the login landing.
        assertEquals(LoginLandingActivity::class.java.name, open("https://valmera.co/b").component!!.className)
        signIn(202)
        assertEquals(StudentBatchDetailsActivity::class.java.name, open("https://valmera.co/b/j/X12").component!!.className)
    }

    @Test
    fun aTappedNotificationOpensItsDeeplinkOrTheHome() {
        assertEquals(LoginLandingActivity::class.java.name, tap("not json").component!!.className)
        signIn(201)
        val home = tap("""{"type":"BATCH_ANNOUNCEMENT"}""")
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("BATCH_ANNOUNCEMENT", home.getStringExtra("type"))
        assertEquals(SettingsActivity::class.java.name,
                tap("""{"type":"BATCH_ANNOUNCEMENT","deeplink":"{\"screen\":\"SCREEN_SETTINGS\"}"}""").component!!.className)
    }

    @Test
    fun aDynamicScreenDeeplinkShowsTheTabItNames() {
        signIn(201)
        val link = co.valmera.app.data.model.common.deeplink.DeeplinkModel().apply {
            screen = "SCREEN_DYNAMIC"
            paramOne = "SCREEN_TIMETABLE"
            paramTwo = "Timetable"
        }
        val screen = Robolectric.buildActivity(DynamicScreenActivity::class.java,
                co.valmera.app.utils.DeeplinkNavigator.resolveIntent(app, link)).setup().get()
        idle()
        assertTrue(screen.supportFragmentManager.findFragmentByTag("SCREEN_TIMETABLE") is TimeTableFragment)
        assertEquals("Timetable", screen.supportActionBar?.title.toString())
        // Without the screen key the screen says so and closes.
        assertTrue(Robolectric.buildActivity(DynamicScreenActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun aPromoNotificationShowsItsPictureWhichOpensTheScreenItNames() {
        signIn(201)
        val promo = tap("""{"type":"PROMO","deeplink":"{\"screen\":\"SCREEN_FULL_SCREEN\",\"paramOne\":\"https://valmera.test/offer.png\",\"paramTwo\":\"SCREEN_WALLET\"}"}""")
        val screen = Robolectric.buildActivity(FullScreenActivity::class.java, promo).setup().get()
        screen.findViewById<android.view.View>(co.valmera.app.R.id.iv_full_screen).performClick()
        // The named screen opens.
        assertEquals(co.valmera.app.ui.tutor.wallet.WalletActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        // Without its link the promo closes.
        assertTrue(Robolectric.buildActivity(FullScreenActivity::class.java).setup().get().isFinishing)
    }
}
