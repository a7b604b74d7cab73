/*
 * Robolectric tests of account screens against the server that startServer starts before each
 * test. They cover adding and editing a student's parent from the profile's more-options sheet,
 * editing an enquiry whose mobile was saved with its dial code, the landing's country code, the
 * premium-plan sheet on a tutor's batch, and each role's Profile tab. Each test signs in, then
 * builds screens one at a time from the intent the previous screen started, checking the views and
 * the server's store. Activities built this way are not linked, so where a caller needs a result
 * it is handed back with receiveResult.
 */
package co.valmera.app.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.pickTomorrow
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.common.bottomSheet.MyBottomSheet
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.common.userprofile.UserProfileFragment
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.ui.tutor.enquiry.enterdetails.EnquiryDetailsFragment
import co.valmera.app.ui.tutor.enquiry.list.EnquiryListActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import co.valmera.app.utils.DeeplinkNavigator
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserDetailsTest : TestSupport() {

    /**
     * Every test calls startServer first, then does its own sign-in.
     */
    @Before
    fun setUp() = startServer()

    /** Picks the option titled [title] of the profile's more-options sheet. */
    private fun UserProfileActivity.more(title: Int) {
        // Clicking item_more shows the sheet, and idle lets its fragment be added under the
        // PROFILE_MORE_OPTIONS tag before it is looked up.
        shadowOf(this).clickMenuItem(R.id.item_more)
        idle()
        // The cast and requireView fail the test if the sheet is absent. first throws if no row's
        // tv_option_title equals the string of [title], so a missing option fails here rather than
        // clicking nothing.
        val options = (supportFragmentManager.findFragmentByTag("PROFILE_MORE_OPTIONS") as MyBottomSheet).requireView()
            .findViewById<ViewGroup>(R.id.ll_options)
        (0 until options.childCount).map { options.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_option_title).text == getString(title) }.performClick()
    }

    private fun profile(userId: Int): UserProfileActivity {
        // The user id goes into createIntent as a string, and setup runs the activity through its
        // start-up lifecycle.
        val screen = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, "$userId")).setup().get()
        // A non-empty tvName marks the user's details as loaded, so callers can use the menu right
        // away.
        waitFor { screen.binding.tvName.text.isNotEmpty() }
        return screen
    }

    @Test
    fun aSignedInTutorAddsAParentToAStudentAndEditsOne() {
        signInWithOtp("9000000001")
        // User 202 is the student, Ravi Kumar in the last test, and the new parent is added to his
        // record.
        val student = profile(202)
        student.more(R.string.add_parent)
        // startedScreen gives the intent the profile started for the form, and building the form
        // from it carries the sheet's choice into the next screen.
        val form = Robolectric.buildActivity(AddEditParentActivity::class.java, startedScreen(AddEditParentActivity::class.java)).setup().get()
        // The organisation saves new users with their mobile alone.
        assertEquals(View.VISIBLE, form.binding.mobileLayout.visibility)
        assertEquals(View.GONE, form.binding.emailLayout.visibility)
        // With a mobile but no name, saving is refused with a toast and the form stays open.
        form.binding.mobileInput.setText("9100000044")
        form.binding.saveButton.performClick()
        assertEquals(app.getString(R.string.name_cant_be_empty), ShadowToast.getTextOfLatestToast())
        form.binding.nameInput.setText("Sunil Kumar")
        form.binding.saveButton.performClick()
        // A valid form finishes with RESULT_OK, and the new user is then found in the store by the
        // mobile typed above.
        waitFor { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val added = server.store.findOne("users") { it.get("mobile").asString == "9100000044" }!!
        assertEquals("PARENT", added.get("role").asString)
        // The new parent's id must be in student 202's parentIds, which links the two users.
        assertTrue(server.store.get("users", 202).getAsJsonArray("parentIds").contains(added.get("id")))

        // Its number begins with the dial code (91) and is shown whole.
        val parent = profile(added.get("id").asInt)
        parent.more(R.string.edit_parent)
        val edit = Robolectric.buildActivity(AddEditParentActivity::class.java, startedScreen(AddEditParentActivity::class.java)).setup().get()
        assertEquals("9100000044", edit.binding.mobileInput.text.toString())
        // Renaming through the same form updates the stored name of the user whose id the add
        // created.
        edit.binding.nameInput.setText("Meena K")
        edit.binding.saveButton.performClick()
        waitFor { edit.isFinishing }
        assertEquals("Meena K", server.store.get("users", added.get("id").asLong).get("name").asString)
    }

    @Test
    fun anEnquiryWithTheDialCodeInItsNumberIsEditedWithoutIt() {
        signInWithOtp("9000000001")
        // The list is opened as the SCREEN_ENQUIRY deeplink resolves it, not through the home.
        val list = Robolectric.buildActivity(EnquiryListActivity::class.java,
            DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { screen = "SCREEN_ENQUIRY" })).setup().get()
        shadowOf(list).clickMenuItem(R.id.item_add)
        // The add screen's intent is kept because receiveResult needs it to hand the form's result
        // back to the list.
        val addIntent = shadowOf(list).nextStartedActivity
        val add = Robolectric.buildActivity(EditEnquiryActivity::class.java, addIntent).setup().get()
        val new = add.supportFragmentManager.findFragmentByTag(EnquiryDetailsFragment.TAG) as EnquiryDetailsFragment
        assignFirstLead(add, new.binding.ivAddLead)
        new.binding.etName.setText("Kiran")
        // The number is entered as 12 digits with a leading 91, and the edit form below must show
        // only the last 10, 9876500003.
        new.binding.etMobile.setText("919876500003")
        // Its first follow-up: a call tomorrow at 10:00.
        new.binding.spinnerFollowUp.setSelection(1)
        new.binding.tvSelectDate.performClick()
        // The date picker opens in the fragment's child manager, where pickTomorrow answers it
        // with hour 10.
        pickTomorrow(new.childFragmentManager, 10)
        new.binding.bDone.performClick()
        waitFor { add.isFinishing }
        // The form's result is delivered to the list by hand, and only then does the list show the
        // new enquiry.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        waitFor { list.enquiries.size == 1 }
        list.binding.rvEnquiries.row(0).performClick()

        val details = Robolectric.buildActivity(EnquiryDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        details.findViewById<View>(R.id.layout_enquiry_info).findViewById<View>(R.id.btn_edit).performClick()
        val edit = Robolectric.buildActivity(EditEnquiryActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val form = edit.supportFragmentManager.findFragmentByTag(EnquiryDetailsFragment.TAG) as EnquiryDetailsFragment
        // idle lets the form fill in the stored enquiry before its fields are read.
        idle()
        assertEquals("9876500003", form.binding.etMobile.text.toString())
        // Clearing the name makes Done show enter_name_msg instead of saving.
        form.binding.etName.setText("")
        form.binding.bDone.performClick()
        assertEquals(app.getString(R.string.enter_name_msg), ShadowToast.getTextOfLatestToast())
        form.binding.etName.setText("Kiran Rao")
        form.binding.bDone.performClick()
        waitFor { edit.isFinishing }
        // findOne with an always-true test takes the only enquiry in the store.
        assertEquals("Kiran Rao", server.store.findOne("enquiries") { true }!!.get("name").asString)
    }

    @Test
    fun theLandingShowsTheOrganisationsDialCode() {
        Robolectric.buildActivity(KSplashActivity::class.java).setup()
        // Four seconds of main-looper time let the splash's posted work run, so that it starts the
        // landing screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val landing = Robolectric.buildActivity(LoginLandingActivity::class.java, startedScreen(LoginLandingActivity::class.java)).setup().get()
        assertEquals("+91", landing.findViewById<TextView>(R.id.ccp_country_code).text.toString())
    }

    @Test
    fun theTutorsBatchAsksForAPaidPlanUntilHeHasOne() {
        signIn(201)
        batch("MATHS7", "Maths 7")
        // This is a local builder, so each call makes a fresh screen that reads the tutor's plan
        // as it stands at that moment.
        fun open() = Robolectric.buildActivity(BatchDetailsActivity::class.java,
            Intent(app, BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", "MATHS7")).setup().get()
        val unpaid = open()
        // Without a paid plan, the screen adds the UpgradeProTutorFragment sheet.
        waitFor { unpaid.supportFragmentManager.findFragmentByTag(UpgradeProTutorFragment.TAG) != null }
        // The sheet says a premium plan is needed.
        val sheet = unpaid.supportFragmentManager.findFragmentByTag(UpgradeProTutorFragment.TAG) as DialogFragment
        assertEquals(app.getString(R.string.premium_plan_required), sheet.requireView().findViewById<TextView>(R.id.tv_message).text.toString())
        // After setPremium(201, 1), a newly opened screen shows the batch name and adds no sheet.
        setPremium(201, 1)
        val paid = open()
        waitFor { paid.findViewById<TextView>(R.id.tv_batch_name).text == "Maths 7" }
        assertNull(paid.supportFragmentManager.findFragmentByTag(UpgradeProTutorFragment.TAG))
    }

    /** The home's Profile tab shows the user's own name, which opens their profile. */
    private fun ownProfile(home: BaseHomeActivity, userId: Int, name: String) {
        val bottom = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        // The bottom menu is filled after start-up, so the test waits until it has the five items
        // it expects before choosing a tab.
        waitFor { bottom.menu.size() == 5 }
        bottom.selectedItemId = (0 until bottom.menu.size()).first { bottom.menu.getItem(it).title == "Profile" }
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        idle()
        // The cast fails the test unless the pager's current page is a UserProfileFragment.
        val tab = home.pagerAdapter.getItem(pager.currentItem) as UserProfileFragment
        // This is a lambda so that each call reads the current first row, and the safe cast gives
        // null while the list has no row yet.
        val row = { ((tab.view as ScrollView).getChildAt(0) as LinearLayout).getChildAt(0) as TextView? }
        waitFor { row()?.text == name }
        assertEquals(name, row()?.text.toString())
        row()!!.performClick()
        // The row opens UserProfileActivity with the user's id passed as a string extra.
        assertEquals("$userId", startedScreen(UserProfileActivity::class.java)?.getStringExtra("EXTRA_USER_ID"))
    }

    @Test
    fun eachRoleSeesItsOwnNameOnItsProfileTabAndOpensItsProfile() {
        // Each sign-in is followed by that role's home: 203 is the parent, 202 the student and 201
        // the tutor.
        signIn(203)
        ownProfile(Robolectric.buildActivity(ParentHomeActivity::class.java).setup().get(), 203, "Meena Kumar")
        signIn(202)
        ownProfile(Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get(), 202, "Ravi Kumar")
        signIn(201)
        ownProfile(Robolectric.buildActivity(HomeActivity::class.java).setup().get(), 201, "Asha Rao")
    }
}
