/*
 * Checks the payment-reminder screen against the stub server. The screen opens on a FeeSettings
 * parcel passed as PARAM_FEE_SETTINGS, its menu's option_1 saves the three reminder switches, and
 * it hands the settings back in its result intent. fetchSettings reads the server's current state
 * through the app's own dataManager, so each test compares what the screen shows or returns with
 * what was actually stored. The seeded settings have all three reminders on.
 */
package co.valmera.app.fees

import android.app.Activity
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.data.model.payments.settings.FeeSettings
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.PaymentNotificationsActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentNotificationsTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    /** The settings as the fee-settings endpoint gives them to the app. */
    private fun fetchSettings(): FeeSettings {
        // blockingGet makes the app's asynchronous call finish before returning, so tests can
        // compare server state right after a save.
        val reply = app.dataManager.getFeeSettings(app.dataManager.getAccessToken(), null).blockingGet()
        return reply.feeSettings
    }

    private fun open(settings: FeeSettings?): PaymentNotificationsActivity {
        val intent = Intent(app, PaymentNotificationsActivity::class.java)
        // With null no extra is put, which is how missingSettingsCloseTheScreenWithAMessage opens
        // the screen without settings.
        if (settings != null) intent.putExtra("PARAM_FEE_SETTINGS", settings)
        return Robolectric.buildActivity(PaymentNotificationsActivity::class.java, intent).setup().get()
    }

    @Test
    fun switchingRemindersSavesThemOnTheServerAndReturnsThem() {
        val screen = open(fetchSettings())
        assertTrue(screen.binding.switchOneDay.isChecked && screen.binding.switchSevenDays.isChecked)

        // Turning off the three- and seven-day switches and then saving should leave only the
        // one-day reminder: 1, 0, 0.
        screen.binding.switchThreeDays.isChecked = false
        screen.binding.switchSevenDays.isChecked = false
        // option_1 is the save action; the screen finishes once the server has answered.
        shadowOf(screen).clickMenuItem(R.id.option_1)
        waitFor { screen.isFinishing }

        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast())
        val saved = fetchSettings().notifications
        assertEquals(listOf(1, 0, 0), listOf(saved.get1(), saved.get3(), saved.get7()))
        // The returned parcel carries the edited settings, not the ones the screen opened with.
        val result = shadowOf(screen).resultIntent.getParcelableExtra<FeeSettings>("PARAM_FEE_SETTINGS")!!
        assertEquals(0, result.notifications.get3())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun backWithoutDoneLeavesTheServerAsItWas() {
        val screen = open(fetchSettings())
        screen.binding.switchOneDay.isChecked = false
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        // Back still sets a result, and it holds the settings as they were opened; the unsaved
        // switch change is not in it.
        assertEquals(1, shadowOf(screen).resultIntent.getParcelableExtra<FeeSettings>("PARAM_FEE_SETTINGS")!!.notifications.get1())
        assertEquals(1, fetchSettings().notifications.get1())
    }

    @Test
    fun missingSettingsCloseTheScreenWithAMessage() {
        val screen = open(null)
        assertTrue(screen.isFinishing)
        assertEquals("Could not load this page", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsOfAnotherTutorAreRefusedAndTheScreenStays() {
        // Settings with id 999 do not belong to the signed-in tutor. The save should fail, leaving
        // the screen open and all three reminders on the server still on.
        val other = Gson().fromJson("""{"id": 999, "notifications": {"1": 1, "3": 1, "7": 1}}""", FeeSettings::class.java)
        val screen = open(other)
        shadowOf(screen).clickMenuItem(R.id.option_1)
        // The toast marks the server's answer; only after it can the test check that the screen
        // stayed open.
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertFalse(screen.isFinishing)
        assertEquals(listOf(1, 1, 1), fetchSettings().notifications.let { listOf(it.get1(), it.get3(), it.get7()) })
    }
}
