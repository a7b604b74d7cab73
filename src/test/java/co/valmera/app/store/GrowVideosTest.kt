/*
 * Checks a tutor's saved grow videos against the test server, from listing and playing them to
 * deleting them. setUp signs in user 201 and stores two videos for that tutor and one for user
 * 202, and openList resolves the My videos deeplink and waits for the list's first page. Each test
 * clicks views by id, takes the intent the screen started from its Robolectric shadow, and builds
 * the next activity from that intent by hand. Each deletion is answered through confirmDelete's
 * dialog and then checked in the server's store. The last test rewrites the organisation's tabs
 * and runs the splash screen before the home, so the cards are already loaded.
 */
package co.valmera.app.store

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.grow.videos.MyVideosActivity
import co.valmera.app.utils.DeeplinkNavigator
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A tutor's saved grow videos: listed from the drawer's entry, played, and deleted from the player or the list. */
@RunWith(RobolectricTestRunner::class)
class GrowVideosTest : StoreTestSupport() {

    /**
     * Two of the three videos belong to the signed-in tutor 201, and the third belongs to 202, so
     * the list should show exactly two rows.
     */
    @Before
    fun setUp() {
        startServer()
        signIn(201)
        video(201, "Admissions open")
        video(201, "Toppers of the year")
        video(202, "Not the tutor's")
    }

    private fun video(userId: Long, title: String) = server.store.insert("growVideos", JsonObject().apply {
        addProperty("userId", userId)
        addProperty("title", title)
        // The file name comes from the title's length, so "Admissions open" gets /videos/15.mp4
        // and "Toppers of the year" gets /videos/19.mp4, giving each video its own URL on the
        // local server.
        addProperty("url", "http://127.0.0.1:${server.port()}/videos/${title.length}.mp4")
        addProperty("shareText", "Join us: $title")
    })

    /** The list as the drawer's "My videos" entry opens it, once its first page is shown. */
    private fun openList(): Pair<MyVideosActivity, RecyclerView> {
        // The intent is resolved the way the drawer entry resolves it, and !! makes the test fail
        // at once if the resolver returns no intent.
        val intent = DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { screen = "SCREEN_MY_VIDEOS" })!!
        val screen = Robolectric.buildActivity(MyVideosActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows arrive from the server asynchronously, so the list has no rows to read until the
        // adapter reports at least one item.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        return screen to list
    }

    private fun confirmDelete() {
        // The positive button of whichever dialog opened last is clicked, so this must run right
        // after the click that opens the delete confirmation.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_primary).performClick()
    }

    @Test
    fun tutorPlaysAVideoAndDeletesItBackToTheList() {
        val (list, rows) = openList()
        val titles = rows.rows().map { it.findViewById<TextView>(R.id.tv_title).text.toString() }
        // Only tutor 201's videos are listed, the later-stored one first, and user 202's video is
        // absent.
        assertEquals(listOf("Toppers of the year", "Admissions open"), titles)

        // Row 0 is "Toppers of the year", so that is the video played and then deleted.
        rows.rows()[0].performClick()
        val playIntent = shadowOf(list).nextStartedActivity
        assertEquals(GrowVideoPlayActivity::class.java.name, playIntent.component!!.className)
        val player = Robolectric.buildActivity(GrowVideoPlayActivity::class.java, playIntent).setup().get()
        assertEquals(app.getString(R.string.delete), player.findViewById<View>(R.id.delete)
            .findViewById<TextView>(R.id.item_text).text.toString())

        player.findViewById<View>(R.id.delete).performClick()
        confirmDelete()
        // The delete goes to the server first, so the return to the list is started only once the
        // server answers.
        waitFor { shadowOf(player).peekNextStartedActivity() != null }
        val back = shadowOf(player).nextStartedActivity
        assertEquals(MyVideosActivity::class.java.name, back.component!!.className)
        // The CLEAR_TOP bit must be set in the flags so that the existing list screen is reused
        // instead of stacking a new one.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Only the played video is gone, and user 202's video is left untouched: 3 stored minus 1
        // deleted leaves these 2.
        assertEquals(listOf("Admissions open", "Not the tutor's"), server.store.find("growVideos", null).map { it.get("title").asString })
    }

