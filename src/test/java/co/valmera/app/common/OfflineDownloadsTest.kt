/*
 * Tests the student's offline downloads against the stub server. It covers buying a course,
 * downloading its content from the batch's store page through the page's JavaScript bridge,
 * listing downloads by course and by file, opening them in the player or PDF viewer, removing
 * them, and syncing plays recorded offline. boughtCourse, download and content build on each
 * other: a course is bought, content is added and fetched through the bridge, and the offline
 * record is then looked up by its title. The file and course screens read the records dataManager
 * keeps. Some tests stop the server to check what still works without it.
 */
package co.valmera.app.common

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.store.StoreTestSupport
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.OfflineSyncHelper
import com.google.gson.JsonObject
import java.util.Base64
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
import java.time.Duration

/** Downloads started from a bought course's store page (OfflineManager), the downloads screens, and the sync of plays made offline. */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest : StoreTestSupport() {

    /**
     * A getter, so every use reads app.dataManager afresh.
     */
    private val dataManager get() = app.dataManager

    @Before
    fun setUp() {
        startServer()
        signIn(202)
    }

    /** A course the student buys, with its batch [code]; valid six months, or [days] days. */
    private fun boughtCourse(name: String, code: String, days: Int? = null): Long {
        // The course costs 100. Without days, its access runs six months from the purchase, as the
        // 182.5-day check below shows.
        val id = course(name, 100f, lifetime = 0)
        // When days is given, the expiry is replaced by that many days with expiryDateType 0. For
        // example, days = 0 ends access at the purchase itself.
        days?.let { server.store.update("storeCourses", id, JsonObject().apply { addProperty("expiryDateValue", it); addProperty("expiryDateType", 0) }) }
        batch(id, code, "$name batch")
        val page = Robolectric.buildActivity(CourseDetailActivity::class.java,
            Intent(app, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", id.toInt())).setup().get()
        waitFor { page.findViewById<View>(R.id.layout_buy_now).visibility == View.VISIBLE }
        payOnline()
        buy(page)
        payNothing()
        // Waits until the purchase row for this course exists, so downloads come after the course
        // is owned.
        waitFor { server.store.find("storePurchases") { it.get("courseId").asLong == id }.isNotEmpty() }
        // Clears the activities the purchase started, so later nextStartedActivity calls see only
        // what the test triggers.
        shadowOf(app).clearNextStartedActivities()
        return id
    }

    /** The store page of the batch [code], as the student opens it. */
    private fun page(code: String) = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java,
        Intent(app, OnlineBatchDetailActivity::class.java).putExtra("PARAM_BATCH_CODE", code)).setup().get()

    /** The course's content "Lesson [id]" (type 2 video, 3 document), as its admin adds it, downloaded with its button on the batch's store page. */
    private fun download(code: String, courseId: Long, id: Int, path: String, type: Int = 2, encrypted: Boolean = false) {
        // The content's URL points at the stub server, and the path decides the outcome:
        // "/v1/health" downloads (status 3), while "/v1/no-such-file" fails (status 4).
        storeContent(courseId, "Lesson $id", "http://127.0.0.1:$PORT$path", type, encrypted = encrypted)
        // Takes the "mobile" interface registered on a newly built store page and calls its
        // download handler directly with the content and flag that pageCall returns for the
        // "download" action.
        val bridge = shadowOf(page(code).findViewById<WebView>(R.id.web_view)).getJavascriptInterface("mobile") as WebViewJSBridge
        val (content, isEncrypted) = pageCall(code, "Lesson $id", "download")!!
        bridge.handleContentDownload(content, isEncrypted)
        // Waits until the record titled "Lesson $id" reaches status 3 or 4. Before the record
        // exists, firstOrNull gives null and the wait goes on.
        waitFor { dataManager.getOfflineContents().firstOrNull { it.title == "Lesson $id" }?.status.let { it == 3 || it == 4 } }
    }

    /**
     * Looks a record up by title. first throws when no record has that title.
     */
    private fun content(id: String): OfflineContent = dataManager.getOfflineContents().first { it.title == "Lesson $id" }

    /**
     * A row's text is its course name and title, whichever views it has, joined with ", ".
     */
    private fun names(list: RecyclerView): List<String> = list.rows().map { row ->
        listOf(R.id.tv_course_name, R.id.tv_title).mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }.joinToString()
    }

    /**
     * Opens the file list of one course, chosen by the course name alone.
     */
    private fun files(courseName: String): OfflineDownloadFilesActivity = Robolectric.buildActivity(OfflineDownloadFilesActivity::class.java,
        Intent().putExtra("PARAM_COURSE_NAME", courseName)).setup().get()

    @Test
    fun downloadedCourseShowsItsNameAndOpensItsFiles() {
        val physics = boughtCourse("Physics", "PHY1")
        download("PHY1", physics, 11, "/v1/health")
        download("PHY1", physics, 12, "/v1/no-such-file")
        assertEquals(3, content("11").status)
        assertTrue(File(content("11").filePath).exists())
        assertEquals(4, content("12").status)
        // The course's access runs six months from the purchase.
        assertEquals(182.5, (content("11").expiryDateCourse - System.currentTimeMillis()) / 86_400_000.0, 2.0)

        val courses = Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get()
        idle()
        val list = courses.findViewById<RecyclerView>(R.id.rv_courses)
        // Two records, one of them failed, still make a single "Physics" entry.
        assertEquals(listOf("Physics"), names(list))
        list.getChildAt(0).performClick()
        val opened = shadowOf(courses).nextStartedActivity
        assertEquals(OfflineDownloadFilesActivity::class.java.name, opened.component?.className)
        assertEquals("Physics", opened.getStringExtra("PARAM_COURSE_NAME"))

        val files = Robolectric.buildActivity(OfflineDownloadFilesActivity::class.java, opened).setup().get()
        idle()
        val rows = files.findViewById<RecyclerView>(R.id.rv_offline_downloads)
        // The count "(2)" includes the failed download.
        assertEquals("(2)", files.findViewById<TextView>(R.id.tv_count).text.toString())
        rows.row(0).performClick()
        val player = shadowOf(files).nextStartedActivity
        assertEquals(OnlineExoPlayerActivity::class.java.name, player.component?.className)
        assertEquals(Uri.fromFile(File(content("11").filePath)), player.data)
        // Opening the downloaded video queues one play for sync.
        assertEquals(1L, dataManager.getPendingSyncCount())
        // No watermark where the organisation sets none.
        val screen = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, player).setup().get()
        // The looper is advanced two seconds before the watermark is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, screen.binding.ivExoWatermark.visibility)
    }

    @Test
    fun expiredCourseIsNotOpenedAndCanBeRemoved() {
        // Bought for 0 days, its access ended at the purchase.
        val chemistry = boughtCourse("Chemistry", "CHE1", days = 0)
        download("CHE1", chemistry, 31, "/v1/health")
        assertEquals("Chemistry", content("31").courseName)
        val courses = Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get()
        idle()
        // Clears earlier starts, so the null check below reflects only the tap on the expired
        // course.
        shadowOf(app).clearNextStartedActivities()
        courses.findViewById<RecyclerView>(R.id.rv_courses).row(0).performClick()
        idle()
        assertEquals(null, shadowOf(courses).nextStartedActivity)
        // The snackbar's action removes the expired course's downloads, leaving no records.
        courses.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        idle()
        assertTrue(dataManager.getOfflineContents().isEmpty())
    }

    @Test
    fun aStorePageThatFailsOffersTheDownloadsOnceThereAreSome() {
        val physics = boughtCourse("Physics", "PHY1")
        // A main-frame GET for the PHY1 store page, used to report a load error to the page's
        // WebViewClient.
        val failed = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1:$PORT/pages/store/batches/PHY1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Reports the error with a null error object, then returns the offline-downloads button.
        val fail = { screen: OnlineBatchDetailActivity ->
            screen.findViewById<WebView>(R.id.web_view).let { shadowOf(it).webViewClient.onReceivedError(it, failed, null) }
            screen.findViewById<View>(R.id.btn_offline_download)
        }
        // With no downloads yet, the failed page keeps the button gone.
        assertEquals(View.GONE, fail(page("PHY1")).visibility)

        download("PHY1", physics, 9, "/v1/health")
        val screen = page("PHY1")
        val button = fail(screen)
        // After one download, the same failure shows the button, and tapping it opens the
        // downloads screen.
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(OfflineDownloadActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun removingADownloadDeletesItsFileAndRecord() {
        download("MAT1", boughtCourse("Maths", "MAT1"), 21, "/v1/health")
        val file = File(content("21").filePath)
        val files = files("Maths")
        files.findViewById<RecyclerView>(R.id.rv_offline_downloads).row(0)
            .findViewById<View>(R.id.btn_action).performClick()
        // Removal asks for confirmation in a dialog tagged "DD". Only after confirming are the
        // file and record gone.
        confirm(files.supportFragmentManager, "DD")
        idle()
        assertFalse(file.exists())
        assertTrue(dataManager.getOfflineContents().isEmpty())
    }

    @Test
    fun aDrmDownloadAsksForOneSyncBeforeItPlays() {
        val physics = boughtCourse("Physics", "PHY1")
        download("PHY1", physics, 61, "/v1/health", encrypted = true)
        download("PHY1", physics, 62, "/v1/health")
        val files = files("Physics")
        val list = files.findViewById<RecyclerView>(R.id.rv_offline_downloads)
        val status = { i: Int -> list.row(i).findViewById<TextView>(R.id.tv_status).text.toString() }
        // Lesson 61, the encrypted one, is the first row and must show that it needs a sync.
        // Lesson 62 shows as downloaded.
        waitFor { status(0) == app.getString(R.string.drm_video_sync_required) }
        assertEquals(listOf(app.getString(R.string.drm_video_sync_required), app.getString(R.string.offline_status_downloaded)), listOf(status(0), status(1)))

        // The snackbar action runs the sync, after which the encrypted row shows as downloaded
        // too.
        files.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        waitFor { status(0) == app.getString(R.string.offline_status_downloaded) }
        assertEquals(app.getString(R.string.offline_status_downloaded), status(0))
    }

    @Test
    fun withTheServerDownTheHomeOffersTheDownloadsWhichPlayWatermarkedAsStreamedVideosDo() {
        // The organisation's watermark image and an active flag of 1 are set before anything is
        // downloaded.
        orgSetting("isWatermarkImg", "http://127.0.0.1:$PORT/v1/health")
        orgSetting("isWatermarkActive", 1)
        download("PHY1", boughtCourse("Physics", "PHY1"), 71, "/v1/health")
        // The home keeps the organisation's settings.
        Robolectric.buildActivity(StudentHomeActivity::class.java).setup()
        // Waits until the stored organisation details include the watermark image.
        waitFor { dataManager.getOrganizationDetailsJson()?.contains("isWatermarkImg") == true }
        // A preview streamed from a course's page has the watermark too.
        val biology = course("Biology", 100f)
        batch(biology, "BIO1", "Biology batch")
        storeContent(biology, "Cells", "http://127.0.0.1:$PORT/v1/health", sample = 30)
        val store = page("BIO1")
        (shadowOf(store.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("mobile") as WebViewJSBridge).openPlayer(pageCall("BIO1", "Cells", "preview")!!.first)
        idle()
        assertEquals("http://127.0.0.1:$PORT/v1/health", shadowOf(store).nextStartedActivity.getStringExtra("PARAM_WATERMARK_IMAGE"))

        // With the server down, a home opened shows its error state with the downloads, and the moving name from the sign-in.
        server.stop()
        // A home screen built after the stop shows its retry layout, which offers the downloads.
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get()
        val retry = home.findViewById<View>(R.id.layout_retry)
        waitFor { retry.visibility == View.VISIBLE }
        retry.findViewById<View>(R.id.ll_offline_downloads).performClick()
        assertEquals(OfflineDownloadActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        val files = files("Physics")
        files.findViewById<RecyclerView>(R.id.rv_offline_downloads).row(0).performClick()
        val intent = shadowOf(files).nextStartedActivity
        // The offline play carries the same watermark extra as the streamed preview.
        assertEquals("http://127.0.0.1:$PORT/v1/health", intent.getStringExtra("PARAM_WATERMARK_IMAGE"))
        val player = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, player.binding.ivExoWatermark.visibility)
        assertEquals(View.VISIBLE, player.binding.tvRevolve.visibility)
        // The moving text is user 202's name and number joined by a colon.
        assertEquals("Ravi Kumar:9000000002", player.binding.tvRevolve.text.toString())
    }

    @Test
    fun aDownloadedPdfOpensInTheViewerAndAnEncryptedOneIsKeptFromScreenshots() {
        val physics = boughtCourse("Physics", "PHY1")
        // The course's notes, as its admin uploaded them (the renderer, a native library, doesn't run here).
        val bytes = "%PDF-1.4 notes".toByteArray()
        // The uploaded file's bytes are stored base64-encoded, and both downloads fetch them from
        // "/v1/uploads/<id>" as documents (type 3).
        val notes = server.store.insert("files", JsonObject().apply {
            addProperty("fileName", "notes.pdf"); addProperty("format", "pdf"); addProperty("content", Base64.getEncoder().encodeToString(bytes))
        }).get("id").asLong
        download("PHY1", physics, 81, "/v1/uploads/$notes", type = 3)
        download("PHY1", physics, 82, "/v1/uploads/$notes", type = 3, encrypted = true)
        // Opens a row's document. It checks that the file in PARAM_DOC_FILE holds the uploaded
        // bytes exactly, then builds the viewer from the same intent.
        val viewer = { row: Int ->
            val files = files("Physics")
            files.findViewById<RecyclerView>(R.id.rv_offline_downloads).row(row).performClick()
            val intent = shadowOf(files).nextStartedActivity
            assertEquals(bytes.toList(), File(intent.getStringExtra("PARAM_DOC_FILE")!!).readBytes().toList())
            Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        }
        // Row 0 is the plain copy and must leave FLAG_SECURE off. Row 1, the encrypted copy, must
        // set it.
        assertEquals(0, viewer(0).window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertTrue(viewer(1).window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun playsMadeOfflineReachTheServerOrWaitForTheNextSync() {
        dataManager.addPendingSyncItem(JsonObject().apply { addProperty("contentId", "41") })
        server.stop()
        // With the server stopped the sync cannot deliver, so the item stays pending.
        OfflineSyncHelper.syncPendingData(dataManager, dataManager.getPendingSyncData().blockingGet())
        assertEquals(1L, dataManager.getPendingSyncCount())

        startServer()
        // After the restart the test signs in again before syncing. The item then clears, and one
        // offline-play row exists for content "41" and user 202.
        signIn(202)
        OfflineSyncHelper.syncPendingData(dataManager, dataManager.getPendingSyncData().blockingGet())
        assertEquals(0L, dataManager.getPendingSyncCount())
        assertEquals(1, server.store.find("offlinePlays") { it.get("contentId").asString == "41" && it.get("userId").asLong == 202L }.size)
    }

    @Test
    fun logoutWithOfflineDeletionDeletesTheDownloads() {
        download("BIO1", boughtCourse("Biology", "BIO1"), 51, "/v1/health")
        val file = File(content("51").filePath)
        // Calls the screen's deleteOfflineDownloads directly, which must remove both the file and
        // its record.
        Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get().deleteOfflineDownloads()
        assertFalse(file.exists())
        assertTrue(dataManager.getOfflineContents().isEmpty())
    }
}
