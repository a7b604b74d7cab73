/*
 * Runs the group screen's backend calls and tells CreateGroupView what changed. Every request goes
 * through call, which shows the loader, runs on io and delivers on ui. On success it hides the
 * loader and runs that request's step; on failure it clears the loading flag, hides the loader and
 * passes the error to handleError. Members load in pages: page, loading and nextPage carry paging
 * between fetchParticipants calls, and the view reads isLoading and hasNextPage to decide whether
 * to ask for more.
 */
package co.valmera.app.ui.common.chatV2.groupchat

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Makes a group chat and manages its members (pages with search, replies on/off, removal) and its name. */
class CreateGroupPresenter<V : CreateGroupView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * The next page to request, counted from 1; it moves on after each successful page and goes
     * back to 1 only for a first-page fetch.
     */
    private var page = 1
    private var loading = false
    private var nextPage = true

    fun isLoading() = loading

    fun setLoading(value: Boolean) {
        loading = value
    }

    fun hasNextPage() = nextPage

    fun isAdminUser() = isSubAdmin()

    /**
     * An owner is a tutor who is not a sub-admin, so isOwnerUser and isAdminUser are never both
     * true.
     */
    fun isOwnerUser() = isTutor() && !isSubAdmin()

    fun getCurrentUser(): UserBaseModel = currentUserModel

    fun fetchParticipants(firstPage: Boolean, conversationId: String, query: String) {
        if (firstPage) page = 1
        loading = true
        call(getDataManager().getParticipants(conversationId, query, page)) { response ->
            val list = response.participantsResponse?.participantList ?: ArrayList()
            // Members loaded so far. For example, page 3 with 7 rows gives 2 * 20 + 7 = 47, and a
            // next page exists only while that is below totalCount; a missing count counts as 0,
            // so there is no next page.
            val loaded = (page - 1) * PAGE_SIZE + list.size
            nextPage = loaded < (response.participantsResponse?.totalCount ?: 0)
            page++
            getMvpView().showParticipants(response, firstPage, list)
        }
    }

    /** The new group's id comes back through onConversationRemoved, the view's one exit after a change. */
    fun createGroup(type: Int, name: String, userIds: ArrayList<Int>) =
        call(getDataManager().createGroup(type, name, userIds)) {
            getMvpView().onConversationRemoved(it.getAsJsonObject("data").get("conversationId").asString)
        }

    fun updateGroupName(conversationId: String, name: String) =
        call(getDataManager().updateGroupName(conversationId, name)) { getMvpView().onGroupNameUpdated(name) }

    fun updateReplyPermission(conversationId: String, userId: Int, canReply: Int) =
        call(getDataManager().updateReplyPermission(conversationId, userId, canReply)) { getMvpView().reloadParticipants() }

    fun removeParticipant(conversationId: String, userId: Int) =
        call(getDataManager().removeParticipant(conversationId, userId)) { getMvpView().reloadParticipants() }

    private fun <T : Any> call(request: Single<T>, onDone: (T) -> Unit) {
        getMvpView().showLoading()
        getCompositeDisposable().add(request
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideLoading()
                onDone(it)
            }, {
                loading = false
                getMvpView().hideLoading()
                handleError(it as? RetrofitException, null, null)
            }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
