/*
 * Holds one conversation's state for the chat window: its id and details, known members by user
 * id, the last loaded messages and whether sending is blocked. Every request goes through call,
 * which works on the io scheduler, delivers on the ui scheduler and skips the result if the view
 * has detached. Sends, deletes and pins reload the whole list, and showList replaces the local
 * messages, shows them and scrolls to the last one. Most actions need conversationId, so
 * loadConversation or openDirectChat must run first.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.text.Html
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.ParentMessageDetails
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.common.chat.commands.AttachmentCommand
import co.valmera.app.utils.FileUploadTask
import co.valmera.app.utils.UploadCallback
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * One conversation for the chat window: its messages (load, send, delete, pin, report, files), its members and
 * title, over the app's chat endpoints. A send refused with 403 (replies turned off) blocks the input.
 */
class ChatWindowPresenter<V : ChatWindowMvpView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), ChatWindowView<V> {

    private var conversation: Conversation? = null
    private var conversationId: String? = null
    private val participants = LinkedHashMap<Int, DbParticipant>()
    private val messages = ArrayList<MessageV2>()
    private var blocked = false
    /** scheme://host[:port] of the server files were uploaded to. */
    private var mediaOrigin = ""

    fun loadMessages(id: String) {
        // Set before the request, so pushed messages for this id are recognised while it loads.
        conversationId = id
        call(getDataManager().getMessages(id)) { showList(it) }
    }

    /** The conversation's name and kind from the server (a group's with its members), then its messages. */
    fun loadConversation(id: String) {
        loadMessages(id)
        loadDetails(id)
    }

    private fun loadDetails(id: String) {
        call(getDataManager().getConversation(id)) { response ->
            val loaded = response.data?.conversationList?.firstOrNull() ?: return@call
            onConversationLoaded(loaded)
            // For a group, the members are fetched and the title is shown again, so its subtitle
            // counts them.
            if (isGroupChat()) call(getDataManager().getParticipants(id, "", 1)) { members ->
                members.participantsResponse?.participantList.orEmpty().forEach {
                    // Only id and name are kept; a member already known under the same id is
                    // replaced.
                    addParticipant(DbParticipant().apply { userId = it.userId; name = it.name })
                }
                showConversationTitle(loaded.conversationName)
            }
        }
    }

    /** The one-to-one conversation with the user, started if need be. */
    fun openDirectChat(userId: Int) = call(getDataManager().openDirectChat(userId)) {
        showList(it)
        // Details are fetched with the id the server returned, since the caller had only a user
        // id.
        loadDetails(it.conversationId)
    }

    fun sendMessage(text: String) {
        val clean = sanitizeInput(text)
        // Blank text, a blocked chat or no conversation id sends nothing, and the box keeps its
        // text.
        if (clean.isEmpty() || !isChatEnabled()) return
        clearInput()
        // true marks this as a send, so a 403 blocks the input instead of going to the usual error
        // handling.
        call(getDataManager().sendMessage(conversationId, clean), true) { showList(it) }
    }

    private fun showList(response: MessageV2.ListResponse) {
        conversationId = response.conversationId
        messages.clear()
        messages.addAll(response.data.orEmpty())
        getMvpView().showMessages(messages)
        // An empty list skips the scroll; otherwise the view scrolls to the newest message with no
        // offset.
        scrollToMessage(messages.lastOrNull()?.messageId ?: return, 0, 0)
    }

