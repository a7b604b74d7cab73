/*
 * Exercises the language picker and the multi-item selector, two screens that make no backend
 * call. The language test clicks a row and then checks the locale preferences, the toast and that
 * the screen finishes. The selector tests build their intent through selector(), which adds the
 * list extra only when one is given, so a null list covers the empty path. Results are read from
 * the activity shadow's result code and result intent.
 */
package co.valmera.app.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.settings.lanuage.ChangeLanguageActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Screens with no backend call: language, multi-item selector. */
@RunWith(RobolectricTestRunner::class)
class SelectorsTest : TestSupport() {

    @Test
    fun pickingALanguageStoresItAndCloses() {
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_languages)
        // Eight languages are listed, and row 1 must be Hindi, so reordering the list changes what
        // the later asserts should see.
        assertEquals(8, list.adapter!!.itemCount)
        list.row(1).performClick()
        // The preference write, toast and finish are checked only after idle() has run.
        idle()
        val prefs = screen.getSharedPreferences("locale_preferences", Context.MODE_PRIVATE)
        assertEquals("hi", prefs.getString("language_code", null))
        assertEquals("IN", prefs.getString("country_code", null))
        assertEquals("Language changed to Hindi", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    private fun selector(items: ArrayList<Selectable>?): SelectMultiItemActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectMultiItemActivity::class.java)
        // With null no extra is added at all, which is the case noListClosesTheSelector relies on.
        items?.let { intent.putParcelableArrayListExtra("param_selectable_list", it) }
        // idle() runs before the screen is returned, so callers act on it after its setup work.
        return Robolectric.buildActivity(SelectMultiItemActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Batch A starts selected and the other two do not. Ids 1 to 3 are what the result asserts
     * compare, as strings.
     */
    private fun items() = arrayListOf(Selectable(1, "Batch A", true), Selectable(2, "Batch B", false), Selectable(3, "Batch C", false))

    @Test
    fun pickedItemsComeBackWithTheFullList() {
        val screen = selector(items())
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        (list.row(2) as CheckBox).performClick()
        screen.findViewById<TextView>(R.id.done_button).performClick()
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = result.getParcelableArrayListExtra<Selectable>(SelectMultiItemFragment.PARAM_SELECTED_ITEMS)!!
        assertEquals(listOf("1", "3"), picked.map { it.itemId })
        // The full list of all three comes back alongside the picked subset.
        assertEquals(3, result.getParcelableArrayListExtra<Selectable>(SelectMultiItemFragment.PARAM_ITEMS)!!.size)
    }

    @Test
    fun selectAllThenDeselectingEverythingKeepsTheScreenOpenOnDone() {
        val screen = selector(items())
        // option_1 acts as a toggle: the first click selects all three and the second clears them,
        // leaving none selected for Done.
        shadowOf(screen).clickMenuItem(R.id.option_1)
        assertEquals(3, screen.fragment.selectedItems.size)
        shadowOf(screen).clickMenuItem(R.id.option_1)
        screen.findViewById<TextView>(R.id.done_button).performClick()
        assertEquals("At least one should be selected", ShadowToast.getTextOfLatestToast())
        // With nothing selected, Done shows a toast and leaves the screen open.
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun noListClosesTheSelector() {
        val screen = selector(null)
        assertEquals("Nothing to select from", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
