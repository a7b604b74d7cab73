/*
 * Tests the free study material against the stub server, seeding its store with folders,
 * attachments and videos of org 101. open builds MultilevelFolderDetailsActivity for folder 0
 * marked free and returns the StudyMaterialFragment it holds under that tag. Other tests reach the
 * material through DeeplinkNavigator and FreeResourcesActivity. Tests call the fragment's handlers
 * directly or click views, wait for the server round trip, and compare the list rows with the
 * store. Tests sign in as 201 for tutor actions and 202 for learner ones.
 */
package co.valmera.app.studymaterial

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.utils.DeeplinkNavigator
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** The free study material (its deeplink's screen, and StudyMaterialFragment in its folder screen), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StudyMaterialTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    /**
     * Parent 0 puts the folder at the top level, and tagIds starts empty.
     */
    private fun folder(name: String, parent: Long = 0) = server.store.insert("smFolders", JsonObject().apply {
        addProperty("orgId", 101); addProperty("type", 0); addProperty("batchId", 0)
        addProperty("parentFolderId", parent); addProperty("name", name); add("tagIds", JsonArray())
    })

    /**
     * A top-level pdf whose url points at the local host; fileName is what its row shows.
     */
    private fun file(name: String) = server.store.insert("smAttachments", JsonObject().apply {
        addProperty("orgId", 101); addProperty("type", 0); addProperty("batchId", 0); addProperty("folderId", 0)
        addProperty("url", "http://127.0.0.1/files/$name"); addProperty("fileName", name); addProperty("format", "pdf")
    })

    /** The free material's top level, as its folder screen shows it. */
    private fun open(): StudyMaterialFragment {
        // The fragment is later looked up by the same name that the source page extra carries.
        val screen = Robolectric.buildActivity(MultilevelFolderDetailsActivity::class.java, Intent()
            .putExtra("PARAM_FOLDER_NAME", "Free").putExtra("PARAM_FOLDER_ID", 0).putExtra("PARAM_IS_FREE_RESOURCE", true)
            .putExtra("PARAM_SOURCE_PAGE", "StudyMaterialFragment")).setup().get()
        idle()
        return screen.supportFragmentManager.findFragmentByTag("StudyMaterialFragment") as StudyMaterialFragment
    }

    /**
     * Names of the rows currently laid out, as rows() returns them.
     */
    private fun rows(fragment: StudyMaterialFragment) = fragment.viewBinding.recyclerView.rows().map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    /**
     * Zero while no adapter is set.
     */
    private fun count(fragment: StudyMaterialFragment) = fragment.viewBinding.recyclerView.adapter?.itemCount ?: 0

    @Test
    fun tutorRenamesAndDeletesAFile() {
        signIn(201)
        folder("Algebra")
        val notes = file("notes.pdf")
        val fragment = open()
        // One folder plus one file gives two rows, the folder first.
        waitFor { count(fragment) == 2 }
        assertEquals(listOf("Algebra", "notes.pdf"), rows(fragment))
        assertEquals("Total: 2", fragment.sectionBinding.totalCount.text.toString())

        // The first element of the loaded data holds the folders and attachments; the file is its
        // only attachment.
        fragment.onAttachmentEdit(fragment.viewModel.folderResult.value!!.data!!.first.attachments[0], 1)
        idle()
        val rename = fragment.childFragmentManager.findFragmentByTag("CommonInputDialog") as DialogFragment
        val input = rename.requireView().findViewById<EditText>(R.id.et_input)
        // The rename dialog shows the name without its extension, and the saved name gets .pdf
        // back, so week1 becomes week1.pdf.
        assertEquals("notes", input.text.toString())
        input.setText("week1")
        rename.requireView().findViewById<TextView>(R.id.btn_positive).performClick()
        // The store changes first and the list refreshes afterwards, so each is waited for
        // separately.
        waitFor { server.store.get("smAttachments", notes.get("id").asLong).get("fileName").asString == "week1.pdf" }
        waitFor { rows(fragment).contains("week1.pdf") }

        fragment.onAttachmentDelete(fragment.viewModel.folderResult.value!!.data!!.first.attachments[0])
        // The delete confirmation is answered through the fragment's child fragment manager.
        confirm(fragment.childFragmentManager)
        waitFor { count(fragment) == 1 }
        assertEquals(listOf("Algebra"), rows(fragment))
    }

    @Test
    fun learnerOpensTheFreeMaterialFromItsDeeplink() {
        signIn(202)
        folder("Algebra")
        val link = DeeplinkModel().apply { screen = "SCREEN_MATERIAL" }
        val screen = Robolectric.buildActivity(FreeResourcesActivity::class.java,
            DeeplinkNavigator.resolveIntent(app, link)).setup().get()
        idle()
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        // Two tabs in this order; freeVideos relies on the videos tab being at index 1.
        assertEquals(listOf("STUDY MATERIAL", "VIDEO"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val fragment = screen.supportFragmentManager.fragments.filterIsInstance<StudyMaterialFragment>().single()
        waitFor { count(fragment) == 1 }
        assertEquals(listOf("Algebra"), rows(fragment))
    }

    @Test
    fun learnerOpensASubFolder() {
        signIn(202)
        val algebra = folder("Algebra")
        folder("Week 1", algebra.get("id").asLong)
        val fragment = open()
        waitFor { count(fragment) == 1 }
        // Learners get no add header.
        assertEquals(View.GONE, fragment.headerBinding.root.visibility)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        fragment.onFolderClick(fragment.viewModel.folderResult.value!!.data!!.first.folders[0])
        idle()
        // Opening a folder starts a new activity carrying the stored Algebra folder's id and name.
        val next = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertNotNull(next)
        assertEquals(algebra.get("id").asInt, next.getIntExtra("PARAM_FOLDER_ID", -1))
        assertEquals("Algebra", next.getStringExtra("PARAM_FOLDER_NAME"))
    }

    @Test
    fun searchWithNoMatchSaysSo() {
        signIn(201)
        folder("Algebra")
        val fragment = open()
        waitFor { count(fragment) == 1 }
        fragment.searchBinding.searchView.setQuery("zzz", false)
        // The empty layout appears once the search leaves no rows.
        waitFor { fragment.viewBinding.emptyLayout.visibility == View.VISIBLE }
        assertEquals(fragment.getString(R.string.no_results_found), fragment.viewBinding.emptyMessage.text.toString())
    }

    /** A free video (of no batch, the organisation's) or a batch's, as the organisation's admin adds them. */
    private fun video(name: String, batchId: Long = 0) = server.store.insert("resources", JsonObject().apply {
        // A batch video carries batchId and no orgId. The assertions below show only the two org
        // videos in the free list.
        if (batchId == 0L) addProperty("orgId", 101) else addProperty("batchId", batchId)
        addProperty("name", name); addProperty("youtubeKey", "dQw4w9WgXcQ"); addProperty("visible", 1)
    })

    /** The free videos tab of the free material, as its deeplink opens it, once loaded. */
    private fun freeVideos(): Pair<ResourcesFragment, ListView> {
        // paramOne videos selects the second tab.
        val link = DeeplinkModel().apply { screen = "SCREEN_MATERIAL"; paramOne = "videos" }
        val screen = Robolectric.buildActivity(FreeResourcesActivity::class.java,
            DeeplinkNavigator.resolveIntent(app, link)).setup().get()
        val page = screen.findViewById<ViewPager>(R.id.view_pager).let { pager ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals(1, pager.currentItem)
            screen.supportFragmentManager.fragments.filterIsInstance<ResourcesFragment>().single()
        }
        val list = page.requireView().findViewById<ListView>(R.id.lv_items)
        // The ListView fills after the server replies.
        waitFor { (list.adapter?.count ?: 0) > 0 }
        return page to list
    }

    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun learnersSeeTheFreeVideosTheTutorLeavesVisible() {
        video("Trigonometry basics")
        video("Algebra in ten minutes")
        video("A batch's own video", batchId = 7)
        signIn(201)
        val (page, list) = freeVideos()
        // The tutor taps a video and confirms: it is hidden from students.
        list.performItemClick(list, 1, 0)
        confirm(page.childFragmentManager)
        waitFor { names(list)[1] != "Trigonometry basics" }
        // A hidden video stays listed for the tutor, with the hidden label appended.
        assertEquals(listOf("Algebra in ten minutes", "Trigonometry basics (${app.getString(R.string.hidden)})"), names(list))

        signIn(202)
        // The learner's list leaves out both the hidden video and the batch's own.
        assertEquals(listOf("Algebra in ten minutes"), names(freeVideos().second))
    }

    @Test
    fun tutorUploadsADocumentThatThenOpens() {
        signIn(201)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fragment = open()
        waitFor { fragment.viewModel.folderResult.value != null }
        fragment.headerBinding.addButton.performClick()
        idle()
        // The add button opens a bottom sheet under ADD_STUDY_MATERIAL_SHEET, whose options are
        // found by their title.
        val sheet = fragment.childFragmentManager.findFragmentByTag("ADD_STUDY_MATERIAL_SHEET")!!.requireView() as ViewGroup
        val options = sheet.findViewById<ViewGroup>(R.id.ll_options)
        (0 until options.childCount).map { options.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_option_title).text == app.getString(R.string.label_study_material_upload_document) }.performClick()
        // 3000 bytes repeating 0 to 250, so the download can be compared byte for byte.
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        val notes = File(app.cacheDir, "chapter1.pdf").apply { writeBytes(bytes) }
        val host = fragment.requireActivity()
        // Answers the document picker the sheet started, returning the file's Uri in
        // SELECTED_DOCS.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(notes))))
        waitFor { count(fragment) == 1 }
        assertEquals(listOf("chapter1.pdf"), rows(fragment))

        // Clicking the uploaded row starts ACTION_VIEW, and its data URL must serve the very bytes
        // that were uploaded.
        fragment.viewBinding.recyclerView.getChildAt(0).performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(bytes.toList(), URL(opened.data.toString()).readBytes().toList())
    }
}