    private fun <T : Any> call(request: Single<T>, isSend: Boolean = false, onDone: (T) -> Unit) {
        // A successful result is used only while the view is attached.
        getCompositeDisposable().add(request
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ if (isViewAttached) onDone(it) }, {
                val error = it as? RetrofitException
                // A 403 on a send blocks the chat, titled with the conversation name and showing
                // the error text; other failures, and 403s from other requests, go to the shared
                // error handler.
                if (isSend && error?.code == 403) showMessageState(true, conversation?.conversationName.orEmpty(), error.message.orEmpty(), "")
                else if (isViewAttached) handleError(error, null, null)
            }))
    }

    override fun addParticipant(participant: DbParticipant) {
        // Keyed by user id, so adding the same user again updates the entry rather than
        // duplicating it.
        participants[participant.userId] = participant
    }

    override fun getConversation(): Conversation? = conversation

    override fun onConversationLoaded(conversation: Conversation) {
        this.conversation = conversation
        conversationId = conversation.conversationId
        showConversationTitle(conversation.conversationName)
    }

    /**
     * The count is the members known so far, 0 until a group's list has loaded.
     */
    override fun showConversationTitle(conversationTitle: String) = showParticipantCount(conversationTitle, participants.size)

    override fun getSelfParticipant(): DbParticipant = DbParticipant().apply {
        userId = getDataManager().getUserId()
        name = getDataManager().getUserName()
    }

    override fun getMessageCount() = messages.size

    /** Keeps the members whose ids the conversation now lists. */
    override fun updateParticipants(conversationId: String, participants: List<String>) {
        if (conversationId != this.conversationId) return
        // Ids that don't parse are skipped, and unknown ids are not added; known 4, 7 and 9 with
        // the list "4", "9", "x" leaves 4 and 9.
        this.participants.keys.retainAll(participants.mapNotNull { it.toIntOrNull() }.toSet())
        showConversationTitle(conversation?.conversationName.orEmpty())
    }

    override fun getUnreadCount() = conversation?.unreadMessageCount ?: 0

    /**
     * In a group the summary is the sender's name, a colon and the decoded text; otherwise it is
     * the text alone.
     */
    override fun getMessageSummary(message: MessageV2): String =
        if (isGroupChat()) "${message.senderName}: ${decodeMessageText(message.message)}" else decodeMessageText(message.message)

    /** "delete" (own messages), "pin"/"unpin", "report" (others' messages); anything else opens the options. */
    override fun onMessageAction(messageId: String, action: String, message: MessageV2, position: Int, pinned: Int) {
        // Delete and report check ownership again before calling; a pin flips by the current
        // pinned value.
        when (action) {
            "delete" -> if (isMessageDeletable(message)) call(getDataManager().deleteMessage(conversationId, messageId)) { loadMessages(conversationId!!) }
            "pin" -> onPinnedMessageUpdated(messageId, if (pinned == 1) "unpin" else "pin")
            "report" -> if (canReportMessage(message)) submitAbuseReport(ReportAbusiveChat(conversationId, messageId, action))
            else -> showMessageOptions(message)
        }
    }

    /**
     * With no details loaded yet, no conversation counts as a group.
     */
    override fun isGroupChat() = conversation?.conversationType == 2

    override fun isBlocked() = blocked

    override fun showLoading(loadingMessage: String) = getMvpView().showLoading()

    override fun showErrorToast(errorMessage: String) = getMvpView().onError(errorMessage)

    override fun showToast(toastMessage: String) = getMvpView().showMessage(toastMessage)

    override fun showAlertDialog(dialogType: Int, title: String, message: String) = getMvpView().showAlertDialog(dialogType, title, message)

    /** Epoch millis as a date and time; other text stays as it is. */
    override fun formatTimestamp(formattedDate: String): String =
        formattedDate.toLongOrNull()?.let { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(it)) } ?: formattedDate

    override fun showParticipantCount(conversationTitle: String, participantCount: Int) =
        getMvpView().showTitle(conversationTitle, participantCount)

    override fun setUnreadBadge(unreadCount: Int) {
        conversation?.unreadMessageCount = unreadCount
        getMvpView().showUnreadBadge(unreadCount)
    }

    override fun showMessageOptions(message: MessageV2) = getMvpView().showMessageOptions(message)

    override fun showMessageState(isBlocked: Boolean, titleText: String, subtitleText: String, noChatText: String) {
        // While blocked, isChatEnabled is false, so sends stop before reaching the server.
        blocked = isBlocked
        getMvpView().showMessageState(isBlocked, titleText, subtitleText, noChatText)
    }

    override fun showSnackbarMessage(isMessage: Boolean, successTitle: String, errorTitle: String) =
        getMvpView().showMessage(if (isMessage) successTitle else errorTitle)

    override fun sanitizeInput(input: String) = input.trim()

    override fun clearInput() = getMvpView().clearInput()

    /** Pushed messages reload the conversation when one of them is in it. */
    override fun updateMessageList(dbMessages: ArrayList<DbMessage>) {
        val id = conversationId ?: return
        // Only a pushed message in this conversation triggers a reload; others are ignored.
        if (dbMessages.any { it.conversationId == id }) loadMessages(id)
    }

    override fun scrollToMessage(s: String, offset: Int, topOffset: Int) {
        val position = messages.indexOfFirst { it.messageId == s }
        if (position >= 0) getMvpView().scrollToPosition(position, offset + topOffset)
    }

    override fun isChatEnabled() = !blocked && conversationId != null

    /**
     * Keeps what follows the last slash and precedes any query; "a/b/report.pdf?x=1" gives
     * "report.pdf".
     */
    override fun formatFileName(filename: String) = filename.substringAfterLast('/').substringBefore('?')

    override fun getSenderName(senderId: String): String {
        val id = senderId.toIntOrNull()
        if (id == getDataManager().getUserId()) return getSelfParticipant().name.orEmpty()
        // The user's own id gets their stored name; others come from known members, then from any
        // loaded message they sent, else an empty string.
        return id?.let { participants[it] }?.name ?: messages.firstOrNull { it.createdBy == id }?.senderName.orEmpty()
    }

    /**
     * fromHtml turns markup into plain text: tags are dropped and entities such as &amp; become
     * their characters.
     */
    @Suppress("DEPRECATION")
    override fun decodeMessageText(messageText: String?): String = Html.fromHtml(messageText.orEmpty()).toString()

    /**
     * Only others' messages can be reported, and by isMessageDeletable only one's own can be
     * deleted.
     */
    override fun canReportMessage(message: MessageV2) = message.createdBy != getDataManager().getUserId()

    override fun submitAbuseReport(reportAbusiveChat: ReportAbusiveChat) =
        call(getDataManager().reportMessage(reportAbusiveChat)) { showToast(it.get("message").asString) }

    override fun onPinnedMessageUpdated(messageToPin: String, action: String) =
        call(getDataManager().pinMessage(conversationId, messageToPin, action)) {
            showToast(it.get("message").asString)
            // The list is reloaded to show the new pin state.
            loadMessages(conversationId!!)
        }

    override fun isMessageDeletable(message: MessageV2) = message.createdBy == getDataManager().getUserId()

    /** A picked file goes up and is sent as a message; "cancel" or no file does nothing. */
    override fun onAttachmentSelected(action: String, command: AttachmentCommand) {
        val file = command.file ?: return
        // The file is not uploaded while there is no conversation id.
        if (action != "cancel") uploadAttachment(file, command.type, conversationId ?: return, false, null)
    }

    override fun getConversationId(): String? = conversationId

    /** Sends the uploaded file's link, quoting the message it answers. */
    override fun uploadAttachment(file: File, attachmentType: Int, conversationId: String, albumVideo: Boolean, parentDetails: ParentMessageDetails?) {
        showLoading(formatFileName(file.path))
        FileUploadTask(file, getDataManager()).apply {
            setUploadCallback(object : UploadCallback {
                override fun onProgress(progress: Long) {}
                override fun onSuccess(attachment: Attachment) {
                    getMvpView().hideLoading()
                    mediaOrigin = attachment.url.substringBefore("://") + "://" + attachment.url.substringAfter("://").substringBefore('/')
                    val link = resolveMediaUrl(buildMediaPath(attachment.url))
                    // A reply adds a line "> sender: message" before the file; without a parent,
                    // nothing is quoted.
                    val quote = parentDetails?.let { "> ${it.senderName}: ${it.message}\n" }.orEmpty()
                    // The message is the quote, the file's name, a newline and the link, sent like
                    // typed text, so a 403 blocks the chat here too.
                    call(getDataManager().sendMessage(conversationId, quote + formatFileName(file.path) + "\n" + link), true) { showList(it) }
                }
                override fun onError(exception: Exception) {
                    getMvpView().hideLoading()
                    // A failed upload hides the loader and shows the exception's message, or an
                    // empty one if it has none.
                    showErrorToast(exception.message.orEmpty())
                }
            })
        }.execute()
    }

    /** The path of an uploaded file's address. */
    override fun buildMediaPath(uploadResponse: String) =
        if (uploadResponse.contains("://")) "/" + uploadResponse.substringAfter("://").substringAfter('/', "") else uploadResponse

    /** A path is resolved against the server files were uploaded to. */
    override fun resolveMediaUrl(url: String) = if (url.contains("://")) url else mediaOrigin + "/" + url.trimStart('/')
}
