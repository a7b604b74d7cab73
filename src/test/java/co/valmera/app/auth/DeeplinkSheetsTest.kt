/*
 * Robolectric tests of BottomSheetBaseActivity, which reads a DeeplinkModel from the
 * DEEPLINK_MODEL extra and picks a sheet by its screen field. Each test builds and sets up the
 * activity through open and drains the main looper. It then taps the sheet's buttons and checks
 * which activity the host starts, or whether the host finishes.
 */
package co.valmera.app.auth

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BottomSheetBaseActivity
import co.valmera.app.ui.common.WaitBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The deeplink bottom-sheet host: the sign-up prompt and the call-back offer. */
@RunWith(RobolectricTestRunner::class)
class DeeplinkSheetsTest : TestSupport() {

    /**
     * A null model leaves the extra out of the intent altogether, which is how the no-deeplink
     * case is reached.
     */
    private fun open(model: DeeplinkModel?) = Robolectric.buildActivity(
        BottomSheetBaseActivity::class.java,
        Intent(app, BottomSheetBaseActivity::class.java).apply { model?.let { putExtra("DEEPLINK_MODEL", it) } }
    ).setup().get()

    @Test
    fun signUpPromptSendsTheGuestThroughTheSignIn() {
        val sheet = open(DeeplinkModel().apply { screen = "UTIL_BOTTOM_SHEET"; paramOne = "SignUp"; paramTwo = "Sign up to see the course" })
        idle()
        assertEquals("Sign up to see the course", sheet.findViewById<TextView>(R.id.tv_message).text.toString())
        sheet.findViewById<View>(R.id.btn_sign_up).performClick()
        assertTrue(app.dataManager.isSignUpClickedFromGuest())
        // The sign-up tap records that a guest asked to sign up, then starts the app's launcher
        // activity; the test compares the two by component.
        val next = shadowOf(sheet).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)?.component, next.component)
    }

    @Test
    fun callBackOfferDialsAfterTheWait() {
        val host = open(DeeplinkModel().apply { screen = "UTIL_BROWSER"; paramOne = "9000000009"; paramTwo = "91"; paramThree = "5" })
        idle()
        val sheet = host.supportFragmentManager.findFragmentByTag(WaitBottomSheetFragment::class.java.name) as WaitBottomSheetFragment
        assertEquals("We will call you in 5 seconds", sheet.view!!.findViewById<TextView>(R.id.tv_message).text.toString())
        sheet.view!!.findViewById<View>(R.id.btn_wait).performClick()
        // paramThree is the wait in seconds: after 4 of the 5 seconds nothing has started, and 2
        // more seconds (6 in all) pass the 5-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(null, shadowOf(host).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val dial = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The number is paramTwo with a + prefix followed by paramOne: 91 and 9000000009 give
        // tel:+919000000009.
        assertEquals("tel:+919000000009", dial.data.toString())
    }

    @Test
    fun anUnknownSheetClosesTheHost() {
        // An unrecognised screen value and a missing model both leave the host finishing right
        // after setup.
        assertTrue(open(DeeplinkModel().apply { screen = "UTIL_OTHER" }).isFinishing)
        assertTrue(open(null).isFinishing)
    }
}
