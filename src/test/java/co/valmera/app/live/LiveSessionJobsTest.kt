/*
 * Starts the test server, signs in user 201, and inserts course, folder and live-session rows
 * straight into the server's store. It then drives the preview, the live room, the course picker
 * and the folder picker against those rows. Room tests replace the live-video SDK's session store
 * and SDK object with anonymous subclasses that record what the room hands them. The test can then
 * check those calls and invoke the recorded listeners itself. Outcomes are read from the store,
 * from the activities and services that were started, and from toasts and dialogs.
 */
package co.valmera.app.live

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.activities.RoomRoleChangeListener
import co.valmera.app.ui.antmedia.ui.session.activities.SessionStoreListener
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.antmedia.ui.session.receiver.HeadSetConnectivityReceiver
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.common.liveClasses.GlobalFolderActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sessionstore.HMSKeyChangeListener
import live.hms.video.sessionstore.HmsSessionStore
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
import org.robolectric.shadows.ShadowToast

/** The preview, the room and the helpers it starts from the live-video SDK, the course picker and the folder picker. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionJobsTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        // User 201 is the tutorId of every session inserted below.
        signIn(201)
    }

    /**
     * Returns the id the store assigned to the new course.
     */
    private fun course(name: String) = server.store.insert("courses", JsonObject().apply {
        addProperty("orgId", 101); addProperty("name", name)
    }).get("id").asInt

    /**
     * A class by user 201 that is already LIVE and starts now; only isWeb differs between tests.
     */
    private fun liveSession(isWeb: Int) = server.store.insert("liveSessions", JsonObject().apply {
        addProperty("orgId", 101); addProperty("tutorId", 201); addProperty("entityId", 1); addProperty("type", 2)
        add("courses", JsonArray().apply { add(1) }); addProperty("title", "Algebra"); addProperty("scheduleMode", 0)
        addProperty("scheduleTime", System.currentTimeMillis()); addProperty("isWeb", isWeb); addProperty("status", "LIVE")
    }).get("id").asInt

    /**
     * The session id travels in the intent as a string; the other arguments are the same for every
     * test.
     */
    private fun preview(sessionId: Int) = Robolectric.buildActivity(SessionPreviewActivity::class.java,
        SessionPreviewActivity.createIntent(app, true, sessionId.toString(), false, "0", "", null, -1, "Algebra", 2, false))

    @Test
    fun previewTurnsCameraAndMicOffThenGoesLive() {
        val id = liveSession(isWeb = 1)
        val screen = preview(id).setup().get()
        val chat = screen.findViewById<View>(R.id.switch_private_chat)
        // Waits for the private-chat switch to show. The camera placeholder is still hidden at
        // that point.
        waitFor { chat.visibility == View.VISIBLE }
        val placeholder = screen.findViewById<View>(R.id.include_tutor_video_disabled_layout)
        assertEquals(View.GONE, placeholder.visibility)

        // Turning the camera off shows the placeholder. Turning the mic off as well then gives the
        // combined mic-and-video message.
        screen.findViewById<View>(R.id.camera_button).performClick()
        assertEquals(View.VISIBLE, placeholder.visibility)
        screen.findViewById<View>(R.id.mic_button).performClick()
        assertEquals(screen.getString(R.string.you_have_turned_off_their_mic_and_video),
            screen.findViewById<TextView>(R.id.tv_disabled_message).text.toString())

        // Going live starts the room with the same session id and finishes the preview.
        screen.findViewById<View>(R.id.go_live_button).performClick()
        val room = shadowOf(screen).nextStartedActivity
        assertEquals(LiveSessionActivity::class.java.name, room.component?.className)
        assertEquals(id.toString(), room.getStringExtra(LiveSessionActivity.PARAM_SESSION_ID))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun previewWithoutCameraAndMicPermissionCloses() {
        val screen = preview(liveSession(isWeb = 0)).setup().get()
        // The result is delivered directly, with both permissions denied; the preview then closes
        // with a toast.
        screen.onRequestPermissionsResult(1026, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(screen.getString(R.string.camera_audio_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    private fun room(sessionId: Int) = Robolectric.buildActivity(LiveSessionActivity::class.java,
        LiveSessionActivity.createIntent(app, true, sessionId.toString(), false, "0", "", null, -1, null, "", false,
            false, 0, false, -1, "Algebra")).setup()

    @Test
    fun tutorRoomRegistersTheHeadsetReceiverSharesTheScreenAndEndsTheClass() {
        val id = liveSession(isWeb = 0)
        val room = room(id).get()
        // The room registers the headset receiver with the application while it is open.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is HeadSetConnectivityReceiver })
        assertEquals("Algebra", room.findViewById<TextView>(R.id.tv_room_title).text.toString())

        // With the room's shared store the tutor puts the preview's private-chat choice in it and listens for polls.
        var stored: Pair<String, HMSActionResultListener>? = null
        var keys: List<String>? = null
        room.onSessionStoreAvailable(object : HmsSessionStore() {
            override fun set(data: Any?, key: String, listener: HMSActionResultListener) { stored = key to listener }
            override fun addKeyChangeListener(forKeys: List<String>, listener: HMSKeyChangeListener) { keys = forKeys }
        })
        // The private-chat choice is stored under "privateChat", and its result goes to a
        // SessionStoreListener.
        assertEquals("privateChat", stored!!.first)
        assertTrue(stored!!.second is SessionStoreListener)
        // The room listens for exactly these two keys, in this order.
        assertEquals(listOf("leaderboard", "poll"), keys)

        room.findViewById<View>(R.id.btn_screen_share).performClick()
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        room.findViewById<View>(R.id.btn_leave).performClick()
        // Lets the leave confirmation show before its button is looked up.
        idle()
        (ShadowDialog.getLatestDialog()).findViewById<Button>(R.id.btn_primary).performClick()
        // The room closes as it tells the server the class ended, without waiting for the answer.
        waitFor { room.isFinishing && server.store.get("liveSessions", id.toLong()).get("status").asString == "ENDED" }
        assertEquals("ENDED", server.store.get("liveSessions", id.toLong()).get("status").asString)
        // Leaving sends the capture service a STOP action, the next service start after the screen
        // share.
        assertEquals("STOP", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun aBlockedAppInstalledOnTheDeviceRaisesTheWarning() {
        // Installs a package labelled "Screen Recorder", which the room's blocked-apps check finds
        // when the room opens.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.screenrecorder"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.screenrecorder"; nonLocalizedLabel = "Screen Recorder" }
        })
        val room = room(liveSession(isWeb = 0)).get()
        waitFor { room.getPrimaryDialog()?.isShowing == true }
        val message = room.getPrimaryDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.endsWith("Screen Recorder"))
        // Accepting the warning closes the room.
        room.getPrimaryDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(room.isFinishing)
    }

    @Test
    fun aStudentWithdrawsARaisedHandAndLeavesTheStage() {
        // Giving user 202 course 1, the one course the session lists, lets this student into the
        // room.
        server.store.update("users", 202, JsonObject().apply { add("courseIds", JsonArray().apply { add(1) }) })
        signIn(202)
        val room = room(liveSession(isWeb = 0)).get()
        waitFor { !room.isSessionTimerRunning() && room.mLiveSessionViewModel.getRoomLiveData().value != null }
        assertFalse(room.isFinishing)
        // The tutor has put the student on the stage; withdrawing takes him back to the student role through the SDK.
        val self = object : HMSPeer() { override fun getPeerID() = "p7" }
        val studentRole = object : HMSRole() { override fun getName() = "student" }
        var change: HMSActionResultListener? = null
        // Replaces the room's SDK, so the role change is captured instead of being sent.
        room.hmsSdk = object : HMSSDK() {
            override fun getLocalPeer() = self
            override fun getRoles() = listOf(studentRole)
            override fun changeRoleOfPeer(peer: HMSPeer, role: HMSRole, force: Boolean, listener: HMSActionResultListener) { change = listener }
        }
        // Marks p7, the local peer, as a stage participant.
        room.mLiveSessionViewModel.updateParticipant(RoomParticipants("p7", "stage"))
        room.findViewById<View>(R.id.btn_hand_raise).performClick()
        // Raising the hand shows the raised-hand icon; tapping that icon asks to withdraw.
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.iv_hand_raise).visibility)
        room.findViewById<View>(R.id.iv_hand_raise).performClick()
        idle()
        (ShadowDialog.getLatestDialog()).findViewById<Button>(R.id.btn_primary).performClick()
        idle()
        // Confirming hides the icon and asks the SDK to change the local peer's role, handing it a
        // RoomRoleChangeListener.
        assertEquals(View.GONE, room.findViewById<View>(R.id.iv_hand_raise).visibility)
        assertTrue(change is RoomRoleChangeListener)
        // The test completes the role change itself. The room is then off stage and shows a custom
        // toast.
        change!!.onSuccess()
        assertFalse(room.mLiveSessionViewModel.isOnStage())
        val toast = ShadowToast.getLatestToast().view as TextView
        assertEquals(room.getString(R.string.hand_raise_request_has_been_withdrawn), toast.text.toString())
        // The toast is a TextView with a start drawable.
        assertNotNull(toast.compoundDrawablesRelative[0])
    }

    @Test
    fun coursePickerSearchesAndReturnsTheCheckedCourses() {
        val algebra = course("Algebra")
        course("Biology")
        course("Algebra II")
        // Algebra arrives from the form already selected.
        val fromForm = arrayListOf(LiveCourseModel().apply { courseId = algebra; name = "Algebra"; isSelected = 1 })
        val picker = Robolectric.buildActivity(CourseListLiveActivity::class.java, Intent(app, CourseListLiveActivity::class.java)
            .putExtra(CourseListLiveActivity.PARAM_ENTITY_ID, algebra)
            .putParcelableArrayListExtra(CourseListLiveActivity.PARAM_COURSE_LIST, fromForm)).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rv_courses)
        // All three courses of organisation 101 are listed before the search.
        waitFor { list.adapter?.itemCount == 3 }
        picker.binding.layoutSearch.searchView.isIconified = false
        // "alg" keeps Algebra and Algebra II and drops Biology, so the match ignores case.
        picker.binding.layoutSearch.searchView.setQuery("alg", false)
        waitFor { list.adapter?.itemCount == 2 }

        // Row 1 of the filtered list is Algebra II; checking it adds to the preselected Algebra.
        list.row(1).findViewById<CheckBox>(R.id.cb_course).performClick()
        picker.binding.btnDone.performClick()
        val result = shadowOf(picker).resultIntent.getParcelableArrayListExtra<LiveCourseModel>(CourseListLiveActivity.PARAM_COURSE_LIST)!!
        // Done returns both the preselected course and the newly checked one.
        assertEquals(listOf("Algebra", "Algebra II"), result.map { it.name })
    }

    @Test
    fun coursePickerWithNothingCheckedAsksForACourse() {
        val biology = course("Biology")
        val preselected = arrayListOf(LiveCourseModel().apply { courseId = biology; name = "Biology"; isSelected = 1 })
        val picker = Robolectric.buildActivity(CourseListLiveActivity::class.java, Intent(app, CourseListLiveActivity::class.java)
            .putParcelableArrayListExtra(CourseListLiveActivity.PARAM_COURSE_LIST, preselected)).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rv_courses)
        waitFor { list.adapter?.itemCount == 1 }
        // Unchecking the only preselected course leaves none, so Done is refused with a toast and
        // the picker stays open.
        list.row(0).findViewById<CheckBox>(R.id.cb_course).performClick()
        picker.binding.btnDone.performClick()
        assertEquals(picker.getString(R.string.select_at_least_one_course_msg), ShadowToast.getTextOfLatestToast())
        assertFalse(picker.isFinishing)
    }

    @Test
    fun folderPickerOpensASubfolderAndReturnsIt() {
        val algebra = course("Algebra")
        // A top-level folder "Recordings", with a child "March" linked to it through parentId.
        val top = server.store.insert("courseFolders", JsonObject().apply { addProperty("courseId", algebra); addProperty("name", "Recordings") })
        server.store.insert("courseFolders", JsonObject().apply {
            addProperty("courseId", algebra); add("parentId", top.get("id")); addProperty("name", "March")
        })
        val picker = Robolectric.buildActivity(GlobalFolderActivity::class.java, Intent(app, GlobalFolderActivity::class.java)
            .putExtra(GlobalFolderActivity.PARAM_COURSE_IDS, arrayListOf(algebra))).setup().get()
        // Each opened folder adds a fragment, so the last fragment's list is the level on screen.
        fun rows() = picker.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.rv_folders)
        waitFor { rows().adapter?.itemCount == 1 }
        // Opening Recordings pushes a second fragment that lists its one child.
        rows().row(0).performClick()
        idle()
        waitFor { picker.supportFragmentManager.fragments.size == 2 && rows().adapter?.itemCount == 1 }
        // Selecting March finishes the picker with RESULT_OK and March's name.
        rows().row(0).findViewById<Button>(R.id.btn_select).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("March", shadowOf(picker).resultIntent.getStringExtra(GlobalFolderActivity.PARAM_PARENT_FOLDER_NAME))
    }

    @Test
    fun folderPickerWithoutCoursesCloses() {
        // With no course ids in the intent, the picker shows a toast and closes.
        val picker = Robolectric.buildActivity(GlobalFolderActivity::class.java).setup().get()
        assertEquals(picker.getString(R.string.no_course_found), ShadowToast.getTextOfLatestToast())
        assertTrue(picker.isFinishing)
    }
}
