/*
 * Covers group chats from the tutor's Chats tab. The tests create a group through the recipient
 * picker, switch a caretaker to another tutor's chats, open the student-groups row, rename a
 * group, add members, turn off replies and remove a member, and check the server's refusals. setUp
 * starts the fake server and signs in 201. Tests that need a group up front create it through the
 * data manager and block, so the store already holds it before any screen opens. Three helpers
 * support them: members reads the stored member set, later moves the main looper's clock between
 * taps, and pick ticks names in the recipient picker and presses Next.
 */
package co.valmera.app.chats

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.chatslist.StudentGroupsActivity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A tutor makes a group chat from the chats list and manages its members and name. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
    }

    /**
     * The stored memberIds are read as a set, so their order does not matter. The id string is
     * parsed to a long to look up the row.
     */
    private fun members(id: String) = server.store.get("conversations", id.toLong()).getAsJsonArray("memberIds").map { it.asLong }.toSet()

    /** A later tap than the last one, as the safe click listener needs. */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun pick(picker: Activity, vararg names: String) {
        val list = picker.findViewById<ListView>(R.id.lv_recipients)
        // The list must hold at least two rows before any name is looked up in it.
        waitFor { (list.adapter?.count ?: 0) >= 2 }
        for (name in names) {
            // first() throws, failing the test, if no row's item equals the name.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(list, position, position.toLong())
        }
        // Next is pressed even when no names are given, which is how the test checks that an empty
        // pick goes nowhere.
        picker.findViewById<Button>(R.id.btn_next).performClick()
    }

    /** The home's Chats tab, once its options have come. */
    private fun chatsList() = homeTab<ChatsListFragment>("Chats").also { waitFor { it.bottomSheetOptions != null } }

    @Test
    fun tutorCreatesAGroupWithTwoMembersFromTheChatsList() {
        // The add button opens a bottom sheet; its first option starts the recipient picker.
        chatsList().requireView().findViewById<View>(R.id.fabCreate).performClick()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvBottomSheetOptions).row(0).performClick()
        val pickerIntent = startedScreen(SelectRecipientActivity::class.java)

        val picker = Robolectric.buildActivity(SelectRecipientActivity::class.java, pickerIntent).setup().get()
        pick(picker)
        // With nothing ticked, Next must not start the group screen.
        assertFalse(startedYet(CreateGroupActivity::class.java))
        pick(picker, "Ravi Kumar", "Meena Kumar")
        val groupIntent = startedScreen(CreateGroupActivity::class.java)

        val group = Robolectric.buildActivity(CreateGroupActivity::class.java, groupIntent).setup().get()
        // The two picked members reach the group screen and are listed there.
        assertEquals(2, group.findViewById<RecyclerView>(R.id.rv_participants).adapter?.itemCount)
        // Each Done tap is preceded by later(), so neither tap is dropped.
        later()
        group.findViewById<Button>(R.id.btn_done).performClick()
        // An empty name is refused with a toast, and no conversation is stored.
        assertEquals(app.getString(R.string.gp_name_required), ShadowToast.getTextOfLatestToast())
        assertTrue(server.store.find("conversations") { true }.isEmpty())
        group.findViewById<EditText>(R.id.et_group_name).setText("Physics doubts")
        later()
        group.findViewById<Button>(R.id.btn_done).performClick()
        waitFor { group.isFinishing }

        val created = server.store.find("conversations") { true }.single()
        assertEquals("Physics doubts", created.get("name").asString)
        // The creating tutor, 201, is a member alongside both picked users.
        assertEquals(setOf(201L, 202L, 203L), members(created.get("id").asString))
        val window = startedScreen(ChatWindowActivity::class.java)
        assertEquals(created.get("id").asString, window!!.getStringExtra("PARAM_CONVERSATION_ID"))
        // The new group's window, opened by id only, shows its name and members and offers the group's info.
        val opened = Robolectric.buildActivity(ChatWindowActivity::class.java, window).setup().get()
        // The subtitle is filled only after the group loads, so waiting for the three-member text
        // also waits for the name.
        waitFor { opened.supportActionBar?.subtitle == opened.getString(R.string.n_members, 3) }
        assertEquals("Physics doubts", opened.supportActionBar?.title.toString())
        assertEquals(opened.getString(R.string.n_members, 3), opened.supportActionBar?.subtitle.toString())
        // The first toolbar option opens the group's info, which is the group screen.
        shadowOf(opened).clickMenuItem(R.id.option_1)
        assertEquals(CreateGroupActivity::class.java.name, shadowOf(opened).nextStartedActivity.component?.className)
    }

    @Test
    fun aCaretakerSwitchesToTheChatsOfTheTutorHeLooksAfter() {
        // The organisation's admin has a second tutor, Kiran, who chats with Ravi.
        val kiran = server.store.insert("users", JsonObject().apply {
            // The new tutor belongs to organisation 101; his id is read from the stored row.
            addProperty("orgId", 101); addProperty("role", "TUTOR"); addProperty("name", "Kiran Das"); addProperty("mobile", "9000000009")
        }).get("id").asLong
        // Signed in as the new tutor, he sends one message, so his chats hold exactly one
        // conversation.
        signIn(kiran)
        val window = Robolectric.buildActivity(ChatWindowActivity::class.java, Intent(app, ChatWindowActivity::class.java)
            .putExtra("Participant_Parcel", DbParticipant().apply { userId = 202; name = "Ravi Kumar" })).setup().get()
        waitFor { window.supportActionBar?.title?.toString() == "Ravi Kumar" }
        window.findViewById<EditText>(R.id.et_message).setText("Lab on Monday")
        window.findViewById<Button>(R.id.btn_send).performClick()
        waitFor { server.store.find("chatMessages") { true }.size == 1 }

        // Asha, no caretaker, is offered no tutors to switch to.
        signIn(201)
        // Without caretaker fields, the tutor selector is hidden.
        assertEquals(View.GONE, chatsList().requireView().findViewById<View>(R.id.llTutorSelection).visibility)

        // Once the admin makes her Kiran's caretaker with his chats, her sign-in says so and she switches to his chats.
        server.store.update("users", 201, JsonObject().apply { add("caretakerOf", JsonArray().apply { add(kiran) })
            add("caretakerPermissions", JsonObject().apply { addProperty("chats", 1) }) })
        // A full OTP sign-in lets the app read the updated caretaker fields before the Chats tab
        // is built.
        signInWithOtp("9000000001")
        val fragment = chatsList()
        val view = fragment.requireView()
        waitFor { view.findViewById<View>(R.id.llTutorSelection).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.llSelectTutor).performClick()
        // The popup's content is either the ListView itself or a container whose first child is
        // the ListView.
        val tutors = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        assertEquals(1, tutors.adapter.count)
        // Choosing the only tutor switches the list to his chats and stores his id as the selected
        // tutor.
        tutors.performItemClick(null, 0, 0)
        assertEquals("Kiran Das", view.findViewById<TextView>(R.id.tvTutorName).text.toString())
        val chats = view.findViewById<RecyclerView>(R.id.rvChats)
        waitFor { chats.adapter?.itemCount == 1 }
        // The selected tutor id is stored as a string.
        assertEquals(kiran.toString(), app.dataManager.getSelectedTutorId())
    }

    @Test
    fun theChatsListsStudentGroupsRowOpensTheGroups() {
        // The group is created directly through the data manager, blocking until the server has
        // stored it.
        app.dataManager.createGroup(2, "Maths", listOf(202)).blockingGet()
        val row = chatsList().requireView().findViewById<TextView>(R.id.tvStudentGroups)
        // The row becomes visible only once a student group exists.
        waitFor { row.visibility == View.VISIBLE }
        row.performClick()
        val groups = Robolectric.buildActivity(StudentGroupsActivity::class.java, startedScreen(StudentGroupsActivity::class.java)).setup().get()
        val list = groups.findViewById<RecyclerView>(R.id.rvChats)
        waitFor { list.adapter?.itemCount == 1 }
        assertEquals(1, list.adapter?.itemCount)
    }

    @Test
    fun tutorRenamesTheGroupAddsAMemberTurnsOffRepliesAndRemovesOne() {
        // The new group's id is read from data.conversationId in the create response.
        val id = app.dataManager.createGroup(2, "Maths", listOf(202)).blockingGet().getAsJsonObject("data").get("conversationId").asString
        // The conversation is fetched as the single entry of a list and passed as a parcel
        // together with its id.
        val conversation = app.dataManager.getConversations("groups", 2, "", 1).blockingGet().data.conversationList.single()
        val window = Robolectric.buildActivity(ChatWindowActivity::class.java, Intent()
            .putExtra("Conversation_Parcel", conversation).putExtra("PARAM_CONVERSATION_ID", id)).setup().get()
        // A non-null subtitle shows that the group has loaded, so the options menu can be used.
        waitFor { window.supportActionBar?.subtitle != null }
        shadowOf(window).clickMenuItem(R.id.option_1)
        val group = Robolectric.buildActivity(CreateGroupActivity::class.java, shadowOf(window).nextStartedActivity).setup().get()
        val list = group.findViewById<RecyclerView>(R.id.rv_participants)
        // Two rows: the admin and user 202.
        waitFor { list.adapter?.itemCount == 2 }

        val edit = group.findViewById<TextView>(R.id.tv_edit)
        // The first tap on edit lets the name be changed; the second saves it to the server and to
        // the title.
        edit.performClick()
        group.findViewById<EditText>(R.id.et_group_name).setText("Maths 12")
        edit.performClick()
        waitFor { server.store.get("conversations", id.toLong()).get("name").asString == "Maths 12" }
        waitFor { group.findViewById<TextView>(R.id.tv_title).text.toString() == "Maths 12" }
        assertEquals("Maths 12", group.findViewById<TextView>(R.id.tv_title).text.toString())

        group.findViewById<View>(R.id.layout_add_members).performClick()
        // Add members starts the recipient picker for a result.
        val pickerIntent = shadowOf(group).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(SelectRecipientActivity::class.java, pickerIntent).setup().get()
        pick(picker, "Meena Kumar")
        // The picker adds the member on the server and then finishes, so the store is checked
        // before any result is returned.
        waitFor { picker.isFinishing }
        assertEquals(setOf(201L, 202L, 203L), members(id))
        // Handing a result back to the group screen makes it show the new member, bringing the
        // list to three rows.
        shadowOf(group).receiveResult(pickerIntent, Activity.RESULT_OK, Intent().putExtra("extra_result_intent", 1))
        waitFor { list.adapter?.itemCount == 3 }

        // Rows: the admin first, then Meena Kumar, then Ravi Kumar.
        list.row(2).findViewById<View>(R.id.tv_options).performClick()
        // Idling lets the options dialog show before the latest dialog is read.
        idle()
        // The first option turns off replies for user 202, which the store records in noReply.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_option_1).performClick()
        waitFor { server.store.get("conversations", id.toLong()).getAsJsonArray("noReply").size() == 1 }
        assertEquals(202L, server.store.get("conversations", id.toLong()).getAsJsonArray("noReply")[0].asLong)

        // Row 1 is the middle member; the second option asks to remove him, and the dialog's
        // primary button confirms it.
        list.row(1).findViewById<View>(R.id.tv_options).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_option_2).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_primary).performClick()
        waitFor { list.adapter?.itemCount == 2 }
        assertEquals(setOf(201L, 202L), members(id))
    }

    @Test
    fun onlyTheAdminChangesTheGroupAndAMemberWithRepliesOffCannotWrite() {
        val id = app.dataManager.createGroup(2, "Chemistry", listOf(202, 203)).blockingGet().getAsJsonObject("data").get("conversationId").asString
        // Replies for 202 are set to 0 before he signs in.
        app.dataManager.updateReplyPermission(id, 202, 0).blockingGet()
        signIn(202)
        // Each refused call must fail with a RetrofitException carrying the HTTP code; if it
        // succeeded, casting the null exception would throw and fail the test.
        assertEquals(403, (runCatching { app.dataManager.sendMessage(id, "Hello").blockingGet() }.exceptionOrNull() as RetrofitException).code)
        assertEquals(403, (runCatching { app.dataManager.removeParticipant(id, 203).blockingGet() }.exceptionOrNull() as RetrofitException).code)
        assertEquals(403, (runCatching { app.dataManager.updateGroupName(id, "Mine").blockingGet() }.exceptionOrNull() as RetrofitException).code)
        signIn(201)
        // Even the admin is refused, with 400, when removing himself.
        assertEquals(400, (runCatching { app.dataManager.removeParticipant(id, 201).blockingGet() }.exceptionOrNull() as RetrofitException).code)
        // After all the refusals, the member set is unchanged.
        assertEquals(setOf(201L, 202L, 203L), members(id))
    }
}
