/*
 * Loads the dashboard and a batch's tests through one helper, run. It shows progress and
 * subscribes on the io scheduler. On the ui scheduler it hides progress, then either hands the
 * result to the view or routes the error. dataLoaded turns true on the first successful dashboard
 * and stays true.
 */
package co.valmera.app.ui.student.dashboard

import android.content.Context
import android.net.ConnectivityManager
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the student's (or the parent's child's) dashboard and the tests of the batch picked on it. */
class DashboardPresenter<V : StudentDashboardView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var dataLoaded = false

    /** True once a dashboard has arrived. */
    fun isDataLoaded() = dataLoaded

    fun isNetworkConnected(): Boolean {
        // A view without a context, or no connectivity service, counts as offline.
        val manager = getMvpView().getViewContext()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun detachView() = onDetach()

    fun fetchDashboard() = run(getDataManager().getStudentDashboard(getDataManager().getAccessToken())) {
        dataLoaded = true
        getMvpView().onDashboardLoaded(it)
    }

    /**
     * Only the data part of the response reaches the view; a null batch code is passed on
     * unchanged.
     */
    fun fetchBatchTests(batchCode: String?) =
        run(getDataManager().getStudentBatchTests(getDataManager().getAccessToken(), batchCode)) { getMvpView().onTestsLoaded(it.data) }

    private fun <T : Any> run(call: Single<T>, onDone: (T) -> Unit) {
        getMvpView().showProgress()
        getCompositeDisposable().add(call
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ result ->
                getMvpView().hideProgress()
                onDone(result)
            }, { error ->
                getMvpView().hideProgress()
                // Retrofit errors go to handleError; any other error shows its message on the
                // view.
                if (error is RetrofitException) handleError(error, null, null) else getMvpView().onError(error.message)
            }))
    }
}
