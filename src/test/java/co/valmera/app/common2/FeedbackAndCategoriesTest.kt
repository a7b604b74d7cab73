/*
 * Drives the customer feedback form and the chat category screens against the test server. Each
 * screen shows its choices in a DialogFragment sheet found by tag. sheet() waits until that
 * sheet's ll_choices has at least one child, so tests act only once the choices have arrived.
 * choice() finds a checkbox by its exact label, and thankYou() reads the newest dialog as the
 * confirmation shown after a successful submit. Submissions are checked in the store's
 * feedbackResponses and chatCategories records. The follow-up screen is checked by the
 * PARAM_TAB_NAME extra of the next started activity.
 */
package co.valmera.app.common2

import android.view.ViewGroup
import co.valmera.app.TestSupport
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.chatV2.CustomerFeedbackBottomSheet
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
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

/** Customer feedback and chat categories, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class FeedbackAndCategoriesTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    /**
     * The name set here is the one the thank-you title greets, as in "Thank you, Ravi!".
     */
    private fun signInAs(userId: Long, name: String) {
        signIn(userId)
        app.dataManager.setUserName(name)
    }

    /** The sheet shown under [tag] once its choices have arrived. */
    private fun sheet(screen: AppCompatActivity, tag: String): View {
        // Each missing step (no fragment, no view or no list) gives 0, so the wait keeps polling
        // instead of throwing. The Elvis result is compared with 0, so any child at all ends it.
        waitFor {
            (screen.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view
                ?.findViewById<ViewGroup>(R.id.ll_choices)?.childCount ?: 0 > 0
        }
        // The cast is unchecked because the wait above has already seen the sheet under this tag.
        return (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun View.choice(text: String): CheckBox {
        val list = findViewById<ViewGroup>(R.id.ll_choices)
        // first() throws if no checkbox carries exactly that text, which fails the test at the
        // missing label.
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<CheckBox>().first { it.text == text }
    }

    /**
     * as? gives null while the newest dialog is of another kind, so dialogText stays null until
     * the thank-you dialog shows.
     */
    private fun thankYou() = ShadowDialog.getLatestDialog() as? ConfirmationDialog

    private fun dialogText(id: Int) = thankYou()?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Every feedbackResponses record that the store's find returns for a null filter.
     */
    private fun feedbackAnswers() = server.store.find("feedbackResponses", null)

    @Test
    fun userAnswersTheFeedbackFormOnce() {
        signInAs(202, "Ravi")
        val controller = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        sheet(controller.get(), "CustomerFeedbackBottomSheet")
        // Turned while the form shows, the screen shows it once, whole.
        val screen = controller.recreate().get()
        val sheet = sheet(screen, "CustomerFeedbackBottomSheet")
        idle()
        // Recreating the screen must not leave a second sheet, and counting the instances in the
        // fragment manager catches a duplicate.
        assertEquals(1, screen.supportFragmentManager.fragments.count { it is CustomerFeedbackBottomSheet })
        assertEquals("Tell us about your experience", sheet.findViewById<TextView>(R.id.tv_title).text.toString())
        // One choice is for the first question and two for the second. The stored answers record
        // them as option 1, and options 5 and 6.
        sheet.choice("Love it").performClick()
        sheet.choice("Tests").performClick()
        sheet.choice("Study material").performClick()
        sheet.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { dialogText(R.id.tv_title) != null }

        assertEquals("Thank you, Ravi!", dialogText(R.id.tv_title))
        assertEquals("Thanks for your feedback", dialogText(R.id.tv_message))
        val answers = feedbackAnswers().single().getAsJsonArray("answers")
        // The order of the second question's options is not fixed, so [6,5] is rewritten to [5,6]
        // before the whole JSON is compared.
        assertEquals("""[{"question":0,"options":[1]},{"question":1,"options":[5,6]}]""", answers.toString()
            .replace("[6,5]", "[5,6]"))
        thankYou()!!.findViewById<View>(R.id.btn_primary)!!.performClick()
        assertTrue(screen.isFinishing)
        // Confirming the thank-you dialog finishes the feedback screen and opens the home tab.
        assertEquals("SCREEN_HOME", shadowOf(screen).nextStartedActivity.getStringExtra("PARAM_TAB_NAME"))

        // Answered: the next visit gets no form.
        val again = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // Waits for the feedback load to succeed before asserting there is no sheet; otherwise the
        // absence could only mean the data had not arrived.
        waitFor { again.viewModel.feedbackLiveData.value?.status == ResourceStatus.SUCCESS }
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("CustomerFeedbackBottomSheet"))
    }

    @Test
    fun feedbackWithoutAnswersIsRefusedAndTheSheetCanBeClosedAfterwards() {
        signInAs(202, "Ravi")
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val sheet = sheet(screen, "CustomerFeedbackBottomSheet")
        sheet.choice("Love it").performClick()
        // Ticking and unticking the same choice leaves nothing selected, so the submit goes out
        // with no answers.
        sheet.choice("Love it").performClick()
        sheet.findViewById<View>(R.id.btn_submit).performClick()
        // Waiting for the button to be enabled again is how the test knows the refused submit has
        // finished.
        waitFor { sheet.findViewById<View>(R.id.btn_submit).isEnabled }
        assertTrue(feedbackAnswers().isEmpty())
        assertFalse(screen.isFinishing)
        // After a refusal the screen can still be closed, and onClose finishes it.
        screen.onClose()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tutorPicksChatCategoriesButNotNoneAndSeesThemTickedNextTime() {
        signInAs(201, "Asha")
        val screen = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val sheet = sheet(screen, "OptionsBottomSheet")
        // None picked is refused.
        sheet.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { sheet.findViewById<View>(R.id.btn_submit).isEnabled }
        assertTrue(server.store.find("chatCategories", null).isEmpty())
        assertFalse(screen.isFinishing)
        sheet.choice("Exam tips").performClick()
        sheet.choice("Careers").performClick()
        sheet.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { dialogText(R.id.tv_title) != null }

        assertEquals("Thank you, Asha!", dialogText(R.id.tv_title))
        assertEquals("You joined Exam tips, Careers", dialogText(R.id.tv_message))
        thankYou()!!.findViewById<View>(R.id.btn_primary)!!.performClick()
        assertEquals("SCREEN_CHATS", shadowOf(screen).nextStartedActivity.getStringExtra("PARAM_TAB_NAME"))

        // A fresh screen loads the tutor's saved categories and ticks exactly those two, leaving
        // Study groups unticked.
        val again = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val ticked = sheet(again, "OptionsBottomSheet")
        assertTrue(ticked.choice("Exam tips").isChecked)
        assertTrue(ticked.choice("Careers").isChecked)
        assertFalse(ticked.choice("Study groups").isChecked)
    }

    @Test
    fun studentPicksCategoriesInTheirOwnSheet() {
        signInAs(202, "Ravi")
        // With IS_FROM_STUDENT the sheet appears under the CategoriesBottomSheet tag instead of
        // OptionsBottomSheet, and on this path the screen finishes after the submit.
        val intent = Intent(app, CategoryActivity::class.java).putExtra("IS_FROM_STUDENT", true)
        val screen = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        val sheet = sheet(screen, "CategoriesBottomSheet")
        sheet.choice("Study groups").performClick()
        sheet.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { screen.isFinishing }
        assertTrue(screen.isFinishing)
        // The stored record is matched by userId 202, the student signed in above.
        assertNotNull(server.store.findOne("chatCategories") { it.get("userId").asLong == 202L })
    }
}
