package co.valmera.app.common

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.utils.OfflineSyncHelper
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
import java.io.File

/** Downloads (OfflineManager), the downloads screens, and the sync of plays made offline. */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest : TestSupport() {

    private val dataManager get() = app.dataManager
    private val manager get() = app.getOfflineManager()

    @Before
    fun setUp() {
        startServer()
        signIn(202)
    }

    @After
    fun tearDown() = stopServer()

    private fun download(id: String, path: String, course: Int, courseName: String) {
        manager.startDownload(null, "Lesson $id", Uri.parse("http://127.0.0.1:$PORT$path"), ".mp4", null, false, 0, id, course, 1, courseName)
        waitFor { dataManager.getOfflineContents().first { it.id == id }.status.let { it == 3 || it == 4 } }
    }

    private fun content(id: String): OfflineContent = dataManager.getOfflineContents().first { it.id == id }

    private fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { i ->
        (list.getChildAt(i) as android.view.ViewGroup).let { row ->
            listOf(R.id.tv_course_name, R.id.tv_title).mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }.joinToString()
        }
    }

    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
    }

    @Test
    fun downloadedCourseOpensItsFilesAndPlaysOne() {
        download("11", "/v1/health", 7, "Physics")
        download("12", "/v1/no-such-file", 7, "Physics")
        assertEquals(3, content("11").status)
        assertTrue(File(content("11").filePath).exists())
        assertEquals(4, content("12").status)

        val courses = Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get()
        idle()
        val list = courses.findViewById<RecyclerView>(R.id.rv_courses)
        layOut(list)
        assertEquals(listOf("Physics"), rows(list))
        list.getChildAt(0).performClick()
        val opened = shadowOf(courses).nextStartedActivity
        assertEquals(OfflineDownloadFilesActivity::class.java.name, opened.component?.className)
        assertEquals("Physics", opened.getStringExtra("PARAM_COURSE_NAME"))

        val files = Robolectric.buildActivity(OfflineDownloadFilesActivity::class.java, opened).setup().get()
        idle()
        val rows = files.findViewById<RecyclerView>(R.id.rv_offline_downloads).also { layOut(it) }
        assertEquals("(2)", files.findViewById<TextView>(R.id.tv_count).text.toString())
        rows.getChildAt(0).performClick()
        val player = shadowOf(files).nextStartedActivity
        assertEquals(OnlineExoPlayerActivity::class.java.name, player.component?.className)
        assertEquals(Uri.fromFile(File(content("11").filePath)), player.data)
        assertEquals(1L, dataManager.getPendingSyncCount())
    }

    @Test
    fun removingADownloadDeletesItsFileAndRecord() {
        download("21", "/v1/health", 8, "Maths")
        val file = File(content("21").filePath)
        val files = Robolectric.buildActivity(
            OfflineDownloadFilesActivity::class.java, Intent().putExtra("PARAM_COURSE_NAME", "Maths")
        ).setup().get()
        files.findViewById<RecyclerView>(R.id.rv_offline_downloads).also { layOut(it) }.getChildAt(0)
            .findViewById<View>(R.id.btn_action).performClick()
        idle()
        val dialog = files.supportFragmentManager.findFragmentByTag("DD") as CommonMessageDialog
        dialog.view!!.findViewById<View>(R.id.btn_primary).performClick()
        idle()
        assertFalse(file.exists())
        assertTrue(dataManager.getOfflineContents().isEmpty())
    }

    @Test
    fun expiredCourseIsNotOpenedAndCanBeRemoved() {
        download("31", "/v1/health", 9, "Chemistry")
        dataManager.saveOfflineContent(content("31").apply { expiryDateCourse = System.currentTimeMillis() - 1000 })
        val courses = Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get()
        idle()
        courses.findViewById<RecyclerView>(R.id.rv_courses).also { layOut(it) }.getChildAt(0).performClick()
        idle()
        assertEquals(null, shadowOf(courses).nextStartedActivity)
        courses.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        idle()
        assertTrue(dataManager.getOfflineContents().isEmpty())
    }

    @Test
    fun playsMadeOfflineReachTheServerOrWaitForTheNextSync() {
        dataManager.addPendingSyncItem(com.google.gson.JsonObject().apply { addProperty("contentId", "41") })
        server.stop()
        OfflineSyncHelper.syncPendingData(dataManager, dataManager.getPendingSyncData().blockingGet())
        assertEquals(1L, dataManager.getPendingSyncCount())

        startServer()
        signIn(202)
        OfflineSyncHelper.syncPendingData(dataManager, dataManager.getPendingSyncData().blockingGet())
        assertEquals(0L, dataManager.getPendingSyncCount())
        assertEquals(1, server.store.find("offlinePlays") { it.get("contentId").asString == "41" && it.get("userId").asLong == 202L }.size)
    }

    @Test
    fun logoutWithOfflineDeletionDeletesTheDownloads() {
        download("51", "/v1/health", 10, "Biology")
        val file = File(content("51").filePath)
        Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get().deleteOfflineDownloads()
        assertFalse(file.exists())
        assertTrue(dataManager.getOfflineContents().isEmpty())
    }
}
