/*
 * Exercises the chat window against the fake server: starting a chat from a profile, opening the
 * tutor's conversation from a chat-with-tutor link, the long-press options on messages, and
 * sending a file. setUp starts the server and signs in user 201. Tests switch users with signIn,
 * so the screens built afterwards act as the new user. Each screen is built from the intent its
 * predecessor recorded, and waitFor polls the store, adapter or toolbar until the asynchronous
 * calls land. The private helpers share two step sequences: link to home to window, and long-press
 * then dialog item.
 */
package co.valmera.app.chats

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.common.deeplink.DeepLinkActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatWindowTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
    }

    @Test
    fun startsAChatFromTheProfileAndSendsMessages() {
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, "202")).setup().get()
        // The chat button is pressed only after the profile's name has loaded.
        waitFor { profile.binding.tvName.text.isNotEmpty() }
        profile.binding.chatButton.performClick()
        val chat = shadowOf(profile).nextStartedActivity
        assertEquals(ChatWindowActivity::class.java.name, chat.component?.className)

        val window = Robolectric.buildActivity(ChatWindowActivity::class.java, chat).setup().get()
        // Opening the window creates the conversation on the server, so nothing is sent until it
        // exists.
        waitFor { server.store.find("conversations") { true }.isNotEmpty() }
        val send = window.findViewById<Button>(R.id.btn_send)
        val input = window.findViewById<EditText>(R.id.et_message)
        // A message made only of spaces must send nothing: after the next send, the store holds
        // exactly one message.
        input.setText("   ")
        send.performClick()
        input.setText("Hello Ravi")
        send.performClick()
        // The second message is sent only after the first is stored, so each send starts from a
        // settled state.
        waitFor { server.store.find("chatMessages") { true }.size == 1 }
        input.setText("Test on Friday")
        send.performClick()
        val list = window.findViewById<RecyclerView>(R.id.rv_messages)
        waitFor { list.adapter?.itemCount == 2 }
        assertEquals(2, server.store.find("chatMessages") { true }.size)

        val conversation = server.store.find("conversations") { true }.single()
        // The unread count is keyed by the recipient's id, so two messages to 202 leave it at 2;
        // lastMessage holds the newest text.
        assertEquals(2, conversation.getAsJsonObject("unread").get("202").asInt)
        assertEquals("Test on Friday", conversation.getAsJsonObject("lastMessage").get("message").asString)
    }

    /** The home that the chat-with-tutor link opens: the link goes to the login landing, which opens the user's home. */
    private fun chatWithTutorHome(): Activity {
        // The link's screen only forwards to the login landing. homeFromTheLanding builds that
        // landing and returns the home it opens for whoever is signed in.
        val link = Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.co/x/cwt"))).setup().get()
        return homeFromTheLanding(shadowOf(link).nextStartedActivity)
    }

    /** The chat window [home] opens, with its conversation's title once it has come. */
    private fun chatOpenedBy(home: Activity): ChatWindowActivity {
        // startedScreen gives a nullable intent, hence the !! below.
        val chat = startedScreen(ChatWindowActivity::class.java)
        // last() takes the newest conversation, which after the parent's link is the parent's own.
        val conversation = server.store.find("conversations") { true }.last()
        assertEquals(conversation.get("id").asString, chat!!.getStringExtra("PARAM_CONVERSATION_ID"))
        val window = Robolectric.buildActivity(ChatWindowActivity::class.java, chat).setup().get()
        // The toolbar title is set only once the conversation has loaded, so waiting for the
        // tutor's name also waits for the load.
        waitFor { window.supportActionBar?.title?.toString() == "Asha Rao" }
        return window
    }

    @Test
    fun aChatWithTutorLinkOpensTheConversationWithTheTutorForTheStudentAndTheParent() {
        signIn(202)
        // Without a batch the student has no tutor to chat with: the home says so and stays as it is.
        val lonely = chatWithTutorHome()
        assertTrue(lonely is StudentHomeActivity)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.some_error) }
        assertEquals(app.getString(R.string.some_error), ShadowToast.getTextOfLatestToast())
        // With no batch, the link leaves the store without any conversation.
        assertTrue(server.store.find("conversations") { true }.isEmpty())

        // A batch is created and the signed-in student is enrolled in it, which gives the link a
        // tutor to chat with.
        val batch = batch("MATHS7", "Maths 7").get("id").asLong
        enrol(batch)
        assertEquals("Asha Rao", chatOpenedBy(chatWithTutorHome()).supportActionBar?.title?.toString())

        // His parent's link opens the parent's own conversation with the child's tutor.
        signIn(203)
        val parentHome = chatWithTutorHome()
        assertTrue(parentHome is ParentHomeActivity)
        assertEquals("Asha Rao", chatOpenedBy(parentHome).supportActionBar?.title?.toString())
        // Two conversations now exist, the student's and the parent's, each with the same tutor.
        assertEquals(2, server.store.find("conversations") { true }.size)
    }

    private fun ChatWindowActivity.row(index: Int) = findViewById<RecyclerView>(R.id.rv_messages).row(index)

    /** Long-presses the message and returns the offered options. */
    private fun ChatWindowActivity.options(index: Int): List<String> {
        // The long-press opens an alert dialog; its items are read in order, so pickOption indexes
        // match this list.
        row(index).performLongClick()
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
    }

    /**
     * This acts on the latest alert dialog, so it must follow the options() call that opened it.
     */
    private fun pickOption(index: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)

    @Test
    fun theStudentReportsTheTutorsMessagePinsAndDeletesHisOwnAndSendsAFile() {
        // The tutor opens the window with only a participant parcel and no conversation id; the
        // conversation shows up in the store after the window opens.
        val tutor = Robolectric.buildActivity(ChatWindowActivity::class.java, Intent(app, ChatWindowActivity::class.java)
            .putExtra("Participant_Parcel", DbParticipant().apply { userId = 202; name = "Ravi Kumar" })).setup().get()
        waitFor { server.store.find("conversations") { true }.isNotEmpty() }
        tutor.findViewById<EditText>(R.id.et_message).setText("Homework is due")
        tutor.findViewById<Button>(R.id.btn_send).performClick()
        waitFor { server.store.find("chatMessages") { true }.size == 1 }
        val id = server.store.find("conversations") { true }.single().get("id").asString

        // Signed in as the student, the window is opened by conversation id alone and fills its
        // title and messages from the server.
        signIn(202)
        val window = Robolectric.buildActivity(ChatWindowActivity::class.java, Intent(app, ChatWindowActivity::class.java)
            .putExtra("PARAM_CONVERSATION_ID", id)).setup().get()
        val list = window.findViewById<RecyclerView>(R.id.rv_messages)
        waitFor { list.adapter?.itemCount == 1 && window.supportActionBar?.title?.toString() == "Asha Rao" }
        window.findViewById<EditText>(R.id.et_message).setText("Done, sir")
        window.findViewById<Button>(R.id.btn_send).performClick()
        waitFor { list.adapter?.itemCount == 2 }

        // Another's message can be reported, not deleted.
        assertEquals(listOf("Pin", "Report"), window.options(0))
        // For another user's message the options are Pin and Report, so index 1 reports it.
        pickOption(1)
        waitFor { server.store.find("chatReports") { true }.size == 1 }
        // The report refers to the first stored message, which is the tutor's.
        assertEquals(server.store.find("chatMessages") { true }.first().get("id"), server.store.find("chatReports") { true }.single().get("messageId"))

        assertEquals(listOf("Delete", "Pin"), window.options(1))
        // For the user's own message index 1 is Pin; the row's text then ends with "pinned".
        pickOption(1)
        waitFor { (window.row(1).findViewById<TextView>(android.R.id.text1).text ?: "").endsWith("pinned") }
        assertEquals(listOf("Delete", "Unpin"), window.options(1))
        // After pinning, index 0 is still Delete, which removes the message from the list and from
        // the store.
        pickOption(0)
        waitFor { list.adapter?.itemCount == 1 }
        assertEquals(1, server.store.find("chatMessages") { true }.size)

        // A cancelled pick sends nothing; a picked file goes up and its link is sent.
        window.findViewById<Button>(R.id.btn_attach).performClick()
        val picker = shadowOf(window).nextStartedActivityForResult
        // A cancelled result with no data must send nothing; the list stays at one row until the
        // file arrives.
        shadowOf(window).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        // A real file in the cache directory gives the picked uri readable content.
        val file = File(app.cacheDir, "notes.pdf").apply { writeText("Chapter 1 notes") }
        // The picked documents come back as a list of uris under SELECTED_DOCS.
        shadowOf(window).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(file))))
        waitFor { list.adapter?.itemCount == 2 }
        val sent = server.store.find("chatMessages") { true }.last().get("message").asString
        // The sent message starts with the file name and a newline, and the link follows it.
        assertTrue(sent.startsWith("notes.pdf\n"))
        assertEquals(2, server.store.find("chatMessages") { true }.size)
    }
}
