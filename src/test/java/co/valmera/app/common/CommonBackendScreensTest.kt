/*
 * Exercises screens backed by the stub server: custom grading, credit info, the test leaderboard
 * and the games web view. The grading tests type into each grade's minimum field, watch the toasts
 * and what the field keeps, then read the single "gradingSettings" row that a save writes. The
 * credit and leaderboard tests seed data or choose the signed-in user and read the lists the
 * screens render. The game test builds its intent through DeeplinkNavigator. The server is started
 * fresh for every test, and each test signs in its own user, or none.
 */
package co.valmera.app.common

import co.valmera.app.TestSupport
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.game.GameZopWebViewActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.utils.DeeplinkNavigator
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Custom grading, credit info, leaderboard and games, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class CommonBackendScreensTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    /**
     * Returns once the save button has a click listener, so the tests' taps on save reach a
     * handler.
     */
    private fun grading(): CustomGradingActivity =
        Robolectric.buildActivity(CustomGradingActivity::class.java).setup().get().also { screen ->
            waitFor { screen.findViewById<View>(R.id.btn_save).hasOnClickListeners() }
        }

    /**
     * Rows 0 to 5 are grades A to F, and each row's et_min field holds that grade's minimum.
     */
    private fun CustomGradingActivity.min(row: Int): EditText =
        findViewById<View>(listOf(R.id.layout_grade_a, R.id.layout_grade_b, R.id.layout_grade_c,
            R.id.layout_grade_d, R.id.layout_grade_e, R.id.layout_grade_f)[row]).findViewById(R.id.et_min)

    private fun storedGrades() = server.store.find("gradingSettings", null).single().getAsJsonObject("grades")

    @Test
    fun tutorSavesCustomGradesOnceTheirChecksPass() {
        signIn(201)
        val screen = grading()
        // Grade A opens with a minimum of 80.
        assertEquals("80", screen.min(0).text.toString())
        screen.min(0).setText("")
        // Emptying a minimum toasts at once, and save then refuses with the same message.
        assertEquals("Value can't be empty", ShadowToast.getTextOfLatestToast())
        screen.findViewById<TextView>(R.id.btn_save).performClick()
        assertEquals("Value can't be empty", ShadowToast.getTextOfLatestToast())
        screen.min(5).setText("5")
        // A nonzero minimum for F, the lowest grade, is put back to "0" with a toast.
        assertEquals("0", screen.min(5).text.toString())
        assertEquals("The lowest grade must start at 0", ShadowToast.getTextOfLatestToast())
        screen.min(1).setText("90")
        // A B minimum of 90 is not kept, and the field is left empty.
        assertEquals("", screen.min(1).text.toString())
        idle()
        // Nothing has been saved while the checks fail.
        assertTrue(server.store.find("gradingSettings", null).isEmpty())
        assertTrue(!screen.isFinishing)
        screen.min(0).setText("85")
        // Typed a digit at a time: "6" alone is below C's minimum, which must not wipe either minimum.
        screen.min(1).setText("6")
        // Appending makes the field read "65", the value saved for B.
        screen.min(1).append("5")
        screen.findViewById<TextView>(R.id.btn_save).performClick()
        waitFor { screen.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast(), screen.isFinishing)
        val grades = storedGrades()
        assertEquals(85, grades.getAsJsonObject("A").get("min").asInt)
        assertEquals(65, grades.getAsJsonObject("B").get("min").asInt)
        // Each grade's max is the minimum of the grade above it: B runs up to A's 85 and C up to
        // B's 65.
        assertEquals(85, grades.getAsJsonObject("B").get("max").asInt)
        assertEquals(65, grades.getAsJsonObject("C").get("max").asInt)
        // A freshly opened screen loads the saved A minimum of 85.
        assertEquals(85, grading().min(0).text.toString().toInt())
    }

    @Test
    fun aZeroMinimumEndsTheScaleAndLowerGradesAreLeftOut() {
        signIn(201)
        val screen = grading()
        screen.min(2).setText("0")
        // A minimum of 0 on C makes C the last grade, so D's field is disabled and only A, B and C
        // are saved.
        assertTrue(!screen.min(3).isEnabled)
        screen.findViewById<TextView>(R.id.btn_save).performClick()
        waitFor { screen.isFinishing }
        val grades = storedGrades()
        assertEquals(setOf("A", "B", "C"), grades.keySet())
        assertEquals(0, grades.getAsJsonObject("C").get("min").asInt)
    }

    @Test
    fun aStudentCannotSaveGrades() {
        signIn(202)
        val screen = grading()
        screen.findViewById<TextView>(R.id.btn_save).performClick()
        // The save is refused for user 202 with the tutors-only message, and the screen stays
        // open.
        waitFor { ShadowToast.getTextOfLatestToast() == "Only tutors can set grades" }
        assertEquals("Only tutors can set grades", ShadowToast.getTextOfLatestToast())
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun creditInfoListsTheOrganisationsCoinRules() {
        signIn(203)
        val screen = Robolectric.buildActivity(CreditInfoActivity::class.java).setup().get()
        val terms = screen.findViewById<TextView>(R.id.tv_terms)
        waitFor { terms.text.isNotEmpty() }
        assertEquals("Coins expire one year after they are earned.", terms.text.toString())
        // The screen shows the terms text and two coin rules for user 203.
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_credit_info).adapter!!.itemCount)
    }

    @Test
    fun creditInfoClosesWhenItCannotLoad() {
        // With no one signed in the load fails, so the screen toasts and finishes.
        val screen = Robolectric.buildActivity(CreditInfoActivity::class.java).setup().get()
        waitFor { screen.isFinishing }
        assertEquals("Could not load how to earn coins", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Seeds one attempt at test 7 in org 101 for a user and a batch test.
     */
    private fun attempt(userId: Int, batchTestId: Int, score: Double) {
        server.store.insert("testAttempts", JsonObject().apply {
            addProperty("testId", 7); addProperty("batchTestId", batchTestId); addProperty("orgId", 101)
            addProperty("userId", userId); addProperty("score", score)
        })
    }

    /**
     * Opens the leaderboard for test 7 and batch test 3. It returns once the list has an adapter,
     * so reading the rows right after is possible.
     */
    private fun leaderboard(type: String): LeaderBoardActivity {
        val intent = Intent(app, LeaderBoardActivity::class.java)
            .putExtra("PARAM_TYPE", type).putExtra("PARAM_TEST_ID", 7).putExtra("PARAM_BATCH_TEST_ID", 3)
        val screen = Robolectric.buildActivity(LeaderBoardActivity::class.java, intent).setup().get()
        waitFor { screen.findViewById<RecyclerView>(R.id.rv_leaderboard)?.adapter != null }
        return screen
    }

    /**
     * Each row reads as its rank, a space and its name.
     */
    private fun LeaderBoardActivity.names() = findViewById<RecyclerView>(R.id.rv_leaderboard).rows().map { row ->
        row.findViewById<TextView>(R.id.tv_rank).text.toString() + " " + row.findViewById<TextView>(R.id.tv_name).text
    }

    @Test
    fun batchLeaderboardRanksTheBatchTestsBestAttempts() {
        signIn(202)
        // User 202 has 40 and 80 and user 201 has 75, while user 203's 99 is on batch test 4 and
        // is left out. Each user appears once with their best score, so the order is 80 then 75:
        // user 202 ranked 1 and user 201 ranked 2.
        attempt(202, 3, 40.0)
        attempt(201, 3, 75.0)
        attempt(202, 3, 80.0)
        attempt(203, 4, 99.0)
        val screen = leaderboard("TYPE_BATCH_ONLY")
        assertEquals(listOf("1 Ravi Kumar", "2 Asha Rao"), screen.names())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.cl_share_whatsapp_button).visibility)
    }

    @Test
    fun emptyLeaderboardHidesSharing() {
        signIn(202)
        // With no attempts the list is empty and the share button is gone.
        val screen = leaderboard("TYPE_BOTH")
        assertEquals(emptyList<String>(), screen.names())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cl_share_whatsapp_button).visibility)
    }

    @Test
    fun gameScreenRefusesALinkThatIsNotAWebAddress() {
        // The games link uses ftp rather than a web address, so the screen toasts "Invalid link"
        // and finishes during setup.
        val intent = DeeplinkNavigator.buildIntent(app,
            DeeplinkModel().apply { screen = "SCREEN_GAMES"; paramOne = "ftp://games" })
        val screen = Robolectric.buildActivity(GameZopWebViewActivity::class.java, intent).setup().get()
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
