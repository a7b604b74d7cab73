/*
 * Checks that each way into the app from outside lands on the right screen for the signed-in role.
 * App links go through DeepLinkActivity and notification payloads through
 * NotificationLandingActivity; both must finish at once, and open() and tap() return the intent
 * they started. DeeplinkNavigator builds intents for the dynamic-screen and launcher cases, and
 * fromLauncher() follows the splash and login landing to the home. Tests switch role by calling
 * signIn() or signInWithOtp() between steps, and startedScreen() and homeFromTheLanding() read
 * what the built screens start.
 */
package co.valmera.app.start

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.tapDrawerRow
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.deeplink.DeepLinkActivity
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity
import co.valmera.app.ui.common.dynamicscreen.DynamicScreenActivity
import co.valmera.app.ui.common.fullscreen.FullScreenActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.tutor.wallet.WalletActivity
import co.valmera.app.utils.DeeplinkNavigator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** An app link, a tapped notification and a dynamic-screen deeplink each open the screen of the signed-in role, or the login when signed out. */
@RunWith(RobolectricTestRunner::class)
class DeepLinksTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    private fun open(link: String): Intent {
        val activity = Robolectric.buildActivity(DeepLinkActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // The link screen only routes: it must finish, and the intent it started is the result.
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
        // Signed out, even a complete batch link leads to the login landing.
        assertEquals(LoginLandingActivity::class.java.name, open("https://valmera.co/b/j/X12/notes").component!!.className)
        signIn(201)
        val tutor = open("https://valmera.co/b/j/X12/notes")
        assertEquals(BatchDetailsActivity::class.java.name, tutor.component!!.className)
        // The path segment after j becomes the batch code, and the last segment, upper-cased, the
        // tab to open.
        assertEquals("X12", tutor.getStringExtra("PARAM_BATCH_CODE"))
        assertEquals("NOTES", tutor.getStringExtra("param_open_tab"))
        // A link without a batch code falls back to the login landing.
        assertEquals(LoginLandingActivity::class.java.name, open("https://valmera.co/b").component!!.className)
        signIn(202)
        // For a student the same kind of link opens the student batch screen.
        assertEquals(StudentBatchDetailsActivity::class.java.name, open("https://valmera.co/b/j/X12").component!!.className)
    }

    @Test
    fun aTappedNotificationOpensItsDeeplinkOrTheHome() {
        // A payload that is not JSON still leads somewhere: signed out, the login landing.
        assertEquals(LoginLandingActivity::class.java.name, tap("not json").component!!.className)
        signIn(201)
        // With no deeplink in the payload the tutor home opens, and the type is passed on as an
        // extra.
        val home = tap("""{"type":"BATCH_ANNOUNCEMENT"}""")
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("BATCH_ANNOUNCEMENT", home.getStringExtra("type"))
        // A deeplink nested as a JSON string inside the payload wins over the type and opens its
        // own screen.
        assertEquals(SettingsActivity::class.java.name,
                tap("""{"type":"BATCH_ANNOUNCEMENT","deeplink":"{\"screen\":\"SCREEN_SETTINGS\"}"}""").component!!.className)
    }

    @Test
    fun aDynamicScreenDeeplinkShowsTheTabItNames() {
        signIn(201)
        // paramOne names the fragment to show and its tag; paramTwo becomes the action bar title.
        val link = DeeplinkModel().apply {
            screen = "SCREEN_DYNAMIC"
            paramOne = "SCREEN_TIMETABLE"
            paramTwo = "Timetable"
        }
        val screen = Robolectric.buildActivity(DynamicScreenActivity::class.java,
                DeeplinkNavigator.resolveIntent(app, link)).setup().get()
        idle()
        assertTrue(screen.supportFragmentManager.findFragmentByTag("SCREEN_TIMETABLE") is TimeTableFragment)
        assertEquals("Timetable", screen.supportActionBar?.title.toString())
        // Without the screen key the screen says so and closes.
        assertTrue(Robolectric.buildActivity(DynamicScreenActivity::class.java).setup().get().isFinishing)
        // Clearing paramOne gives the same close through a resolved intent.
        link.paramOne = null
        assertTrue(Robolectric.buildActivity(DynamicScreenActivity::class.java,
                DeeplinkNavigator.resolveIntent(app, link)).setup().get().isFinishing)
    }

