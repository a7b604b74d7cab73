/*
 * Shows one chat conversation through a ChatWindowPresenter from the injected factory, which calls
 * back through the ChatWindowMvpView methods here. onCreate opens a direct chat when only a
 * participant is given, or else loads the conversation by id. It also listens to the app's socket
 * events and reloads when a message arrives for this conversation. Messages show in a two-line
 * list anchored at the bottom; a long press asks the presenter for the options dialog, and the
 * chosen action goes back to it. Showing messages marks the last one read and sets a result naming
 * this conversation.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.AlertDialog
import android.os.Bundle
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import co.valmera.app.databinding.ActivityChatWindowBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.commands.AttachmentCommand
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils
import droidninja.filepicker.FilePicker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import javax.inject.Inject

/**
 * One conversation, by id (PARAM_CONVERSATION_ID) or with a user (Participant_Parcel, opened or started): its
 * messages, oldest first, a box to send one and a file to send; a long press offers delete, pin and report, and a
 * group's window its members. It runs through the presenter its factory makes; new messages arrive through the chat
 * connection.
 */
class ChatWindowActivity : BaseActivity(), ChatWindowMvpView {

    @Inject
    lateinit var presenterFactory: ChatWindowPresenterFactory<ChatWindowMvpView>
    private lateinit var presenter: ChatWindowPresenter<ChatWindowMvpView>
    private lateinit var binding: ActivityChatWindowBinding
    private val disposables = CompositeDisposable()
    private val messages = ArrayList<MessageV2>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must precede the factory read on the next line, and the view is attached
        // before any presenter call can call back into it.
        activityComponent.inject(this)
        presenter = presenterFactory.get()
        presenter.attachView(this)
        binding = ActivityChatWindowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel")
        supportActionBar?.title = participant?.name
        // stackFromEnd keeps the newest, last message at the bottom and lets a short list sit at
        // the foot of the screen.
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.adapter = MessagesAdapter()
        // The presenter trims the text, ignores blank text or a blocked chat, and clears the box
        // itself.
        binding.btnSend.setOnClickListener { presenter.sendMessage(binding.etMessage.text.toString()) }
        // Lets the user pick one document at most; the choice comes back in onActivityResult.
        binding.btnAttach.setOnClickListener { FilePicker.getInstance().setMaxCount(1).pickDocuments(this) }
        val conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID")
        // No conversation id but a participant opens or starts the one-to-one chat; otherwise the
        // id is loaded, as an empty string when absent.
        if (conversationId.isNullOrEmpty() && participant != null) presenter.openDirectChat(participant.userId)
        else presenter.loadConversation(conversationId.orEmpty())
        val app = application as ValmeraApplication
        // Only MessageSocketEvents for the conversation on screen trigger a reload; other events
        // and other conversations are ignored.
        disposables.add(app.getSocketEvents().toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                if (event is MessageSocketEvent) event.conversationId?.takeIf { it == presenter.getConversationId() }?.let { presenter.loadMessages(it) }
            })
    }

    /** A group's window offers its members and name: editable for the group's admin, to read for the others. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // isGroupChat stays false until the details load; showTitle calls invalidateOptionsMenu,
        // so the item appears once they arrive.
        if (presenter.isGroupChat()) menu.add(Menu.NONE, R.id.option_1, Menu.NONE, R.string.label_group_info)
        return true
    }

    private fun openGroup(conversation: Conversation) {
        // A conversation without permissions counts as non-admin; YES selects UI type 2, and any
        // other value selects 3.
        val admin = conversation.permissions?.isAdmin ?: AppConstants.TriState.NO.value
        startActivity(Intent(this, CreateGroupActivity::class.java)
            .putExtra(CreateGroupActivity.PARAM_UI_TYPE, if (admin == AppConstants.TriState.YES.value) 2 else 3)
            .putExtra(CreateGroupActivity.PARAM_CONVERSATION_ID, conversation.conversationId)
            .putExtra(CreateGroupActivity.PARAM_CONVERSATION, conversation)
            .putExtra(CreateGroupActivity.PARAM_IS_ADMIN, admin))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.option_1) {
            // Nothing opens before the conversation's details have loaded.
            presenter.getConversation()?.let { openGroup(it) }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** A picked document (request 234) is uploaded and sent; a cancelled pick sends nothing. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker returns the chosen documents as SELECTED_DOCS uris; only the first is used
        // and turned into a file path.
        val uri = data?.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")?.firstOrNull()
        val path = uri?.let { FileUtils.getPathFromUri(this, it.toString()) }
        // Every result reaches the presenter: send for RESULT_OK and cancel otherwise, with the
        // request code as the attachment type. Without a path, the presenter does nothing.
        presenter.onAttachmentSelected(if (resultCode == RESULT_OK) "send" else "cancel", AttachmentCommand(path?.let { File(it) }, requestCode))
    }

    override fun onDestroy() {
        // Disposing first keeps socket events from reaching the presenter after it detaches.
        disposables.dispose()
        presenter.onDetach()
        super.onDestroy()
    }

    override fun showAlertDialog(type: Int, title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }

    override fun showTitle(title: String, participantCount: Int) {
        supportActionBar?.title = title
        // Only a group chat shows a member count; a one-to-one chat clears the subtitle.
        supportActionBar?.subtitle = if (presenter.isGroupChat()) getString(R.string.n_members, participantCount) else null
        invalidateOptionsMenu()
    }

    /** The window marks every message it shows as read, so it shows no unread count. */
    override fun showUnreadBadge(count: Int) {
    }

    /** Shows the conversation's messages as the server answered them, and marks them read. */
    override fun showMessages(messages: List<MessageV2>) {
        // The adapter reads this list, so it is refilled in place rather than replaced.
        this.messages.clear()
        this.messages.addAll(messages)
        binding.rvMessages.adapter?.notifyDataSetChanged()
        // The last shown message is reported as read over the chat socket; an empty list sends a
        // null message id.
        val conversationId = presenter.getConversationId()
        (application as ValmeraApplication).getChatSocketHelper()
            .sendMessageStatus(conversationId, messages.lastOrNull()?.messageId, "read")
        // The flag and id ride on this activity's own intent as its result, so the opening screen
        // learns which conversation changed.
        setResult(RESULT_OK, intent.putExtra("EXT_TO_UPDATE_CONVERSTAION", true).putExtra("PARAM_CONVERSATION_ID", conversationId))
    }

    /** Delete for one's own message, pin or unpin, and report for another's. */
    override fun showMessageOptions(message: MessageV2) {
        val actions = ArrayList<String>()
        val labels = ArrayList<String>()
        // actions and labels grow in step, so the dialog's picked index names the same action in
        // both lists.
        if (presenter.isMessageDeletable(message)) { actions.add("delete"); labels.add(getString(R.string.delete)) }
        // Pin is always offered; it reads Unpin when pinned is 1, and the presenter flips the
        // request the same way.
        actions.add("pin"); labels.add(getString(if (message.pinned == 1) R.string.unpin else R.string.pin))
        if (presenter.canReportMessage(message)) { actions.add("report"); labels.add(getString(R.string.report)) }
        AlertDialog.Builder(this).setItems(labels.toTypedArray()) { _, which ->
            presenter.onMessageAction(message.messageId, actions[which], message, messages.indexOf(message), message.pinned)
        }.show()
    }

    override fun showMessageState(blocked: Boolean, title: String, subtitle: String, noChatText: String) {
        // A blocked chat disables typing, sending and attaching and shows the subtitle as a
        // message; false enables them again.
        binding.etMessage.isEnabled = !blocked
        binding.btnSend.isEnabled = !blocked
        binding.btnAttach.isEnabled = !blocked
        if (blocked) showMessage(subtitle)
    }

    override fun scrollToPosition(position: Int, offset: Int) {
        (binding.rvMessages.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, offset)
    }

    override fun clearInput() {
        binding.etMessage.setText("")
    }

    private inner class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = messages[position]
            // Pinned messages show a pinned marker after the sender's name.
            holder.itemView.findViewById<TextView>(android.R.id.text1).text =
                if (message.pinned == 1) message.senderName + " · " + getString(R.string.pinned) else message.senderName
            holder.itemView.findViewById<TextView>(android.R.id.text2).text = message.message
            holder.itemView.setOnLongClickListener {
                // An empty action makes the presenter open this message's options dialog.
                presenter.onMessageAction(message.messageId, "", message, position, message.pinned)
                true
            }
        }
    }
}
