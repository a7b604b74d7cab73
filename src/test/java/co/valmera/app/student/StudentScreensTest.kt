/*
 * Tests two student screens for the signed-in user 202: the web test player and the onboarding
 * survey. webTest builds the test screen with or without a URL, and checks how the back button
 * behaves before and after the page reaches its report URL. addSurvey stores a survey with one
 * required single-choice question and one optional text question, and kyc opens it through the
 * SCREEN_KYC deeplink, optionally blocked. Picks are saved on the server as they are made, which
 * storedPicks reads back. The survey tests cover submitting, the blocked back press with a
 * required answer missing, and an unknown survey id.
 */
package co.valmera.app.student

import co.valmera.app.TestSupport
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.student.onboardingKyc.StudentKycActivity
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import co.valmera.app.utils.DeeplinkNavigator
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Student jobs: taking a web test, answering the onboarding survey. */
@RunWith(RobolectricTestRunner::class)
class StudentScreensTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(202)
    }

    private fun webTest(url: String?): WebTestActivity {
        val intent = Intent(app, WebTestActivity::class.java)
        // Both extras are added only with a URL, so webTest(null) starts the screen with no extras
        // at all.
        if (url != null) intent.putExtra("PARAM_URL", url).putExtra("PARAM_TEST", TestBaseModel().apply { testName = "Algebra quiz" })
        return Robolectric.buildActivity(WebTestActivity::class.java, intent).setup().get()
    }

    @Test
    fun webTestAsksBeforeQuittingAndReportsCompletion() {
        val screen = webTest("https://www.proprofs.com/quiz-school/story.php?title=algebra")
        assertEquals("Algebra quiz", screen.supportActionBar!!.title)
        // The given URL is loaded into the web view as it is.
        assertEquals("https://www.proprofs.com/quiz-school/story.php?title=algebra", shadowOf(screen.binding.webView).lastLoadedUrl)

        // The first back press opens the confirmation dialog and leaves the screen open.
        screen.onBackPressed()
        waitFor { screen.supportFragmentManager.findFragmentByTag(CommonMessageDialog.TAG) != null }
        assertTrue(screen.supportFragmentManager.findFragmentByTag(CommonMessageDialog.TAG)!!.isAdded)
        assertFalse(screen.isFinishing)

        val client = shadowOf(screen.binding.webView).webViewClient
        // Loading the quiz's report URL marks the test as completed, after which back closes the
        // screen at once with RESULT_OK.
        client.shouldOverrideUrlLoading(screen.binding.webView, "https://www.proprofs.com/quiz-school/quizreport.php?id=7")
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun webTestWithoutUrlClosesWithAMessage() {
        val screen = webTest(null)
        // Without a URL the screen shows this toast and finishes itself.
        assertEquals("Could not open the test, try again", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    private fun addSurvey(): Long {
        // q1 is required with options o1 and o2, and q2 is an optional free-text answer.
        val survey = JsonParser.parseString("""
            {"orgId": 101, "headerInfo": {"title": "About you", "instruction": "Helps us plan your classes"},
             "questions": [
               {"id": "q1", "title": "Your class", "type": "single_select", "isRequired": true,
                "options": [{"id": "o1", "text": "Class 9"}, {"id": "o2", "text": "Class 10"}]},
               {"id": "q2", "title": "Your goal", "type": "input", "isRequired": false}]}""").asJsonObject
        return server.store.insert("surveys", survey).get("id").asLong
    }

    private fun kyc(surveyId: Any, blocked: String? = null): StudentKycActivity {
        // As the home's active-survey deeplink opens it.
        val intent = DeeplinkNavigator.resolveIntent(app, DeeplinkModel()
            .apply { screen = "SCREEN_KYC"; paramOne = surveyId.toString(); paramTwo = blocked })
        val screen = Robolectric.buildActivity(StudentKycActivity::class.java, intent).setup().get()
        // The title appears once the survey loads, and an unknown id finishes the screen instead,
        // so the wait ends in either case.
        waitFor { screen.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() || screen.isFinishing }
        return screen
    }

    /**
     * single fails the test unless exactly one answers record exists.
     */
    private fun storedPicks(): JsonObject = server.store.find("surveyAnswers", null).single().getAsJsonObject("selected")

    @Test
    fun studentAnswersTheSurveyAndSubmits() {
        val screen = kyc(addSurvey())
        assertEquals("About you", screen.findViewById<TextView>(R.id.tv_title).text.toString())
        val submit = screen.findViewById<Button>(R.id.btn_submit)
        // Submit stays disabled until the required question has an answer.
        assertFalse(submit.isEnabled)

        val rows = screen.findViewById<RecyclerView>(R.id.rv_questions)
        val options = rows.getChildAt(0).findViewById<ViewGroup>(R.id.ll_options)
        (options.getChildAt(1) as CompoundButton).performClick()
        // A pick is saved to the server before submit, so the test polls the stored record.
        waitFor { storedPicks().has("q1") }
        // The second option tapped is o2, stored as a one-item array under q1.
        assertEquals(JsonArray().apply { add("o2") }, storedPicks().getAsJsonArray("q1"))
        assertTrue(submit.isEnabled)

        rows.getChildAt(1).findViewById<EditText>(R.id.et_answer).setText("Crack the board exam")
        submit.performClick()
        waitFor { screen.isFinishing }
        // Both questions are answered here, the option for q1 and the text for q2, so the toast
        // counts two answers.
        assertEquals("Thanks! 2 answers saved", ShadowToast.getTextOfLatestToast())
        val stored = server.store.find("surveyAnswers", null).single()
        assertTrue(stored.get("submitted").asBoolean)
        assertEquals("Crack the board exam", stored.getAsJsonObject("text").get("q2").asString)
    }

    @Test
    fun blockedSurveyBackSubmitsAndStaysOpenWhenRequiredAnswersAreMissing() {
        val screen = kyc(addSurvey(), blocked = "true")
        // A blocked survey hides its back icon.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_back).visibility)
        // Back on a blocked survey tries to submit and names the first required question left
        // unanswered, here "Your class".
        screen.onBackPressed()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Answer: Your class", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // An answers record exists but is not submitted.
        assertFalse(server.store.find("surveyAnswers", null).single().get("submitted").asBoolean)
    }

    @Test
    fun unknownSurveyClosesTheScreen() {
        val screen = kyc(999)
        assertTrue(screen.isFinishing)
        // An unknown survey creates no answers record.
        assertNull(server.store.findOne("surveyAnswers") { true })
    }
}
