/*
 * Requests a leaderboard from the DataManager on the io scheduler. It delivers the result on the
 * ui scheduler to the attached LeaderBoardView, with loading shown around the call.
 */
package co.valmera.app.ui.common.leaderboard

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads one leaderboard tab; ids of -1 are left out of the request. */
class LeaderBoardPresenter<V : LeaderBoardView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchLeaderboard(scope: String, testId: Int, batchTestId: Int, contentId: Int, courseId: Int, limit: Int) {
        // -1 becomes null for every id and for limit: testId 7 with batchTestId -1 sends 7 and
        // null.
        fun orNull(id: Int) = if (id == -1) null else id
        getMvpView().showLoading()
        // Both callbacks first check isViewAttached and drop a late result instead of calling a
        // detached view. An error that is not a RetrofitException reaches handleError as null.
        getCompositeDisposable().add(getDataManager().getLeaderboard(
            scope, orNull(testId), orNull(batchTestId), orNull(contentId), orNull(courseId), orNull(limit))
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ response ->
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().showLeaderboard(response.data)
            }) {
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                handleError(it as? RetrofitException, null, null)
            })
    }
}
