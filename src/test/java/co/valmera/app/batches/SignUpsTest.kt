package co.valmera.app.batches

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.tapDrawerRow
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.signups.SignUpsActivity
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The tutor's drawer opens the students who signed up in the app; one is added to a batch from the list. */
@RunWith(RobolectricTestRunner::class)
class SignUpsTest : BatchesTestSupport() {

    @After
    fun tearDown() = stopServer()

    @Test
    fun tutorOpensTheSignUpsFromTheDrawerAndAddsOneToABatch() {
        startWithBatch()
        app.dataManager.saveSignInSettings(JsonObject().apply { addProperty("addToBatchPermission", 1) })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        tapDrawerRow(home, "Sign-ups")
        val screen = Robolectric.buildActivity(SignUpsActivity::class.java, startedScreen(SignUpsActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_sign_ups)
        waitFor { list.adapter?.itemCount == 1 }
        val row = list.row(0)
        assertEquals("Ravi Kumar", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tv_new).visibility)
        row.findViewById<View>(R.id.iv_profile).performClick()
        assertEquals("202", shadowOf(screen).nextStartedActivity.also {
            assertEquals(UserProfileActivity::class.java.name, it.component!!.className) }.getStringExtra("EXTRA_USER_ID"))

        row.findViewById<View>(R.id.iv_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.item_add_to_batch))
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(SelectActivity::class.java, request).setup().get()
        val batches = picker.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (batches.adapter?.itemCount ?: 0) > 0 }
        batches.row(0).findViewById<View>(R.id.rb_item).performClick()
        shadowOf(screen).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(user(202).getAsJsonArray("batchIds").any { it.asLong == batchId })
        assertEquals(screen.getString(R.string.student_added), ShadowToast.getTextOfLatestToast())
    }
}
