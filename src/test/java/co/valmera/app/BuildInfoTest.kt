/*
 * Robolectric opens the developer screen and checks the environment and base URL it shows. It then
 * drives the config form through its validation errors and a save written to the environment
 * config file. Last comes a delete, confirmed through a snackbar, after which the config reads the
 * original org id again.
 */
package co.valmera.app

import android.os.Looper
import android.view.View
import co.valmera.app.config.EnvironmentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The developer screen: environment URLs, org and endpoint edits saved to the config file, restore. */
@RunWith(RobolectricTestRunner::class)
class BuildInfoTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun orgIsCheckedThenTheEditedConfigIsSavedAndRestored() {
        val screen = Robolectric.buildActivity(ValmeraBuildInfo::class.java).setup().get()
        val binding = screen.binding
        assertEquals("101 - valmera | local", binding.tvEnvironmentInfo.text.toString())
        // The shown base URL carries the test port from TestSupport, which is -Dstub.port or 8089.
        assertEquals("http://127.0.0.1:${TestSupport.PORT}/", binding.tvBaseUrl.text.toString())

        binding.btShowConfig.performClick()
        assertEquals(View.VISIBLE, binding.configContainer.visibility)
        // An empty org id and one containing a letter are both rejected with the same error.
        for (orgId in listOf("", "12a")) {
            binding.etOrgId.setText(orgId)
            binding.btSaveConfig.performClick()
            assertEquals("Please provide valid Org Id (Numbers only)", binding.etOrgId.error.toString())
        }
        binding.etOrgId.setText("202")
        // With a valid org id, an empty code moves the check on to the code field.
        binding.etOrgCode.setText("")
        binding.btSaveConfig.performClick()
        assertEquals("Please provide Org Code", binding.etOrgCode.error.toString())

        binding.etOrgCode.setText("valmera2")
        binding.btSaveConfig.performClick()
        // The save's toast appears only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Saved Updated Config!", ShadowToast.getTextOfLatestToast())
        // A fresh EnvironmentConfig reads the saved file back, which shows that the edit reached
        // storage.
        val saved = EnvironmentConfig(app).config
        assertEquals("202", saved.orgId)
        assertEquals("valmera2", saved.orgCode)

        binding.btDeleteSavedConfig.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The delete asks first, and the snackbar's action button confirms it.
        screen.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(app.filesDir, "environment_config.json").exists())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully deleted config file"))
        assertEquals("101", EnvironmentConfig(app).config.orgId)
    }
}
