package co.valmera.app.chats

import co.valmera.app.TestSupport
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tutor starts a chat from a student's profile and sends messages; the student sees the conversation. */
@RunWith(RobolectricTestRunner::class)
class ChatWindowTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
    }

    @After
    fun tearDown() = stopServer()

    @Test
    fun startsAChatFromTheProfileAndSendsMessages() {
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, "202")).setup().get()
        waitFor { profile.binding.tvName.text.isNotEmpty() }
        profile.binding.chatButton.performClick()
        val chat = shadowOf(profile).nextStartedActivity
        assertEquals(ChatWindowActivity::class.java.name, chat.component?.className)

        val window = Robolectric.buildActivity(ChatWindowActivity::class.java, chat).setup().get()
        waitFor { server.store.find("conversations") { true }.isNotEmpty() }
        val send = window.findViewById<android.widget.Button>(co.valmera.app.R.id.btn_send)
        val input = window.findViewById<android.widget.EditText>(co.valmera.app.R.id.et_message)
        input.setText("   ")
        send.performClick()
        input.setText("Hello Ravi")
        send.performClick()
        waitFor { server.store.find("chatMessages") { true }.size == 1 }
        input.setText("Test on Friday")
        send.performClick()
        val list = window.findViewById<androidx.recyclerview.widget.RecyclerView>(co.valmera.app.R.id.rv_messages)
        waitFor { list.adapter?.itemCount == 2 }
        assertEquals(2, server.store.find("chatMessages") { true }.size)

        val conversation = server.store.find("conversations") { true }.single()
        assertEquals(2, conversation.getAsJsonObject("unread").get("202").asInt)
        assertEquals("Test on Friday", conversation.getAsJsonObject("lastMessage").get("message").asString)
    }
}