    @Test
    fun deletingTheLastVideoFromTheListShowsTheEmptyState() {
        // Removing id 2 leaves the tutor a single video, so deleting row 0 empties the list.
        server.store.delete("growVideos", 2)
        val (list, rows) = openList()
        rows.rows()[0].findViewById<TextView>(R.id.tv_delete).performClick()
        confirmDelete()
        // The empty layout appears only after the server confirms the delete, so the test polls
        // for it.
        waitFor { list.findViewById<TextView>(R.id.layout_empty).visibility == View.VISIBLE }
        assertEquals(0, rows.adapter!!.itemCount)
        // Of the three stored videos, id 2 was removed directly and one through the list, which
        // leaves just user 202's video.
        assertEquals(1, server.store.find("growVideos", null).size)
    }

    /** One of the organisation's grow cards, holding a video template when [templateId] is given. */
    private fun card(title: String, templateId: Long? = null) = server.store.insert("cards", JsonObject().apply {
        // The organisation id 101 and the TUTOR role tie the card to the signed-in tutor's
        // organisation.
        addProperty("orgId", 101); addProperty("role", "TUTOR"); addProperty("title", title); addProperty("categoryType", "admissions")
        templateId?.let { addProperty("templateId", it) }
    })

    @Test
    fun aGrowCardsTemplatePlaysAndItsEditOpensTheTemplatesForm() {
        val template = server.store.insert("growTemplates", JsonObject().apply {
            // The form screen and its one field, tutorName, are what the edit button later opens.
            addProperty("orgId", 101); addProperty("name", "Admissions"); addProperty("previewUrl", "http://127.0.0.1:$PORT/videos/1.mp4")
            addProperty("formScreen", "form")
            add("fields", JsonArray().apply { add(JsonObject().apply { addProperty("key", "tutorName"); addProperty("label", "Your name") }) })
        }).get("id").asLong
        card("Admissions are open", template)
        card("Grow with us")
        // The home shows five tabs at most: Grow takes the last one's place.
        val tabs = server.store.get("organisations", 101).getAsJsonArray("tabs").deepCopy().apply {
            set(size() - 1, JsonObject().apply { addProperty("id", 5); addProperty("name", "Grow"); addProperty("screen", "SCREEN_GROW"); addProperty("query", "") })
        }
        // Only the tabs are sent in this update, and they replace the organisation's stored tab
        // list.
        server.store.update("organisations", 101, JsonObject().apply { add("tabs", tabs) })
        // The launcher fetches the organisation's cards before the home.
        Robolectric.buildActivity(KSplashActivity::class.java).setup()
        // The home builds its Grow tab from these cached cards, so it must not be created before
        // the splash's fetch lands.
        waitFor { app.dataManager.getCardsResponse() != null }

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        // The pager count must match the edited tab list, which shows the home read the updated
        // organisation.
        waitFor { pager.adapter?.count == tabs.size() }
        // The last page is the Grow tab put in place above, and idle lets its fragment attach
        // before its views are read.
        pager.currentItem = tabs.size() - 1
        idle()
        // The fragment is matched by its ARG_SCREEN argument, and its root is taken to hold one
        // TextView per card.
        val lines = home.supportFragmentManager.fragments.filterIsInstance<DynamicCardsFragment>()
            .single { it.arguments?.getString("ARG_SCREEN") == "SCREEN_GROW" }.requireView() as ViewGroup
        // single fails the test if no card line, or more than one, carries the text.
        val line = { text: String -> (0 until lines.childCount).map { lines.getChildAt(it) as TextView }.single { it.text == text } }
        // Activities already started by the splash and home are cleared, so the next checks see
        // only what the card clicks start.
        shadowOf(app).clearNextStartedActivities()
        line("Grow with us").performClick()
        // A card with no template starts nothing when tapped.
        assertEquals(null, shadowOf(home).nextStartedActivity)
        line("Admissions are open").performClick()
        val play = shadowOf(home).nextStartedActivity
        assertEquals(GrowVideoPlayActivity::class.java.name, play.component!!.className)
        // The card's categoryType, "admissions", travels to the player as an extra.
        assertEquals("admissions", play.getStringExtra("PARAM_CATEGORY_TYPE"))

        val player = Robolectric.buildActivity(GrowVideoPlayActivity::class.java, play).setup().get()
        val edit = player.findViewById<View>(R.id.edit_button)
        // The edit button is shown because this card carries a template.
        assertEquals(View.VISIBLE, edit.visibility)
        edit.performClick()
        waitFor { shadowOf(player).peekNextStartedActivity() != null }
        assertEquals(VideoEditFormActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
    }
}
