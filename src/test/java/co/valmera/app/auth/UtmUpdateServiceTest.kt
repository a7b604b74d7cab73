/*
 * Exercises the install-referrer path with the stub server. UtmReceiver takes the referrer from a
 * broadcast and starts UtmUpdateService, which stores the values. Its post action sends them to
 * the backend's utms collection. A referrer-sent flag in the data manager stops any later post.
 * The flag stays clear when nothing is stored or the backend cannot be reached.
 */
package co.valmera.app.auth

import co.valmera.app.TestSupport
import android.content.Intent
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.ui.common.splash.UtmReceiver
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The install-referrer post: the service sends the stored utm values once. */
@RunWith(RobolectricTestRunner::class)
class UtmUpdateServiceTest : TestSupport() {

    private val dataManager get() = (RuntimeEnvironment.getApplication() as ValmeraApplication).dataManager

    @Before
    fun setUp() {
        startServer()
    }

    /**
     * Runs one intent through the service's whole lifecycle synchronously: create, handle, then
     * destroy.
     */
    private fun runService(action: String) {
        Robolectric.buildIntentService(UtmUpdateService::class.java, Intent().setAction(action))
            .create().handleIntent().destroy()
    }

    private fun utms() = server.store.find("utms", null)

    @Test
    fun postsTheReferrerABroadcastBroughtOnce() {
        // The %26 separators are encoded ampersands; the stored referrer holds them decoded, as
        // asserted below.
        UtmReceiver().onReceive(app, Intent().putExtra("referrer", "utm_source=google%26utm_medium=cpc%26utm_campaign=spring"))
        // The receiver only starts the service, so the intent it started is run here before the
        // post action.
        Robolectric.buildIntentService(UtmUpdateService::class.java, shadowOf(app).nextStartedService).create().handleIntent().destroy()
        runService(UtmUpdateService.ACTION_POST_UTM)

        assertEquals(1, utms().size)
        val utm = utms()[0]
        assertEquals("google", utm.get("source").asString)
        assertEquals("spring", utm.get("campaign").asString)
        assertEquals("utm_source=google&utm_medium=cpc&utm_campaign=spring", utm.get("referrer").asString)
        assertEquals(101, utm.get("orgId").asInt)
        assertTrue(dataManager.isReferrerSent())

        // A second start, or another action, sends nothing more.
        dataManager.saveUtm(UtmModel("bing", "cpc", "x", "", "", ""), "utm_source=bing")
        // The flag set by the first post keeps the newly saved bing values from ever being sent.
        runService(UtmUpdateService.ACTION_POST_UTM)
        runService(UtmUpdateService.ACTION_SAVE_UTM)
        assertEquals("google", utms().single().get("source").asString)
    }

    @Test
    fun nothingStoredOrBackendDownLeavesTheReferrerUnsent() {
        runService(UtmUpdateService.ACTION_POST_UTM)
        assertTrue(utms().isEmpty())
        assertFalse(dataManager.isReferrerSent())

        dataManager.saveUtm(UtmModel("google", "cpc", "spring", "", "", ""), "utm_source=google")
        // With the server stopped, the post fails and the flag stays clear, so after the restart
        // the next run sends exactly one record.
        server.stop()
        runService(UtmUpdateService.ACTION_POST_UTM)
        assertFalse(dataManager.isReferrerSent())

        startServer()
        runService(UtmUpdateService.ACTION_POST_UTM)
        assertTrue(dataManager.isReferrerSent())
        assertEquals(1, utms().size)
    }
}
