/*
 * Loads the enquiry filter data that depends on existing enquiries and hands each part to the
 * filter screen. Every fetch method makes the same single request on the io scheduler, delivers
 * the answer on the ui scheduler, and differs only in what it does with that answer.
 * fetchAllFilters pushes all three lists and then asks the view to hide the empty ones. Each
 * single-list method instead hides its own filter's views when that list is empty. The
 * subscription goes into the composite disposable, and failures go to handleError.
 */
package co.valmera.app.ui.tutor.enquiry.list.filter

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.enquiry.EnquiryFilters
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

class EnquiryFilterPresenter<V : EnquiryFilterView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), MvpPresenter<V> {

    private fun fetch(onLoaded: (EnquiryFilters) -> Unit) {
        getCompositeDisposable().add(getDataManager().getEnquiryFilters()
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ onLoaded(it) }, { handleError(it as? RetrofitException, null, null) }))
    }

    override fun fetchAllFilters() = fetch {
        getMvpView().onClassSubjectsLoaded(it.classSubjects)
        getMvpView().onSourcesLoaded(it.sources)
        getMvpView().onAssigneesLoaded(it.assignees)
        // Runs after the three lists are delivered, so the view can judge which ones came back
        // empty.
        getMvpView().hideEmptyFilters()
    }

    override fun fetchClassSubjects() = fetch {
        if (it.classSubjects.isEmpty()) getMvpView().hideClassSubViews() else getMvpView().onClassSubjectsLoaded(it.classSubjects)
    }

    override fun fetchSources() = fetch {
        if (it.sources.isEmpty()) getMvpView().hideSourceViews() else getMvpView().onSourcesLoaded(it.sources)
    }

    override fun fetchAssignees() = fetch {
        if (it.assignees.isEmpty()) getMvpView().hideAssigneeViews() else getMvpView().onAssigneesLoaded(it.assignees)
    }
}
