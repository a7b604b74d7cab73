/*
 * Robolectric tests of the tutor, student and parent home screens. Each test works against the
 * server that `setUp` starts and the in-memory `server.store` it exposes. The tests seed that
 * store, sign a seeded user in, build the screens, and drive their views with clicks and typed
 * text. Each then checks both what the views show and what the store holds afterwards.
 * Asynchronous answers are awaited with `waitFor` before each assertion. When a click is meant to
 * open another screen, `startedScreen` supplies the intent it started, and the next activity is
 * built from that intent, so a flow crosses activities one built screen at a time.
 */
package co.valmera.app.start

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.batchNames
import co.valmera.app.tapDrawerRow
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.drawer.DrawerChildrenFragment
import co.valmera.app.ui.common.loginV2.LoginViewModel
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.HomeworkCreateUpdateActivity
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import co.valmera.app.ui.tutor.batchdetails.settings.BatchSettingsActivity
import co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.parent.linkstudent.SearchStudentActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.student.onboardingKyc.StudentKycActivity
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.wallet.WalletActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomesTest : TestSupport() {

    /**
     * Every test starts the server first, because `signIn`, `batch` and every `server.store`
     * lookup below rely on it.
     */
    @Before
    fun setUp() = startServer()

    @Test
    fun theTutorsDrawerOpensTheSettingsWhereHeTurnsSmsAlertsOffAndOnAndSignsOut() {
        // User 201 is the tutor throughout this file: its `sms` field and sign-out are read back
        // from the store's users table under the same id.
        signIn(201)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The launcher has fetched the organisation's options before the home in the app.
        tapDrawerRow(home, "Settings")
        // The settings screen is built from the intent the drawer tap started, so it receives the
        // extras the drawer passed.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, startedScreen(SettingsActivity::class.java)).setup().get()
        // The button works once the settings have come.
        waitFor { settings.findViewById<View>(R.id.sign_out_button).hasOnClickListeners() }
        // His SMS alerts (on until changed) turn off, then on again, on the server.
        val sms = settings.findViewById<CompoundButton>(R.id.secondary_switch)
        // The switch starts checked. Each click toggles it, so the loop's order 0 then 1 matters:
        // the first click must turn alerts off and the second back on.
        assertTrue(sms.isChecked)
        for (on in listOf(0, 1)) {
            sms.performClick()
            // The click's request is asynchronous. The wait needs both the server's `sms` field
            // and the local `getSendSmsSetting` to equal `on`, so neither side can lag behind the
            // assertions.
            waitFor { server.store.get("users", 201).get("sms")?.asInt == on && app.dataManager.getSendSmsSetting() == on }
            assertEquals(on, server.store.get("users", 201).get("sms").asInt)
            // `on == 1` means checked and `on == 0` unchecked, so the switch must mirror the value
            // just stored.
            assertEquals(on == 1, sms.isChecked)
        }
        settings.findViewById<View>(R.id.sign_out_button).performClick()
        // Sign-out asks for confirmation in a dialog held by the fragment manager. Until `confirm`
        // accepts it, the user stays logged in.
        confirm(settings.supportFragmentManager)
        waitFor { !app.dataManager.isLoggedIn() }
        assertFalse(app.dataManager.isLoggedIn())
    }

    @Test
    fun theTutorsToolbarIconAndBatchesButtonOpenTheirScreens() {
        // The toolbar item carries an icon URL, a deeplink to the wallet screen and the role
        // TUTOR, so it should show on the tutor's home and open the wallet when tapped.
        val icon = JsonObject().apply {
            addProperty("iconUrl", "https://valmera.test/icons/wallet.png")
            add("deeplink", JsonObject().apply { addProperty("screen", "SCREEN_WALLET") })
            add("roles", JsonArray().apply { add("TUTOR") })
        }
        // The organisation is updated before signing in, so the home's fetch of the organisation's
        // options already includes this single toolbar item.
        server.store.update("organisations", 101, JsonObject().apply { add("toolbarItems", JsonArray().apply { add(icon) }) })
        signIn(201)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val toolbar = home.findViewById<ViewGroup>(R.id.toolbar_items_layout)
        waitFor { toolbar.childCount > 0 }
        // After the wait, the count must be exactly 1, which catches the item being added twice.
        assertEquals(1, toolbar.childCount)
        toolbar.getChildAt(0).findViewById<View>(R.id.toolbar_image).performClick()
        assertNotNull(startedScreen(WalletActivity::class.java))
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        // Pages appear only once the organisation's details arrive. Page 1 is the batches tab,
        // where the floating action button creates a batch.
        waitFor { (pager.adapter?.count ?: 0) > 1 }
        pager.currentItem = 1
        // `idle` lets the page change settle before the button is clicked, since the button's
        // action follows the current page.
        idle()
        home.findViewById<View>(R.id.fab_action).performClick()
        assertNotNull(startedScreen(CreateBatchActivity::class.java))
    }

    /** The texts of the rows the home's page at [position] lists. */
    private fun rows(pager: ViewPager, position: Int): List<String> {
        // This cast assumes the home's pager uses `BatchDetailsPagerAdapter`. Any other adapter
        // throws `ClassCastException` here instead of returning rows.
        return (pager.adapter as BatchDetailsPagerAdapter).getItem(position).listRows().map { it.text.toString() }
    }

    @Test
    fun aStudentJoinsABatchWithItsCodeFromTheBatchesTabAndItOpens() {
        signIn(202)
        // The batch's id is kept so the student's `batchIds` can be checked for it after he joins.
        val batchId = batch("MATHS7", "Maths 7").get("id").asLong
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get()
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        waitFor { (pager.adapter?.count ?: 0) > 1 }
        pager.currentItem = 1
        // His batches tab lists the batches he is in: none yet.
        waitFor { rows(pager, 1).isNotEmpty() }
        // The empty tab still shows one row, the `nothing_to_show` text. The wait above therefore
        // only proves the list has loaded, not that batches exist.
        assertEquals(listOf(app.getString(R.string.nothing_to_show)), rows(pager, 1))
        // `submit` opens the join dialog from the floating action button, types `code` and presses
        // the positive button. It returns that same dialog instance, so the caller can tell
        // whether it stayed open.
        fun submit(code: String): CommonInputDialog {
            home.findViewById<View>(R.id.fab_action).performClick()
            idle()
            val dialog = home.supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG) as CommonInputDialog
            dialog.requireView().findViewById<EditText>(R.id.et_input).setText(code)
            dialog.requireView().findViewById<View>(R.id.btn_positive).performClick()
            idle()
            return dialog
        }
        // An empty code keeps the dialog open and asks nothing.
        assertTrue(submit("").isAdded)
        // The dialog left open by the empty code is dismissed, so the next `submit` finds a fresh
        // dialog by its tag.
        home.supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG)?.let { (it as CommonInputDialog).dismiss() }
        idle()
        // An unknown code is refused with the server's reason, and the dialog asks again with it.
        submit("NOPE1")
        // After a refusal, the dialog is shown again. Waiting for its tag avoids reading the toast
        // before the server's answer comes back.
        waitFor { home.supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG) != null }
        assertEquals("No such batch", ShadowToast.getTextOfLatestToast())
        val again = home.supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG) as CommonInputDialog
        // The re-shown dialog keeps the refused code, lower-cased: "NOPE1" typed comes back as
        // "nope1".
        assertEquals("nope1", again.requireView().findViewById<EditText>(R.id.et_input).text.toString())
        again.dismiss()
        idle()
        // The code the tutor gave (typed in any case) puts the student in the batch, which opens.
        submit("Maths7")
        assertEquals("MATHS7", startedScreen(StudentBatchDetailsActivity::class.java)?.getStringExtra("PARAM_BATCH_CODE"))
        // `firstOrNull` yields null when the batch id is missing from the student's `batchIds`, so
        // the assertion fails in that case.
        assertNotNull(server.store.get("users", 202).getAsJsonArray("batchIds").firstOrNull { it.asLong == batchId })
        // A newly built home has to load the batches list again from the server, which proves the
        // join was stored and not only shown.
        val next = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get().findViewById<ViewPager>(R.id.view_pager_home)
        waitFor { (next.adapter?.count ?: 0) > 1 && rows(next, 1) == listOf("Maths 7") }
        assertEquals(listOf("Maths 7"), rows(next, 1))
    }

    @Test
    fun aStudentsHomeOpenedWithoutTheLandingsDetailsAsksForTheDeclarationAndSetsItsTabsUpOnce() {
        signIn(202)
        // The declaration is forced (`isForced` true), so the home should not move on until it is
        // accepted.
        orgSetting("permissionAcceptance", mapOf("title" to "Declaration", "message" to "I will keep the class rules", "buttonText" to "I agree", "isForced" to true))
        // As a tapped notification or the sign-up opens it, the home fetches the user's details itself.
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java).setup()
        var declaration: Dialog? = null
        // The declaration dialog is identified by its `cb_accept` view. The lambda assigns the
        // match to `declaration`, and the wait ends once one is found.
        waitFor { declaration = ShadowDialog.getShownDialogs().firstOrNull { it.findViewById<View>(R.id.cb_accept) != null }; declaration != null }
        val pager = home.get().findViewById<ViewPager>(R.id.view_pager_home)
        // Pressing done with the box unchecked must only show the toast. The pager keeps no
        // adapter, which shows the tabs are not set up before acceptance.
        declaration!!.findViewById<View>(R.id.tv_done).performClick()
        assertEquals(app.getString(R.string.please_accept_the_declaration), ShadowToast.getTextOfLatestToast())
        assertEquals(null, pager.adapter)
        declaration!!.findViewById<CompoundButton>(R.id.cb_accept).isChecked = true
        declaration!!.findViewById<View>(R.id.tv_done).performClick()
        waitFor { pager.adapter != null }
        // Back on the home, whose details are fetched again, the tabs stay once each.
        home.pause().resume()
        waitFor { home.get().viewModel.getOrgDetailsLiveData().value?.isSuccess == true }
        // The five titles, each appearing once, confirm that the second answer did not append
        // duplicate pages.
        assertEquals(listOf("Home", "Batches", "Timetable", "Chats", "Profile"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
    }

    @Test
    fun theBellShowsTheNotificationsAUserHasNotRead() {
        // The tutor sends a notification to everyone who has the app, as his create screen does.
        signIn(201)
        // The body mirrors what the create-notification screen sends: no schedule, no SMS, and
        // `appDownloads` 1 to reach everyone who has the app.
        val body = JsonObject().apply {
            addProperty("notificationType", "Holiday")
            addProperty("notificationText", "No classes on Friday")
            addProperty("scheduledAt", "")
            addProperty("sendSMS", 0)
            addProperty("appDownloads", 1)
        }
        val bundle = Bundle().apply {
            putString("PARAM_API_TAG", "API_CREATE_NEW_NOTIFICATION")
            putString("PARAM_JSON_OBJECT", body.toString())
        }
        // The service is started directly with the bundle. `PARAM_API_TAG` selects the
        // create-notification request, and `PARAM_JSON_OBJECT` carries the body as a JSON string.
        Robolectric.buildService(AttachmentUploadService::class.java, Intent().putExtra("PARAM_BUNDLE", bundle)).create().startCommand(0, 1)
        // The wait uses the store's `notifications` table with a null filter and ends once any
        // notification exists.
        waitFor { server.store.find("notifications", null).isNotEmpty() }

        signIn(202)
        // Opened by a tapped notification, the home fetches the user's details itself, and the bell with them.
        val tapped = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get().findViewById<ImageView>(R.id.iv_notification)
        waitFor { tapped.visibility == View.VISIBLE }
        // `createdFromResId` shows which drawable the bell was set from: the "new" bell means an
        // unread notification.
        assertEquals(R.drawable.ic_notification_bell_new, shadowOf(tapped.drawable).createdFromResId)
        // The same check runs on a home reached through the launcher, the other way a home is
        // opened.
        val bell = homeFromTheLauncher().findViewById<ImageView>(R.id.iv_notification)
        waitFor { bell.visibility == View.VISIBLE }
        assertEquals(R.drawable.ic_notification_bell_new, shadowOf(bell.drawable).createdFromResId)
        bell.performClick()
        assertNotNull(startedScreen(NotificationPanelActivity::class.java))
        // Opening the panel switches the bell back to the plain drawable straight away.
        assertEquals(R.drawable.ic_notification_bell, shadowOf(bell.drawable).createdFromResId)

        // The tutor, who sent it, has none to read.
        signIn(201)
        val tutorBell = homeFromTheLauncher().findViewById<ImageView>(R.id.iv_notification)
        waitFor { tutorBell.visibility == View.VISIBLE }
        // The sender's own notification does not count as unread for him, so his bell stays plain.
        assertEquals(R.drawable.ic_notification_bell, shadowOf(tutorBell.drawable).createdFromResId)
    }

    @Test
    fun theTutorOpensAllBatchesSortedAndTheArchivedOnesFromHisBatchesTab() {
        signIn(201)
        // The three batches have codes equal to their upper-cased names. Only Zoology is archived,
        // giving the list tab and the archived list different contents.
        for ((name, archived) in listOf("Zoology" to 1, "Algebra" to 0, "Botany" to 0)) {
            batch(name.uppercase(), name, "isArchived" to archived)
        }
        val home = homeFromTheLauncher() as HomeActivity
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        waitFor { (pager.adapter?.count ?: 0) > 1 }
        val allBatches = home.findViewById<View>(R.id.ll_all_batches)
        // The all-batches link is hidden while the first page shows and appears only on the
        // batches page.
        assertEquals(View.GONE, allBatches.visibility)
        pager.currentItem = 1
        idle()
        assertEquals(View.VISIBLE, allBatches.visibility)
        // The tab lists the batches in use, not the archived one.
        val tab = home.supportFragmentManager.fragments.filterIsInstance<BatchesFragment>().single()
        waitFor { tab.listRows().isNotEmpty() }
        assertEquals(listOf("Algebra", "Botany"), tab.listRows().map { it.text.toString() })
        allBatches.performClick()
        val all = Robolectric.buildActivity(AllBatchesActivity::class.java, startedScreen(AllBatchesActivity::class.java)).setup().get()
        waitFor { all.batchNames().size == 2 }
        // The default order differs from name order, so the sort chosen below has a visible
        // effect.
        assertEquals(listOf("Botany", "Algebra"), all.batchNames())
        all.findViewById<View>(R.id.ll_sort).performClick()
        // `performIdentifierAction` fires the name-sort item as if the user had picked it from the
        // popup.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.sort_option_batch_name, 0)
        waitFor { all.batchNames() == listOf("Algebra", "Botany") }
        assertEquals(listOf("Algebra", "Botany"), all.batchNames())

        val archivedRow = all.findViewById<TextView>(R.id.tv_archived_count)
        // The count text uses the singular form for one archived batch.
        assertEquals("1 archived batch", archivedRow.text.toString())
        archivedRow.performClick()
        // The archived list is another `AllBatchesActivity`, built from the intent the
        // archived-count row started.
        val archived = Robolectric.buildActivity(AllBatchesActivity::class.java, startedScreen(AllBatchesActivity::class.java)).setup().get()
        waitFor { archived.batchNames().isNotEmpty() }
        assertEquals(listOf("Zoology"), archived.batchNames())
        archived.findViewById<RecyclerView>(R.id.rv_batches).row(0).performClick()
        val opened = startedScreen(BatchDetailsActivity::class.java)!!
        // "ZOOLOGY" is the code `batch` received from `name.uppercase()`.
        assertEquals("ZOOLOGY", opened.getStringExtra("PARAM_BATCH_CODE"))
        // The archived batch says so as it opens, and keeps its settings, homework and videos from the tutor.
        ShadowToast.reset()
        val zoology = Robolectric.buildActivity(BatchDetailsActivity::class.java, opened).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.archive_batch), ShadowToast.getTextOfLatestToast())
        // `refused` optionally switches to a named page and clicks a button. It expects the
        // archive toast and that no editing screen (`form`) was started.
        fun refused(page: String?, button: Int, form: Class<*>) {
            page?.let { zoology.page<Fragment>(it) }
            ShadowToast.reset()
            zoology.findViewById<View>(button).performClick()
            idle()
            assertEquals(app.getString(R.string.archive_batch), ShadowToast.getTextOfLatestToast())
            assertFalse(startedYet(form))
        }
        refused(null, R.id.iv_toolbar_settings, BatchSettingsActivity::class.java)
        refused("HOMEWORK", R.id.fab_batch_details, HomeworkCreateUpdateActivity::class.java)
        refused("VIDEOS", R.id.fab_batch_details, AddResourceActivity::class.java)
    }

    @Test
    fun aParentsBatchesTabListsTheBatchesOfHisChild() {
        // Only Maths 7 is enrolled for the child. Biology 8 exists but must not appear in the
        // parent's list.
        enrol(batch("MATHS7", "Maths 7").get("id").asLong)
        batch("BIO8", "Biology 8")
        signIn(203)
        // User 203 is the parent whose batches tab is read.
        val tab = homeTab<Fragment>("Batches")
        waitFor { tab.listRows().isNotEmpty() }
        assertEquals(listOf("Maths 7"), tab.listRows().map { it.text.toString() })
    }

    @Test
    fun anOrganisationThatKeepsStudentsFromJoiningHidesTheJoinButtonFromSignIn() {
        // With `batchFabFlag` 1, the organisation keeps students from joining batches themselves.
        orgSetting("batchFabFlag", 1)
        // The sign-in runs through `LoginViewModel` directly, rather than the screens, so the home
        // is reached straight after a real OTP login.
        val login = LoginViewModel(app.dataManager, SchedulerProvider(), app, FirebaseMessaging.getInstance(), CompositeDisposable())
        login.requestOtp("9000000002", 0, false, "login", "login", "IN")
        waitFor { server.otpFor("9000000002") != null }
        var signedIn: Resource<*>? = null
        // `observeForever` keeps the latest resource in `signedIn`. The wait then ends on
        // `SUCCESS`.
        login.login("9000000002", server.otpFor("9000000002")!!, 0, 1L).observeForever { signedIn = it }
        waitFor { signedIn?.status == ResourceStatus.SUCCESS }
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get()
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        waitFor { (pager.adapter?.count ?: 0) > 1 }
        pager.currentItem = 1
        // The check runs on the batches page, where the join button would otherwise show.
        waitFor { home.findViewById<View>(R.id.fab_action).visibility != View.VISIBLE }
        assertFalse(home.findViewById<View>(R.id.fab_action).visibility == View.VISIBLE)
    }

    @Test
    fun aParentSwitchesToAnotherChildFromTheDrawer() {
        val second = student("Anu Kumar", "9000000004").toInt()
        // The parent gets two children, 202 and the new student, so the picker has someone to
        // switch to.
        server.store.update("users", 203, JsonObject().apply { add("childIds", JsonArray().apply { add(202); add(second) }) })
        signIn(203)
        // Child 202 is selected first, so picking the second child is a real change.
        app.dataManager.setSelectedStudentId(202)
        val home = Robolectric.buildActivity(ParentHomeActivity::class.java).setup().get()
        // The picker lists the children of the parent's details, which the drawer names once they have come.
        waitFor { home.findViewById<TextView>(R.id.tv_user_name).text.isNotEmpty() }
        fun pick(name: String) {
            home.findViewById<View>(R.id.layout_switch_child).performClick()
            idle()
            // The picker is found by its tag. `!!` fails the test if the switch-child click did
            // not show it.
            val picker = home.supportFragmentManager.findFragmentByTag(DrawerChildrenFragment.getTag())!!
            val list = picker.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            // `first` throws `NoSuchElementException` when no row has the given name, failing the
            // test.
            list.rows().first { it.findViewById<TextView>(R.id.tv_child_name).text.toString() == name }.performClick()
            idle()
        }
        // Its last row looks for another child.
        pick(app.getString(R.string.search_other_child))
        assertNotNull(startedScreen(SearchStudentActivity::class.java))
        pick("Anu Kumar")
        assertEquals(second, app.dataManager.getSelectedStudentId())
        // Switching child records the new selected id and starts the landing screen, which reopens
        // the home for that child.
        assertNotNull(startedScreen(LoginLandingActivity::class.java))
    }

    @Test
    fun theCourseAStudentLookedAtStaysOnHisHomeToBuyUntilHeClosesIt() {
        signIn(202)
        // A store course for organisation 101 with a price and a discount, enough for the home's
        // buy card.
        val course = server.store.insert("storeCourses", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("name", "Physics")
            addProperty("price", 999)
            addProperty("discount", 100)
        }).get("id").asInt
        // Opening the course's detail screen records it on the user as `recentCourseId`. The wait
        // below depends on that field.
        Robolectric.buildActivity(CourseDetailActivity::class.java, Intent(app, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", course)).setup()
        waitFor { server.store.get("users", 202).has("recentCourseId") }
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get()
        val card = home.findViewById<View>(R.id.sticky_card)
        waitFor { card.visibility == View.VISIBLE }
        assertEquals("Physics", card.findViewById<TextView>(R.id.tv_title).text.toString())
        // Buying creates the course's order and opens its payment (the gateway stand-in answers unpaid).
        card.findViewById<View>(R.id.tv_cta).performClick()
        val pay = startedScreen(CommonOnlinePayActivity::class.java)!!
        // `single()` confirms that buying created exactly one order for user 202.
        val order = server.store.find("storeOrders") { it.get("userId").asLong == 202L }.single()
        // The payment screen receives the order's id as `PARAM_ID`, compared as a string.
        assertEquals(order.get("id").asString, pay.getStringExtra("PARAM_ID"))
        // Closed, the card goes, and the next home shows none.
        card.findViewById<View>(R.id.iv_close).performClick()
        waitFor { card.visibility == View.GONE }
        assertEquals(View.GONE, card.visibility)
        val next = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get()
        // The wait for the sticky-card data's `SUCCESS` matters: without it, `GONE` could just be
        // the state before loading.
        waitFor { next.studentHomeViewModel.getStickyCardLiveData().value?.status == ResourceStatus.SUCCESS }
        assertEquals(View.GONE, next.findViewById<View>(R.id.sticky_card).visibility)
    }

    @Test
    fun theOrganisationsRoadblockShowsOnceOnTheStudentsHomeAndOpensItsScreen() {
        // The roadblock has category 7, an inline image creative, a deeplink to settings and the
        // STUDENT role.
        val roadblock = JsonObject().apply {
            addProperty("roadblockCategoryId", 7)
            addProperty("creative", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOQUq4DAAEWALyvceb9AAAAAElFTkSuQmCC")
            add("deeplink", JsonObject().apply { addProperty("screen", "SCREEN_SETTINGS") })
            add("roles", JsonArray().apply { add("STUDENT") })
        }
        server.store.update("organisations", 101, JsonObject().apply { add("roadblocks", JsonArray().apply { add(roadblock) }) })
        signIn(202)
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get()
        // `shown` returns null when no fragment has the tag, or when it is not a `DialogFragment`.
        fun shown(screen: StudentHomeActivity) = screen.supportFragmentManager.findFragmentByTag("FullScreenDialog") as? DialogFragment
        waitFor { shown(home)?.view != null }
        // Clicking the dialog's root view follows its deeplink to the settings screen.
        shown(home)!!.requireView().performClick()
        assertNotNull(startedScreen(SettingsActivity::class.java))
        // Its category was shown: the next home shows it no more.
        val next = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get()
        // The wait for the roadblock data, followed by `idle`, lets any dialog be added before
        // asserting that none was.
        waitFor { next.studentHomeViewModel.getRoadblockLiveData().value != null }
        idle()
        assertEquals(null, shown(next))
    }

    @Test
    fun aStudentWhoseOrganisationRunsASurveyIsSentToItFromTheHome() {
        orgSetting("surveyEnabled", 1)
        // The survey has no questions. Only its id is checked.
        val survey = server.store.insert("surveys", JsonObject().apply { addProperty("orgId", 101); add("questions", JsonArray()) })
        signIn(202)
        Robolectric.buildActivity(StudentHomeActivity::class.java).setup()
        val kyc = startedScreen(StudentKycActivity::class.java)
        // The home sends the student to the KYC screen with the survey's id as `PARAM_SURVEY_ID`.
        assertEquals(survey.get("id").asString, kyc?.getStringExtra("PARAM_SURVEY_ID"))
    }
}
