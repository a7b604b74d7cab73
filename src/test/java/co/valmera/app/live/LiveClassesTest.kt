/*
 * Exercises the live-class flow against the test server: a tutor opens the form from a batch's
 * LIVE tab, goes live or schedules, then edits, duplicates and cancels classes, and a student
 * joins from the same tab. The helpers build on one another. liveTab builds a batch screen and
 * lays out its list. openFormFromLiveTab and openClassOption then start the form from the intent
 * that screen fired, and form waits until a caller-given readiness check holds. Results are read
 * back from the server store's liveSessions rows, so each assertion checks what the screens
 * actually sent.
 */
package co.valmera.app.live

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.batches.BatchesTestSupport
import co.valmera.app.pickDateAndTime
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.liveStream.LiveStreamContentFragment
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LiveClassesTest : BatchesTestSupport() {

    @Before
    fun setUp() = startWithBatch()

    /**
     * All stored live sessions. The tests rely on this starting empty, so counts equal the classes
     * created within the test.
     */
    private fun sessions() = server.store.find("liveSessions", null)

    /** The batch screen of the signed-in role on its LIVE tab, once the tab lists [rows] classes. */
    private fun <T : FragmentActivity> liveTab(type: Class<T>, rows: Int = 0): Pair<T, RecyclerView> {
        // Both roles' batch screens pick their batch from the PARAM_BATCH_CODE extra.
        val screen = Robolectric.buildActivity(type, Intent(app, type).putExtra("PARAM_BATCH_CODE", "MATHS7")).setup().get()
        val tab = screen.page<LiveStreamContentFragment>("LIVE")
        val list = tab.requireView().findViewById<RecyclerView>(R.id.rv_sessions)
        // Waits until the adapter holds exactly rows items, so the list is not measured while
        // still loading or showing other rows. rows defaults to 0 for an empty tab.
        waitFor { list.adapter?.itemCount == rows }
        // A list that is never laid out has no child views. Measuring and laying it out at a fixed
        // 320 by 800 lets getChildAt(0) return the first row for clicking.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 800)
        return screen to list
    }

    /** The tutor's "Go live" on the batch's LIVE tab opens the form. */
    private fun openFormFromLiveTab(): AgoraLiveClassesActivity {
        val (screen, _) = liveTab(BatchDetailsActivity::class.java)
        // The click makes the screen start the form, so the form is then built from the intent the
        // screen started rather than from one the test writes.
        screen.findViewById<Button>(R.id.btn_go_live).performClick()
        // The form counts as ready once its title is filled in; the first test shows that title
        // starting with the batch name.
        return form(shadowOf(screen).nextStartedActivity) { liveClassBinding.etTitle.text.isNotEmpty() }
    }

    private fun form(intent: Intent, ready: AgoraLiveClassesActivity.() -> Boolean): AgoraLiveClassesActivity {
        // setup() takes the activity through create, start and resume, so its loading has begun
        // before the wait.
        val form = Robolectric.buildActivity(AgoraLiveClassesActivity::class.java, intent).setup().get()
        // ready runs with the form as its receiver, so callers can check binding fields directly.
        waitFor { form.ready() }
        return form
    }

    /** Goes live from the LIVE tab (titled [title], else as the form has it), then opens the form of a second batch titled "Optics". */
    private fun liveThenAnotherBatchsForm(title: String? = null): AgoraLiveClassesActivity {
        val first = openFormFromLiveTab()
        title?.let { first.liveClassBinding.etTitle.setText(it) }
        first.liveClassBinding.btnGoLive.performClick()
        // Going live finishes the first form, and waiting for that keeps its class stored before
        // the second batch's form opens.
        waitFor { first.isFinishing }
        // A second batch, so the next form belongs to a different entity than the class that is
        // already live.
        val other = batch("PHY1", "Physics").get("id").asString
        // The second form is built straight from an intent for the other batch's id, not from a
        // LIVE tab.
        return form(AgoraLiveClassesActivity.createEntityIntent(app, "3", other, null, null, false, false)) {
            // Unlike the first form, this one is judged ready by an empty title.
            liveClassBinding.etTitle.text.isEmpty()
        }.apply { liveClassBinding.etTitle.setText("Optics") }
    }

    /**
     * The latest dialog Robolectric saw shown. Callers read it right after the click that opens
     * it.
     */
    private fun lastDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Picks the day [days] from today at 10:30 in the form's date and time pickers. */
    private fun pickTime(form: AgoraLiveClassesActivity, days: Int): Calendar {
        // Days are added to today before the time is set, so days = 2 always gives the day after
        // tomorrow at 10:30. Seconds keep the current value.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 30) }
        // The returned calendar lets callers compare the stored day of year, hour and minute.
        pickDateAndTime(form, R.id.layout_date_time, 0, day)
        return day
    }

    @Test
    fun goingLiveNowCreatesTheClassAndOpensThePreview() {
        val form = openFormFromLiveTab()
        // The prefilled title must start with "Maths 7 "; the test then replaces it.
        assertTrue(form.liveClassBinding.etTitle.text.startsWith("Maths 7 "))
        form.liveClassBinding.etTitle.setText("Kinematics")
        form.liveClassBinding.btnGoLive.performClick()
        waitFor { form.isFinishing }

        // single() also fails if going live stored more than one class.
        val stored = sessions().single()
        assertEquals("Kinematics", stored.get("title").asString)
        assertEquals("LIVE", stored.get("status").asString)
        // The form starts the preview as it finishes, and hands it the stored class's id as
        // LIVE_SESSION_ID.
        val preview = shadowOf(form).nextStartedActivity
        assertEquals(SessionPreviewActivity::class.java.name, preview.component?.className)
        assertEquals(stored.get("id").asString, preview.getStringExtra("LIVE_SESSION_ID"))
    }

    @Test
    fun scheduleRefusesAPastTimeThenKeepsTheChosenFutureTime() {
        val form = openFormFromLiveTab()
        // With scheduling on and no time picked, going live must store nothing and keep the form
        // open.
        form.liveClassBinding.switchSchedule.isChecked = true
        form.liveClassBinding.btnGoLive.performClick()
        // Lets any work the click started finish before the test checks that nothing was stored.
        idle()
        assertTrue(sessions().isEmpty())
        assertFalse(form.isFinishing)

        // Two days ahead is in the future whatever time the test runs.
        val day = pickTime(form, 2)
        form.liveClassBinding.btnGoLive.performClick()
        waitFor { form.isFinishing }

        val stored = sessions().single()
        assertEquals("SCHEDULED", stored.get("status").asString)
        // scheduleTime is stored as epoch milliseconds. Both sides are read in the default time
        // zone, so day of year, hour and minute compare directly.
        val at = Calendar.getInstance().apply { timeInMillis = stored.get("scheduleTime").asLong }
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR))
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))
        assertEquals(form.getString(R.string.live_class_is_scheduled), ShadowToast.getTextOfLatestToast())
    }

    /** Taps the LIVE tab's first (soonest) class and picks the option (edit or duplicate); the form opens on it. */
    private fun openClassOption(option: Int, rows: Int = 1, ready: AgoraLiveClassesActivity.() -> Boolean): AgoraLiveClassesActivity {
        // rows defaults to 1, the single scheduled class; after duplicating, the tab holds 2.
        val (screen, list) = liveTab(BatchDetailsActivity::class.java, rows)
        // Clicking the row opens its options popup.
        list.getChildAt(0).performClick()
        // Fires the chosen item in that popup as if it had been tapped.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(option, 0)
        return form(shadowOf(screen).nextStartedActivity, ready)
    }

    @Test
    fun aScheduledClassIsRescheduledDuplicatedThenCancelledFromTheLiveTab() {
        val scheduled = openFormFromLiveTab()
        scheduled.liveClassBinding.etTitle.setText("Optics")
        scheduled.liveClassBinding.switchSchedule.isChecked = true
        // Tomorrow at 10:30, so the class is scheduled rather than live.
        pickTime(scheduled, 1)
        scheduled.liveClassBinding.btnGoLive.performClick()
        waitFor { sessions().size == 1 }
        // Kept so the original class can be told apart from its later copy.
        val id = sessions().single().get("id").asLong

        // option_1 on a scheduled class opens the edit form, which is ready once it shows the
        // stored title.
        val edit = openClassOption(R.id.option_1) { liveClassBinding.etTitle.text.toString() == "Optics" }
        assertTrue(edit.liveClassBinding.switchSchedule.isChecked)
        edit.liveClassBinding.etTitle.setText("Optics, part 2")
        edit.liveClassBinding.btnGoLive.performClick()
        // Saving an edit asks for confirmation, and the primary button accepts it.
        lastDialog().findViewById<Button>(R.id.btn_primary).performClick()
        waitFor { edit.isFinishing }
        // The edit updates the same row by id instead of adding a new one.
        assertEquals("Optics, part 2", server.store.get("liveSessions", id).get("title").asString)

        // A copy keeps the class's title and is scheduled for the new time; the class itself stays as it was.
        val copy = openClassOption(R.id.option_2) { liveClassBinding.etTitle.text.toString() == "Optics, part 2" }
        assertEquals(View.VISIBLE, copy.liveClassBinding.tvDuplicateInfo.visibility)
        // A batch's class has no courses to add nor students to count.
        assertEquals(View.GONE, copy.liveClassBinding.layoutCourses.visibility)
        assertEquals(View.GONE, copy.liveClassBinding.layoutStudentCount.visibility)
        // Three days ahead, later than the original's tomorrow, so the copy sorts second on the
        // tab.
        val day = pickTime(copy, 3)
        copy.liveClassBinding.btnGoLive.performClick()
        waitFor { copy.isFinishing }
        // The copy is the row whose id differs from the original's.
        val duplicate = sessions().single { it.get("id").asLong != id }
        assertEquals("Optics, part 2", duplicate.get("title").asString)
        assertEquals("SCHEDULED", duplicate.get("status").asString)
        // entityId and type are compared together as one list, so a single failure reports both:
        // the copy stays on this batch.
        assertEquals(listOf(batchId, 3L), listOf(duplicate.get("entityId").asLong, duplicate.get("type").asLong))
        assertEquals(day.get(Calendar.DAY_OF_YEAR), Calendar.getInstance().apply { timeInMillis = duplicate.get("scheduleTime").asLong }
            .get(Calendar.DAY_OF_YEAR))

        // With two rows, the first is the original, due tomorrow, ahead of the copy due in three
        // days. option_1 opens its form again.
        val cancel = openClassOption(R.id.option_1, rows = 2) { liveClassBinding.etTitle.text.isNotEmpty() }
        // The form's own option_1 menu item removes the class once the dialog below is confirmed.
        shadowOf(cancel).clickMenuItem(R.id.option_1)
        val confirm = lastDialog()
        assertEquals(cancel.getString(R.string.remove_confirmation), confirm.findViewById<TextView>(R.id.tv_title).text.toString())
        confirm.findViewById<Button>(R.id.btn_primary).performClick()
        waitFor { cancel.isFinishing }
        // Only the copy is left, so the original was removed and the copy kept.
        assertEquals(listOf(duplicate.get("id").asLong), sessions().map { it.get("id").asLong })
        assertEquals(cancel.getString(R.string.live_class_is_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goingLiveWhileAnotherClassIsLiveTellsTheTutorWhoEndsThatOne() {
        // The first batch's class, titled "Kinematics", is live when the second batch's form tries
        // to go live.
        val second = liveThenAnotherBatchsForm("Kinematics")
        second.liveClassBinding.btnGoLive.performClick()
        // The clash dialog shows up asynchronously, so the test waits until the latest dialog
        // carries this title.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_title)?.text?.toString() == "A class is already live" }
        val clash = lastDialog()
        assertEquals("\"Kinematics\" is still live. End it to start this one.", clash.findViewById<TextView>(R.id.tv_message).text.toString())
        assertFalse(second.isFinishing)
        // The refused attempt stored nothing; the only class is still the first one.
        assertEquals(1, sessions().size)

        // The primary button ends the other class. The form stays open, so the tutor taps Go live
        // again.
        clash.findViewById<Button>(R.id.btn_primary).performClick()
        waitFor { sessions().single().get("status").asString == "ENDED" }
        second.liveClassBinding.btnGoLive.performClick()
        waitFor { second.isFinishing }
        // Rows come back in creation order: the ended first class, then the new live one.
        assertEquals(listOf("ENDED", "LIVE"), sessions().map { it.get("status").asString })
    }

    @Test
    fun theBatchsStudentJoinsItsRunningClassAndIsRefusedOneOfAnotherBatch() {
        // The second batch's class is scheduled here, so each batch has one class, and only this
        // batch's is live.
        val elsewhere = liveThenAnotherBatchsForm()
        elsewhere.liveClassBinding.switchSchedule.isChecked = true
        pickTime(elsewhere, 1)
        elsewhere.liveClassBinding.btnGoLive.performClick()
        waitFor { sessions().size == 2 }

        enrol(batchId)
        signIn(203)
        liveTab(StudentBatchDetailsActivity::class.java, rows = 1)
        signIn(202)
        // The student's tab lists one row, its own batch's live class, not the other batch's
        // scheduled one.
        val (screen, list) = liveTab(StudentBatchDetailsActivity::class.java, rows = 1)
        // Students get no Go live button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btn_go_live).visibility)
        list.getChildAt(0).performClick()
        val previewIntent = shadowOf(screen).nextStartedActivity
        assertEquals(SessionPreviewActivity::class.java.name, previewIntent.component?.className)
        val preview = Robolectric.buildActivity(SessionPreviewActivity::class.java, previewIntent).setup().get()
        preview.findViewById<View>(R.id.go_live_button).performClick()
        val roomIntent = shadowOf(preview).nextStartedActivity
        // The default is true, so a missing extra fails the check instead of passing by default.
        assertFalse(roomIntent.getBooleanExtra("PARAM_IS_TUTOR", true))
        val room = Robolectric.buildActivity(LiveSessionActivity::class.java, roomIntent).setup().get()
        // Joining is settled once the room LiveData holds a result; isSuccess then tells whether
        // the student was let in.
        waitFor { room.mLiveSessionViewModel.getRoomLiveData().value != null }
        assertTrue(room.mLiveSessionViewModel.getRoomLiveData().value!!.isSuccess)
        assertFalse(room.isFinishing)

        val optics = sessions().single { it.get("title").asString == "Optics" }.get("id").asString
        // The same intent, now pointing at the other batch's class: the student is refused and the
        // room closes with a toast.
        val refused = Robolectric.buildActivity(LiveSessionActivity::class.java, roomIntent.putExtra(LiveSessionActivity.PARAM_SESSION_ID, optics))
            .setup().get()
        waitFor { refused.isFinishing }
        assertEquals("This class is for another batch or course", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun usedUpCreditsOfferARechargeInsteadOfGoingLive() {
        // With organisation 101's liveCredits at zero, the form must store nothing and offer a
        // recharge instead.
        server.store.get("organisations", 101).getAsJsonObject("settings").addProperty("liveCredits", 0)
        val form = openFormFromLiveTab()
        form.liveClassBinding.btnGoLive.performClick()
        // The snackbar's action button only exists while the snackbar is shown, so its presence
        // marks the refusal.
        waitFor { sessions().isEmpty() && form.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        val recharge = form.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        assertEquals(form.getString(R.string.recharge_now), recharge.text.toString())
        recharge.performClick()
        // Only the class name that the started intent targets is checked.
        assertEquals("co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity", shadowOf(form).nextStartedActivity.component?.className)
        assertFalse(form.isFinishing)
    }
}
