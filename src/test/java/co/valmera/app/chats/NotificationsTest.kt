/*
 * Robolectric tests drive the notification flow end to end against the stub server started in
 * setUp. Tutor 201 picks the batch and a landing screen, then sends through the upload service.
 * Student 202 finds the notification in the received tab and opens it. send() waits for a fresh
 * toast, so each toast assertion reads the answer to that call. tab() builds a new panel on every
 * call and waits for the chosen fragment's presenter to stop loading before its list is read.
 * server.store is read directly to check what was stored or refused, such as readBy and rejected
 * schedules.
 */
package co.valmera.app.chats

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelFragment
import com.google.gson.Gson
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
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Sending notifications to batches or every app user, now or scheduled, and reading them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : TestSupport() {

    /**
     * Id of the batch created in setUp; the first test expects the picked recipient's value to
     * equal it.
     */
    private var batchId = 0L

    @Before
    fun setUp() {
        startServer()
        // The batch's id is taken from the returned JSON's id field and then passed to enrol.
        batchId = batch("PHY11", "Physics 11").get("id").asLong
        enrol(batchId)
    }

    /** Hands the notification to the upload service the way the create screen does, and waits for the answer. */
    private fun send(body: JsonObject) {
        // The service receives the API tag and the body, serialised to a string, inside one bundle
        // under PARAM_BUNDLE.
        val bundle = Bundle().apply {
            putString("PARAM_API_TAG", "API_CREATE_NEW_NOTIFICATION")
            putString("PARAM_JSON_OBJECT", body.toString())
        }
        // Without this reset, the latest toast from an earlier send would satisfy the wait below
        // at once, and the next assertion would read a stale answer.
        ShadowToast.reset()
        // create() and then startCommand with flags 0 and start id 1 run the service the way a
        // real start would.
        Robolectric.buildService(AttachmentUploadService::class.java, Intent().putExtra("PARAM_BUNDLE", bundle)).create()
            .startCommand(0, 1)
        // A toast is the only completion signal watched, for both success and error answers.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    /**
     * title goes into notificationType while the text and sendSMS 0 are fixed; callers add the
     * recipient fields themselves.
     */
    private fun notification(title: String, scheduledAt: String = "") = JsonObject().apply {
        addProperty("notificationType", title)
        addProperty("notificationText", "Bring your lab record")
        addProperty("scheduledAt", scheduledAt)
        addProperty("sendSMS", 0)
    }

    /** The notification panel on its tab at [page] (received, sent, scheduled), as the user taps it, once that tab's list has come. */
    private fun tab(page: Int): Pair<NotificationPanelActivity, RecyclerView> {
        // setup() takes the activity through create, start and resume; a fresh panel per call
        // means nothing from an earlier tab is reused.
        val panel = Robolectric.buildActivity(NotificationPanelActivity::class.java).setup().get()
        panel.binding.tabLayout.getTabAt(page)!!.select()
        // Selecting the tab is posted work; idling lets the pager settle before its fragment is
        // read.
        idle()
        // The fragment is taken from the pager adapter at the same index as the tab, so the tab
        // index and page order must match.
        val fragment = (panel.binding.viewPagerNotifications.adapter as BatchDetailsPagerAdapter).getItem(page) as NotificationPanelFragment
        // Until the presenter stops loading, itemCount may still be zero, so callers' count
        // assertions depend on this wait.
        waitFor { !fragment.presenter.isLoading }
        return panel to fragment.requireView().findViewById(R.id.recycler_view)
    }

    @Test
    fun notificationToAPickedBatchReachesItsStudentWhoOpensIt() {
        // Signed in as 201, the sending tutor.
        signIn(201)
        val recipients = Robolectric.buildActivity(NotificationRecipientsActivity::class.java).setup().get()
        val batches = recipients.findViewById<LinearLayout>(R.id.ll_batches)
        // Only the batch created in setUp exists, so exactly one checkbox is expected.
        waitFor { batches.childCount == 1 }
        (batches.getChildAt(0) as CheckBox).isChecked = true
        // Done puts the ticked batches into the result intent, read below from the activity's
        // shadow.
        recipients.findViewById<View>(R.id.btn_done).performClick()
        val picked = shadowOf(recipients).resultIntent.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY")!!
        assertEquals(listOf(batchId.toInt()), picked.map { it.value })

        val landingScreen = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Index 2 of the radio group is expected to pick the timetable screen, as the next
        // assertion checks.
        landingScreen.findViewById<RadioGroup>(R.id.rg_screens).getChildAt(2).performClick()
        val landing = shadowOf(landingScreen).resultIntent.getParcelableExtra<LandingModel>("param_landing_model")!!
        assertEquals("SCREEN_TIMETABLE", landing.value)

        // batchIdArr carries each picked value, and deeplinkForEdit carries the landing model as a
        // JSON string.
        send(notification("Lab test").apply {
            add("batchIdArr", JsonArray().apply { picked.forEach { add(it.value) } })
            addProperty("recipients", "1 Batch(s)")
            addProperty("deeplinkForEdit", Gson().toJson(landing))
        })
        // The student and the student's parent.
        assertEquals("Notification sent to 2 users", ShadowToast.getTextOfLatestToast())
        // The tutor's sent tab, at index 1, now lists the one notification.
        val (_, sent) = tab(1)
        assertEquals(1, sent.adapter!!.itemCount)

        // Switches to 202, the enrolled student.
        signIn(202)
        val (studentPanel, received) = tab(0)
        assertEquals(1, received.adapter!!.itemCount)
        // Opening the row starts a screen whose tab name comes from the landing model chosen
        // above.
        received.row(0).performClick()
        assertEquals("SCREEN_TIMETABLE", shadowOf(studentPanel).nextStartedActivity.getStringExtra("PARAM_TAB_NAME"))
        // The read mark reaches the server asynchronously, so the test waits for it before
        // checking who read it; single() holds because only one notification exists.
        waitFor { server.store.find("notifications", null).single().getAsJsonArray("readBy").size() == 1 }
        assertEquals(202L, server.store.find("notifications", null).single().getAsJsonArray("readBy")[0].asLong)
    }

    @Test
    fun scheduledNotificationWaitsInItsOwnTabAndTheServerHoldsItsChecks() {
        signIn(201)
        // ISO-8601 in UTC with milliseconds and a literal Z, the form scheduledAt is sent in here.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // A two-character title is answered with the generic API error.
        send(notification("ab").apply { addProperty("appDownloads", 1) })
        assertEquals(app.getString(R.string.api_default_error), ShadowToast.getTextOfLatestToast())
        // A schedule 60_000 ms (one minute) in the past is refused the same way.
        send(notification("Holiday", iso.format(Date(System.currentTimeMillis() - 60_000))).apply { addProperty("appDownloads", 1) })
        assertEquals(app.getString(R.string.api_default_error), ShadowToast.getTextOfLatestToast())
        // Neither refused send left a row on the server.
        assertTrue(server.store.find("notifications", null).isEmpty())

        // A schedule 86_400_000 ms (24 hours) ahead is accepted.
        send(notification("Holiday", iso.format(Date(System.currentTimeMillis() + 86_400_000))).apply { addProperty("appDownloads", 1) })
        // The scheduled tab is index 2.
        val (panel, scheduled) = tab(2)
        assertEquals(1, scheduled.adapter!!.itemCount)
        // The tab title gets the count appended with no space, e.g. the string plus "(1)"; the
        // wait covers the title being set after the list loads.
        val title = app.getString(R.string.scheduled_notifications) + "(1)"
        waitFor { panel.binding.tabLayout.getTabAt(2)!!.text == title }
        assertEquals(title, panel.binding.tabLayout.getTabAt(2)!!.text)
        // A scheduled notification is not listed among sent ones.
        val (_, sent) = tab(1)
        assertEquals(0, sent.adapter!!.itemCount)

        signIn(202)
        val (_, received) = tab(0)
        // The student receives nothing while the notification is still scheduled.
        assertEquals(0, received.adapter!!.itemCount)

        // getSmsCount is called straight on the data manager and blocked on. The test pins its
        // answer for a 170-character text at 2 messages and 6.25 percent.
        val count = app.dataManager.getSmsCount(JsonObject().apply { addProperty("text", "x".repeat(170)) }).blockingGet()
        assertEquals(2, count.smsLength)
        assertEquals(6.25f, count.smsPercentage)
    }
}