    @Test
    fun aPromoNotificationShowsItsPictureWhichOpensTheScreenItNames() {
        signIn(201)
        // paramOne is the picture to show and paramTwo the screen a tap on it opens.
        val promo = tap("""{"type":"PROMO","deeplink":"{\"screen\":\"SCREEN_FULL_SCREEN\",\"paramOne\":\"https://valmera.test/offer.png\",\"paramTwo\":\"SCREEN_WALLET\"}"}""")
        val screen = Robolectric.buildActivity(FullScreenActivity::class.java, promo).setup().get()
        screen.findViewById<View>(R.id.iv_full_screen).performClick()
        // The named screen opens.
        assertEquals(WalletActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        // Without its link the promo closes.
        assertTrue(Robolectric.buildActivity(FullScreenActivity::class.java).setup().get().isFinishing)
    }

    /** The launcher started with a deeplink key as its tab (signed in), through the landing, to the home it starts. */
    private fun <T : Activity> fromLauncher(tab: String, home: Class<T>): T {
        // The navigator starts the splash through the application, so the started intent is taken
        // from the app's shadow to build it.
        DeeplinkNavigator.openDeeplink(app, DeeplinkModel().apply { screen = tab })
        Robolectric.buildActivity(KSplashActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // homeFromTheLanding() follows the landing on to the home; cast throws if a home of
        // another class opened.
        return home.cast(homeFromTheLanding(startedScreen(LoginLandingActivity::class.java)))!!
    }

    /** The title of the home's page on screen, once its tabs have come. */
    private fun Activity.selectedTab(): String {
        val pager = findViewById<ViewPager>(R.id.view_pager_home)
        // Tabs arrive after an asynchronous load, so the bottom menu is awaited before the pager's
        // current page is read.
        waitFor { findViewById<BottomNavigationView>(R.id.bottom_view).menu.size() > 0 }
        idle()
        // The page title at currentItem is the tab being shown.
        return pager.adapter!!.getPageTitle(pager.currentItem).toString()
    }

    @Test
    fun aDeeplinkKeyNamingAHomeTabOpensThatTab() {
        signIn(201)
        // Each role has its own home class, and the same key, such as SCREEN_CHATS, selects a tab
        // in the tutor's and the parent's homes.
        assertEquals("Chats", fromLauncher("SCREEN_CHATS", HomeActivity::class.java).selectedTab())
        // A key the home offers no tab for leaves it on its first.
        assertEquals("Home", fromLauncher("SCREEN_REPORTS", HomeActivity::class.java).selectedTab())
        signIn(202)
        assertEquals("Timetable", fromLauncher("SCREEN_TIMETABLE", StudentHomeActivity::class.java).selectedTab())
        signIn(203)
        assertEquals("Chats", fromLauncher("SCREEN_CHATS", ParentHomeActivity::class.java).selectedTab())
    }

    @Test
    fun aNewMessageNotificationOpensTheChatsTab() {
        signIn(201)
        // The notification's intent builds the tutor home directly, which then opens on its Chats
        // tab.
        assertEquals("Chats", Robolectric.buildActivity(HomeActivity::class.java, tap("""{"type":"NEW_MESSAGE"}""")).setup().get().selectedTab())
        signIn(203)
        val parent = tap("""{"type":"NEW_MESSAGE"}""")
        assertEquals(ParentHomeActivity::class.java.name, parent.component!!.className)
        assertEquals("Chats", Robolectric.buildActivity(ParentHomeActivity::class.java, parent).setup().get().selectedTab())
    }

    @Test
    fun aParentsAndAStudentsFeeAndAnnouncementNotificationsOpenTheirScreens() {
        // The parent signs in by OTP here, and again after the store changes so the emptied
        // childIds are read.
        signInWithOtp("9000000003")
        val pay = tap("""{"type":"OFFLINE_PAY"}""")
        assertEquals(ParentHomeActivity::class.java.name, pay.component!!.className)
        Robolectric.buildActivity(ParentHomeActivity::class.java, pay).setup()
        // Building the parent home from the fee notification is enough for it to start the
        // payments screen.
        assertNotNull(startedScreen(PaymentsActivity::class.java))
        Robolectric.buildActivity(ParentHomeActivity::class.java, tap("""{"type":"BATCH_ANNOUNCEMENT","batchCode":"MATHS7"}""")).setup()
        val batch = startedScreen(StudentBatchDetailsActivity::class.java)!!
        assertEquals("MATHS7", batch.getStringExtra("PARAM_BATCH_CODE"))
        // The announcement tab is named by its fragment's class name in the extra.
        assertEquals("AnnouncementHistoryFragment", batch.getStringExtra("param_open_tab"))
        // A parent with no child linked is asked to link one first.
        server.store.update("users", 203, JsonObject().apply { add("childIds", JsonArray()) })
        signInWithOtp("9000000003")
        Robolectric.buildActivity(ParentHomeActivity::class.java, tap("""{"type":"OFFLINE_PAY"}""")).setup()
        assertEquals(app.getString(R.string.please_link_student_first), ShadowToast.getTextOfLatestToast())

        signIn(202)
        val student = tap("""{"type":"OFFLINE_PAY"}""")
        assertEquals(StudentHomeActivity::class.java.name, student.component!!.className)
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java, student).setup()
        assertNotNull(startedScreen(PaymentsActivity::class.java))
        // His drawer has his fees too.
        tapDrawerRow(home, "Fees")
        assertNotNull(startedScreen(PaymentsActivity::class.java))
    }

    @Test
    fun aTrialClassLinkOpensItsCourseOnceTheServerAllowsIt() {
        // Rows are inserted into the stub store, and the ids it generates go into the links.
        val course = server.store.insert("storeCourses", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("name", "Physics")
            addProperty("price", 999)
        }).get("id").asInt
        val session = server.store.insert("liveSessions", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("tutorId", 201)
            addProperty("title", "Physics trial")
            addProperty("status", "SCHEDULED")
        }).get("id").asInt
        // Builds the link screen, follows its landing on to the home, and checks that the home has
        // the expected class.
        fun home(link: String, type: Class<out Activity>): Activity = type.cast(homeFromTheLanding(open(link)))!!
        signIn(202)
        home("https://valmera.co/x/lc/$course/$session", StudentHomeActivity::class.java)
        // A student's trial link opens course detail with the course id taken from the link.
        assertEquals(course, startedScreen(CourseDetailActivity::class.java)?.getIntExtra("PARAM_COURSE_ID", -1))
        // A course no longer sold opens nothing.
        val trial = (home("https://valmera.co/x/lc/999/$session", StudentHomeActivity::class.java) as BaseHomeActivity).viewModel.getTrialClassLiveData()
        waitFor { trial.value.let { it != null && it.status != ResourceStatus.LOADING } }
        // Only once the request has settled is it certain no course screen was started.
        assertFalse(startedYet(CourseDetailActivity::class.java))
        // A tutor is told trial classes are for students, and may sign out.
        signIn(201)
        home("https://valmera.co/x/lc/$course/$session", HomeActivity::class.java)
        // The server's answer shows beside the home's loaders.
        var told: AlertDialog? = null
        waitFor {
            // Progress dialogs are AlertDialogs too, so they are skipped to find the one carrying
            // the server's message.
            told = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull { it.isShowing && it !is ProgressDialog }
            told != null
        }
        assertEquals("Trial classes are for students. Sign out and sign in as a student to join.", shadowOf(told).message.toString())
    }
}
