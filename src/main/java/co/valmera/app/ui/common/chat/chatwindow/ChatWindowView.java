/*
 * Declares the operations the chat window's counterpart must offer: conversation loading and
 * titles, participants and unread counts, message lists and per-message actions, pinning, abuse
 * reports, attachment upload and media paths, and the toasts, dialogs and snackbars shown to the
 * user. It extends BasePresenter2 with the view type V, so implementers also carry that base
 * contract. Only signatures are given here, so behaviour, threading and null handling are left to
 * each implementation.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;

import co.valmera.app.ui.common.chat.commands.AttachmentCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import co.valmera.app.ui.base.MvpView;
import co.valmera.app.ui.base.BasePresenter2;

public interface ChatWindowView<V extends MvpView> extends BasePresenter2<V> {

    void addParticipant(DbParticipant participant);

    Conversation getConversation();

    void onConversationLoaded(Conversation conversation);
    void showConversationTitle(String conversationTitle);
    DbParticipant getSelfParticipant();
    int getMessageCount();
    void updateParticipants(String conversationId, List<String> participants);

    int getUnreadCount();
    String getMessageSummary(MessageV2 message);

    /**
     * A single action call carries both the message id and the MessageV2 itself, along with its
     * list position and a pinned flag passed as an int.
     */
    void onMessageAction(String messageId, String action, MessageV2 message, int position, int pinned);

    boolean isGroupChat();
    boolean isBlocked();


    void showLoading(String loadingMessage);

    void showErrorToast(String errorMessage);
    void showToast(String toastMessage);
    void showAlertDialog(int dialogType, String title, String message);

    String formatTimestamp(String formattedDate);;
    void showParticipantCount(String conversationTitle, int participantCount);

    void setUnreadBadge(int unreadCount);

    void showMessageOptions(MessageV2 message);

    /**
     * The block state and three display texts arrive together, so one call is enough to switch the
     * empty or blocked message area.
     */
    void showMessageState(boolean isBlocked, String titleText, String subtitleText, String noChatText);

    void showSnackbarMessage(boolean isMessage, String successTitle, String errorTitle);

    String sanitizeInput(String input);

    void clearInput();

    void updateMessageList(ArrayList<DbMessage> dbMessages);

    void scrollToMessage(String s, int offset, int topOffset);

    boolean isChatEnabled();

    String formatFileName(String filename);

    String getSenderName(String senderId);

    String decodeMessageText(String messageText);

    boolean canReportMessage(MessageV2 message);

    void submitAbuseReport(ReportAbusiveChat reportAbusiveChat);

    void onPinnedMessageUpdated(String messageToPin, String action);

    boolean isMessageDeletable(MessageV2 message);

    void onAttachmentSelected(String action, AttachmentCommand command);

    String getConversationId();

    /**
     * The upload call needs the file, an int attachment type, the target conversation id, an
     * album-video flag and the parent message details all at once.
     */
    void uploadAttachment(File file, int attachmentType, String conversationId, boolean albumVideo, ParentMessageDetails parentDetails);

    /**
     * buildMediaPath and resolveMediaUrl are both String-to-String mappings: one works on an
     * upload response and the other on a URL.
     */
    String buildMediaPath(String uploadResponse);

    String resolveMediaUrl(String url);

}
