/*
 * Robolectric checks that the manifest's application class is the one that starts, that payment
 * modes parse from their names, and that the profile picture screen labels its image with the name
 * it was given.
 */
package co.valmera.app

import android.content.Intent
import android.os.Looper
import co.valmera.app.ui.common.userprofile.ProfilePictureViewingActivity
import co.valmera.app.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppFrameTest {

    @Test
    fun applicationFromManifestGivesAppConstantsTheirLabels() {
        assertTrue(RuntimeEnvironment.getApplication() is ValmeraApplication)
        assertEquals(AppConstants.PaymentMode.CHEQUE, AppConstants.PaymentMode.valueOfName("cheque"))
        // A name with no matching payment mode gives null rather than throwing.
        assertNull(AppConstants.PaymentMode.valueOfName("dd"))
    }

    @Test
    fun profilePictureScreenShowsTheNamedPicture() {
        // The picture URL points at a local address; the test checks only the image's description,
        // not what loads.
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfilePictureViewingActivity::class.java)
            .putExtra(ProfilePictureViewingActivity.USER_PROFILE_IMAGE, "http://127.0.0.1:1/none.png")
            .putExtra(ProfilePictureViewingActivity.USER_NAME, "Asha Rao")
        val activity = Robolectric.buildActivity(ProfilePictureViewingActivity::class.java, intent).setup().get()
        // Runs pending main-looper work so the screen has set its views before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Asha Rao", activity.binding.profileImage.contentDescription)
    }
}
