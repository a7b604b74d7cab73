/*
 * Loads three lists of conversations (chats, groups, tutors) through the same paged call, keyed by
 * a section name, plus the caretaker's tutor list and single-row refreshes. Each section has its
 * own entry in pages, more and loading, so paging one list never moves another's page. Results
 * reach the view only while it is attached, but the paging state moves forward either way. The
 * conversationType set through setConversationType is sent with every section's request.
 */
package co.valmera.app.ui.tutor.home.chatslist

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages the chats tab's three lists (chats, groups, tutors) from the chat server and picks the tutor to chat under. */
class ChatsListPresenter<V : ChatsListView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** 1 all chats, 2 student groups. */
    private var conversationType = 1
    /**
     * A section never fetched has no entries in these maps, so it reads as not loading, with more
     * to load, at page 1.
     */
    private val pages = HashMap<String, Int>()
    private val more = HashMap<String, Boolean>()
    private val loading = HashMap<String, Boolean>()

    fun setConversationType(type: Int) {
        conversationType = type
    }

    fun isGuest(): Boolean = isGuestUser()

    /** A caretaker allowed the chats of the tutors he looks after picks whose chats to see. */
    fun hasMultipleTutors(): Boolean = isTutor() && getDataManager().getIsCaretaker() == 1 && getDataManager().getCaretakerChatPermission() == 1

    fun getSocketToken(): String? = getDataManager().getAccessToken()

    fun getSocketUserId(): String = getDataManager().getUserId().toString()

    /**
     * The setters let the view mark a section as loading; fetch also sets and clears these same
     * flags.
     */
    fun isChatsLoading() = loading[CHATS] == true
    fun setChatsLoading(value: Boolean) = loading.set(CHATS, value)
    fun hasMoreChats() = more[CHATS] != false
    fun isGroupsLoading() = loading[GROUPS] == true
    fun setGroupsLoading(value: Boolean) = loading.set(GROUPS, value)
    fun hasMoreGroups() = more[GROUPS] != false
    fun isTutorsLoading() = loading[TUTORS] == true
    fun setTutorsLoading(value: Boolean) = loading.set(TUTORS, value)
    fun hasMoreTutors() = more[TUTORS] != false

    /**
     * Only the chats section sends the search text and hides the refresh indicator on success;
     * groups and tutors pass no query.
     */
    fun fetchConversations(refresh: Boolean, query: String?) = fetch(CHATS, refresh, query) { response, message ->
        getMvpView().hideRefreshing()
        getMvpView().onBottomSheetOptions(response.options)
        getMvpView().onChatsLoaded(refresh, response, message)
    }

    fun fetchGroups(refresh: Boolean) = fetch(GROUPS, refresh, null) { response, message ->
        getMvpView().onGroupsLoaded(refresh, response.conversationList ?: ArrayList(), message)
    }

    /**
     * The tutors section's rows go to onConversationsLoaded; onTutorsLoaded is fed by
     * fetchTutorList instead.
     */
    fun fetchTutors(refresh: Boolean) = fetch(TUTORS, refresh, null) { response, message ->
        getMvpView().onConversationsLoaded(refresh, response.conversationList ?: ArrayList(), message)
    }

    fun fetchTutorList() {
        getCompositeDisposable().add(getDataManager().getChatTutors()
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ if (isViewAttached) getMvpView().onTutorsLoaded(it.data.orEmpty()) }, { onFailed(it) }))
    }

    /** Reloads one conversation's row, e.g. after its window changed it. */
    fun refreshConversation(id: String?) {
        // Only the first conversation in the reply is used, and an empty reply passes null to the
        // view.
        getCompositeDisposable().add(getDataManager().getConversation(id)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ if (isViewAttached) getMvpView().onConversationUpdated(it.data?.conversationList?.firstOrNull()) },
                { onFailed(it) }))
    }

    private fun fetch(section: String, refresh: Boolean, query: String?,
                      onLoaded: (ConversationModelV2.ConversationResponse, String?) -> Unit) {
        // A refresh restarts only this section at page 1; the other sections keep their pages.
        if (refresh) pages[section] = 1
        val page = pages[section] ?: 1
        loading[section] = true
        val request: Single<ConversationModelV2> = getDataManager().getConversations(section, conversationType, query, page)
        getCompositeDisposable().add(request
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                loading[section] = false
                val response = it.data ?: ConversationModelV2.ConversationResponse()
                // A full page means more may follow: 20 rows keeps paging on, while 7 stops it. A
                // reply with no data counts as an empty page.
                more[section] = response.conversationList.orEmpty().size == PAGE_SIZE
                // Advanced only on success, from the page this call asked for; an error leaves it,
                // so the next call retries that page.
                pages[section] = page + 1
                if (isViewAttached) onLoaded(response, it.message)
            }, {
                loading[section] = false
                onFailed(it)
            }))
    }

    /**
     * Once the view has detached, errors are dropped; otherwise refreshing stops and handleError
     * gets the error, with any non-Retrofit error passed as null.
     */
    private fun onFailed(throwable: Throwable) {
        if (!isViewAttached) return
        getMvpView().hideRefreshing()
        handleError(throwable as? RetrofitException, null, null)
    }

    companion object {
        const val PAGE_SIZE = 20
        const val CHATS = "chats"
        const val GROUPS = "groups"
        const val TUTORS = "tutors"
    }
}
