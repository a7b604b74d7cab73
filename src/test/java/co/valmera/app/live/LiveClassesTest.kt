package co.valmera.app.live

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.liveStream.LiveStreamContentFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** A tutor goes live, schedules, reschedules and cancels a class of a batch from its live tab (J17). */
@RunWith(RobolectricTestRunner::class)
class LiveClassesTest : TestSupport() {
    private var batchId = 0L

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        batchId = server.store.insert("batches", JsonObject().apply {
            addProperty("orgId", 101); addProperty("batchCode", "PHY1"); addProperty("name", "Physics A"); addProperty("ownerId", 201)
        }).get("id").asLong
    }

    @After
    fun tearDown() = stopServer()

    private fun sessions() = server.store.find("liveSessions", null)

    /** The batch's live tab, as batch details hosts it; its "Go live" opens the form. */
    private fun openFormFromLiveTab(): ActivityController<AgoraLiveClassesActivity> {
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content,
            LiveStreamContentFragment.newInstance(batchId.toInt(), 3, "Physics A", true, 0)).commitNow()
        host.findViewById<Button>(R.id.btn_go_live).performClick()
        val controller = Robolectric.buildActivity(AgoraLiveClassesActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        waitFor { controller.get().liveClassBinding.etTitle.text.isNotEmpty() }
        return controller
    }

    private fun lastDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun goingLiveNowCreatesTheClassAndOpensThePreview() {
        val form = openFormFromLiveTab().get()
        assertTrue(form.liveClassBinding.etTitle.text.startsWith("Physics A "))
        form.liveClassBinding.etTitle.setText("Kinematics")
        form.liveClassBinding.btnGoLive.performClick()
        waitFor { form.isFinishing }

        val stored = sessions().single()
        assertEquals("Kinematics", stored.get("title").asString)
        assertEquals("LIVE", stored.get("status").asString)
        val preview = shadowOf(form).nextStartedActivity
        assertEquals(SessionPreviewActivity::class.java.name, preview.component?.className)
        assertEquals(stored.get("id").asString, preview.getStringExtra("LIVE_SESSION_ID"))
    }

    @Test
    fun scheduleRefusesAPastTimeThenKeepsTheChosenFutureTime() {
        val form = openFormFromLiveTab().get()
        form.liveClassBinding.switchSchedule.isChecked = true
        form.liveClassBinding.btnGoLive.performClick()
        idle()
        assertTrue(sessions().isEmpty())
        assertFalse(form.isFinishing)

        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        form.liveClassBinding.layoutDateTime.performClick()
        idle()
        (lastDialog() as DatePickerDialog).apply { updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (lastDialog() as TimePickerDialog).apply { updateTime(10, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        form.liveClassBinding.btnGoLive.performClick()
        waitFor { form.isFinishing }

        val stored = sessions().single()
        assertEquals("SCHEDULED", stored.get("status").asString)
        val at = Calendar.getInstance().apply { timeInMillis = stored.get("scheduleTime").asLong }
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR))
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))
        assertEquals(form.getString(R.string.live_class_is_scheduled), ShadowToast.getTextOfLatestToast())
    }

    private fun storeScheduled(title: String) = server.store.insert("liveSessions", JsonObject().apply {
        addProperty("orgId", 101); addProperty("tutorId", 201); addProperty("entityId", batchId); addProperty("type", 3)
        add("courses", JsonArray()); addProperty("title", title); addProperty("scheduleMode", 1)
        addProperty("scheduleTime", System.currentTimeMillis() + 86_400_000L); addProperty("status", "SCHEDULED")
    }).get("id").asLong

    @Test
    fun aScheduledClassIsRescheduledThenCancelledFromTheLiveTab() {
        val id = storeScheduled("Optics")
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content,
            LiveStreamContentFragment.newInstance(batchId.toInt(), 3, "Physics A", true, 0)).commitNow()
        val list = host.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_sessions)
        waitFor { (list.adapter?.itemCount ?: 0) == 1 }
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 800)
        list.getChildAt(0).performClick()
        val form = Robolectric.buildActivity(AgoraLiveClassesActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitFor { form.liveClassBinding.etTitle.text.toString() == "Optics" }
        assertTrue(form.liveClassBinding.switchSchedule.isChecked)

        form.liveClassBinding.etTitle.setText("Optics, part 2")
        form.liveClassBinding.btnGoLive.performClick()
        lastDialog().findViewById<Button>(R.id.btn_primary).performClick()
        waitFor { form.isFinishing }
        assertEquals("Optics, part 2", server.store.get("liveSessions", id).get("title").asString)

        val again = Robolectric.buildActivity(AgoraLiveClassesActivity::class.java, shadowOf(host).nextStartedActivity
            ?: AgoraLiveClassesActivity.createAgoraIntent(host, id.toString(), null, null, false)).setup().get()
        waitFor { again.liveClassBinding.etTitle.text.isNotEmpty() }
        shadowOf(again).clickMenuItem(R.id.option_1)
        lastDialog().findViewById<Button>(R.id.btn_primary).performClick()
        waitFor { again.isFinishing }
        assertTrue(sessions().isEmpty())
        assertEquals(again.getString(R.string.live_class_is_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun usedUpCreditsOfferARechargeInsteadOfGoingLive() {
        server.store.get("organisations", 101).getAsJsonObject("settings").addProperty("liveCredits", 0)
        val form = openFormFromLiveTab().get()
        form.liveClassBinding.btnGoLive.performClick()
        waitFor { sessions().isEmpty() && form.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action) != null }
        val recharge = form.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        assertEquals(form.getString(R.string.recharge_now), recharge.text.toString())
        recharge.performClick()
        assertEquals("co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity", shadowOf(form).nextStartedActivity.component?.className)
        assertFalse(form.isFinishing)
    }
}
