/*
 * Lists the calls the chat window presenter makes on its screen: messages and their options, title
 * and member count, the unread badge, the blocked state, scrolling, clearing the input, toasts and
 * alerts.
 */
package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.ui.base.MvpView

/** What the chat window presenter asks of its screen. */
interface ChatWindowMvpView : MvpView {
    fun showMessage(message: String)
    fun showAlertDialog(type: Int, title: String, message: String)
    fun showTitle(title: String, participantCount: Int)
    fun showUnreadBadge(count: Int)
    fun showMessages(messages: List<MessageV2>)
    fun showMessageOptions(message: MessageV2)
    fun showMessageState(blocked: Boolean, title: String, subtitle: String, noChatText: String)
    fun scrollToPosition(position: Int, offset: Int)
    fun clearInput()
}
