/*
 * Tests the tag picker, which can also create tags on the server. open() sets
 * PARAM_SHOW_ADD_OPTION so the add menu item is offered, and adds the selectable list only when
 * one is given. createTag() goes through that menu item and the CommonInputDialog. The tests then
 * wait for the new row and check the result intent's selected and full lists and the server's tags
 * records.
 */
package co.valmera.app.common2

import android.view.View
import co.valmera.app.TestSupport
import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Picking resource tags and creating new ones, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SelectTagsTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    /**
     * Algebra starts selected and Geometry does not, which decides the expected selected list
     * after the clicks.
     */
    private fun tags() = arrayListOf<Selectable>(NameId(1, "Algebra").apply { isSelected = true }, NameId(2, "Geometry"))

    private fun open(items: ArrayList<Selectable>?): SelectTagsActivity {
        val intent = Intent(app, SelectTagsActivity::class.java).putExtra(SelectTagsActivity.PARAM_SHOW_ADD_OPTION, true)
        // A null list leaves the extra out, which withoutAListTheScreenCloses uses to check that
        // the screen finishes.
        items?.let { intent.putParcelableArrayListExtra(SelectTagsActivity.PARAM_SELECTABLE_LIST, it) }
        return Robolectric.buildActivity(SelectTagsActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun SelectTagsActivity.rows(): List<CheckBox> = findViewById<RecyclerView>(R.id.recycler_view).rows().map { it as CheckBox }

    private fun SelectTagsActivity.createTag(name: String) {
        shadowOf(this).clickMenuItem(R.id.option_add_new)
        // idle() runs between the menu click and looking the dialog up by its TAG.
        idle()
        val dialog = supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG) as CommonInputDialog
        dialog.requireView().findViewById<EditText>(R.id.et_input).setText(name)
        dialog.requireView().findViewById<View>(R.id.btn_positive).performClick()
    }

    private fun Intent.names(key: String) = getParcelableArrayListExtra<Selectable>(key)!!.map { it.itemName }

    @Test
    fun tutorCreatesATagAndPicksTags() {
        signIn(201)
        val screen = open(tags())
        // The padded name comes out as "Calculus" in both the row and the stored tag, so the name
        // is trimmed on the way.
        screen.createTag("  Calculus ")
        waitFor { screen.rows().size == 3 }
        // The new tag comes first, ahead of the passed-in tags in their original order.
        assertEquals(listOf("Calculus", "Algebra", "Geometry"), screen.rows().map { it.text.toString() })
        // Row 2 is Geometry. Ticking it joins Algebra, which was already ticked, so both come back
        // selected and Calculus stays unticked.
        screen.rows()[2].performClick()
        screen.findViewById<View>(R.id.done_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent
        assertEquals(listOf("Algebra", "Geometry"), result.names(SelectTagsActivity.PARAM_SELECTED_ITEMS))
        assertEquals(listOf("Calculus", "Algebra", "Geometry"), result.names(SelectTagsActivity.PARAM_ITEMS))
        // Only the created tag reaches the server store; the two passed-in tags exist only in the
        // intents.
        assertEquals("Calculus", server.store.find("tags", null).single().get("name").asString)
    }

    @Test
    fun aTagNameTakenInAnyCaseIsRefused() {
        signIn(201)
        val screen = open(tags())
        screen.createTag("Calculus")
        waitFor { screen.rows().size == 3 }
        // The same name in capitals is refused, so the check ignores case. The toast quotes the
        // name as typed, and no row or stored tag is added.
        screen.createTag("CALCULUS")
        waitFor { ShadowToast.getTextOfLatestToast() == "Tag CALCULUS already exists" }
        assertEquals("Tag CALCULUS already exists", ShadowToast.getTextOfLatestToast())
        assertEquals(3, screen.rows().size)
        assertEquals(1, server.store.find("tags", null).size)
    }

    @Test
    fun withoutAListTheScreenCloses() {
        signIn(201)
        assertTrue(open(null).isFinishing)
    }
}
