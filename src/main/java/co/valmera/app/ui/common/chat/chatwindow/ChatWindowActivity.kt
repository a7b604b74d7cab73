package co.valmera.app.ui.common.chat.chatwindow

import android.os.Bundle
import android.content.Intent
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
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.utils.AppConstants
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * One conversation, by id (PARAM_CONVERSATION_ID) or with a user (Participant_Parcel, opened or started): its
 * messages, oldest first, and a box to send one; new messages arrive through the chat connection.
 */
class ChatWindowActivity : BaseActivity() {

    private lateinit var binding: ActivityChatWindowBinding
    private val disposables = CompositeDisposable()
    private val messages = ArrayList<MessageV2>()
    private var conversationId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatWindowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel")
        supportActionBar?.title = participant?.name
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.adapter = MessagesAdapter()
        binding.btnSend.setOnClickListener { send() }
        conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID")
        val app = application as ValmeraApplication
        load(if (conversationId.isNullOrEmpty() && participant != null) app.dataManager.openDirectChat(participant.userId)
             else app.dataManager.getMessages(conversationId))
        disposables.add(app.getSocketEvents().toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it is MessageSocketEvent && it.conversationId == conversationId) load(app.dataManager.getMessages(conversationId)) })
    }

    /** A group's window offers its members and name: editable for the group's admin, to read for the others. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (intent.getParcelableExtra<Conversation>("Conversation_Parcel")?.conversationType == 2)
            menu.add(Menu.NONE, R.id.option_1, Menu.NONE, R.string.label_group_info)
        return true
    }

    private fun openGroup(conversation: Conversation) {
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
            intent.getParcelableExtra<Conversation>("Conversation_Parcel")?.let { openGroup(it) }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun send() {
        val text = binding.etMessage.text.toString().trim()
        if (text.isEmpty() || conversationId == null) return
        binding.etMessage.setText("")
        load((application as ValmeraApplication).dataManager.sendMessage(conversationId, text))
    }

    /** Shows the conversation's messages as the server answered them, and marks them read. */
    private fun load(request: Single<MessageV2.ListResponse>) {
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                conversationId = response.conversationId
                messages.clear()
                messages.addAll(response.data.orEmpty())
                binding.rvMessages.adapter?.notifyDataSetChanged()
                binding.rvMessages.scrollToPosition(messages.size - 1)
                (application as ValmeraApplication).getChatSocketHelper()
                    .sendMessageStatus(conversationId, messages.lastOrNull()?.messageId, "read")
                setResult(RESULT_OK, intent.putExtra("EXT_TO_UPDATE_CONVERSTAION", true).putExtra("PARAM_CONVERSATION_ID", conversationId))
            }, { showError(R.string.api_default_error) }))
    }

    private inner class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = messages[position].senderName
            holder.itemView.findViewById<TextView>(android.R.id.text2).text = messages[position].message
        }
    }
}
