/*
 * Opens the user profile screen against the stub server as different signed-in users. One test
 * gives a student a photo in the store, opens that profile as the tutor, checks the header, tab
 * count and sections, then removes the photo through the change-photo sheet and confirms the
 * server cleared it; the other checks that a student opening another user's profile gets a toast
 * and a blank header.
 */
package co.valmera.app.profiles

import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.common.bottomSheet.MyBottomSheet
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A user's profile against the stub server: header, tabs, photo, and who may see it. */
@RunWith(RobolectricTestRunner::class)
class UserProfileTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    private fun open(userId: String) =
        Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, userId)).setup().get()

    @Test
    fun tutorViewsStudentsTabsAndDeletesThePhoto() {
        signIn(201)
        // Set in the store before the screen opens, so the profile loads with a photo to remove.
        server.store.update("users", 202, JsonObject().apply { addProperty("imageUrl", "http://127.0.0.1/ravi.png") })
        val screen = open("202")
        waitFor { screen.binding.tvName.text.isNotEmpty() }
        assertEquals("Ravi Kumar", screen.binding.tvName.text.toString())
        assertEquals(2, screen.binding.viewPagerProfileTabs.adapter?.count)
        val sections = screen.findViewById<ViewGroup>(R.id.ll_sections)
        assertEquals(2, sections.childCount)
        assertTrue(sections.getChildAt(0).findViewById<TextView>(R.id.tv_section_fields).text.contains("Ravi Kumar"))

        screen.binding.ediProfilePicture.performClick()
        idle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("CHANGE_PHOTO_TAG") as MyBottomSheet
        // The second option of the sheet removes the photo; the toast is awaited because the
        // request runs asynchronously.
        sheet.requireView().findViewById<ViewGroup>(R.id.ll_options).getChildAt(1).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.profile_image_removed) }
        assertEquals("", server.store.get("users", 202).get("imageUrl").asString)
    }

    @Test
    fun studentCannotOpenAnotherUsersProfile() {
        signIn(202)
        val screen = open("203")
        waitFor { ShadowToast.shownToastCount() > 0 }
        // A blank header shows no data for user 203 reached the screen.
        assertEquals("", screen.binding.tvName.text.toString())
    }
}
