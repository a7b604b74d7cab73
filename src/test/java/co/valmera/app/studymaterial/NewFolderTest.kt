/*
 * Covers NewFolderActivity against the stub server, signed in as user 201. It creates a folder
 * with a tag chosen through SelectTagsActivity, renames an existing folder, and refuses bad names.
 * Each screen is built from an intent whose PARAM_TYPE picks the mode: 1 creates, and 5 edits the
 * folder given by PARAM_ID, PARAM_NAME and PARAM_TAGS. save types the name, clicks option_1 and
 * waits for the screen to finish. The outcome is then checked in the server's smFolders
 * collection.
 */
package co.valmera.app.studymaterial

import android.app.Activity
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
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

/** A tutor creates and renames study-material folders with tags (NewFolderActivity), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NewFolderTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
    }

    /**
     * Inserts a tag for org 101 and returns the stored object, whose id the assertions use.
     */
    private fun tag(name: String) = server.store.insert("tags", JsonObject().apply {
        addProperty("orgId", 101)
        addProperty("name", name)
    })

    private fun open(intent: Intent) = Robolectric.buildActivity(NewFolderActivity::class.java, intent).setup().get()

    private fun save(screen: NewFolderActivity, name: String) {
        screen.binding.etFolderName.setText(name)
        shadowOf(screen).clickMenuItem(R.id.option_1)
        waitFor { screen.isFinishing }
    }

    private fun folders() = server.store.find("smFolders", null)

    @Test
    fun tutorCreatesAFreeFolderWithATag() {
        val algebra = tag("Algebra")
        tag("Physics")
        // Creates with parent 0 and batch resource id -1; the stored folder then has type 0, as
        // asserted below.
        val screen = open(Intent().putExtra("PARAM_TYPE", 1).putExtra("PARAM_PARENT_FOLDER", 0)
            .putExtra("PARAM_BATCH_RESOURCE_ID", -1))
        // Tapping the tags row starts the picker for a result, and its intent carries the org's
        // tags as NameId in param_selectable_list.
        screen.binding.layoutTags.performClick()
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(SelectTagsActivity::class.java.name, picker.component?.className)
        val offered = picker.getParcelableArrayListExtra<NameId>("param_selectable_list")!!
        assertEquals(listOf("Algebra", "Physics"), offered.map { it.name })
        // The picker's answer is the same list with Algebra marked selected, returned as
        // PARAM_ITEMS. The tags row then shows only the selected name.
        offered[0].setIsSelected(true)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", offered))
        assertEquals("Algebra", screen.binding.tvTags.text.toString())

        save(screen, "Week 1 notes")

        val folder = folders().single()
        assertEquals("Week 1 notes", folder.get("name").asString)
        assertEquals(0, folder.get("type").asInt)
        // tagIds holds only the selected tag, e.g. [1] if Algebra was stored with id 1.
        assertEquals("[${algebra.get("id").asLong}]", folder.getAsJsonArray("tagIds").toString())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("IS_BATCH_NEW_FOLDER", false))
    }

    @Test
    fun tutorRenamesAFolderKeepingItsTags() {
        val tag = tag("Algebra")
        // The folder to rename is created through the same screen.
        save(open(Intent().putExtra("PARAM_TYPE", 1)), "Draft")
        val id = folders().single().get("id").asInt
        // Edit mode receives the current name and tags in the intent. The screen fills the name
        // field and is titled edit_folder.
        val screen = open(Intent().putExtra("PARAM_TYPE", 5).putExtra("PARAM_ID", id).putExtra("PARAM_NAME", "Draft")
            .putParcelableArrayListExtra("PARAM_TAGS", arrayListOf(NameId(tag.get("id").asInt, "Algebra"))))
        assertEquals("Draft", screen.binding.etFolderName.text.toString())
        assertEquals(screen.getString(R.string.edit_folder), screen.supportActionBar?.title)

        save(screen, "Chapter 2")

        val folder = folders().single()
        assertEquals("Chapter 2", folder.get("name").asString)
        // The tags passed in are saved again along with the new name.
        assertEquals("[${tag.get("id").asLong}]", folder.getAsJsonArray("tagIds").toString())
    }

    @Test
    fun emptyOrSpecialNameIsRefused() {
        val screen = open(Intent().putExtra("PARAM_TYPE", 1))
        screen.binding.etFolderName.setText("")
        shadowOf(screen).clickMenuItem(R.id.option_1)
        // An empty name is refused at once with a toast.
        assertEquals(screen.getString(R.string.enter_folder_name), ShadowToast.getTextOfLatestToast())
        screen.binding.etFolderName.setText("notes/*")
        shadowOf(screen).clickMenuItem(R.id.option_1)
        // The special-character warning is read only after the main looper has run its pending
        // work.
        idle()
        assertEquals(screen.getString(R.string.folder_name_special_characters_warning), ShadowToast.getTextOfLatestToast())
        // Neither refused name was stored.
        assertTrue(folders().isEmpty())
    }
}
