package co.valmera.app.ui.tutor.enquiry.list

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Lists the organisation's enquiries under the filters, saves one from the form, and lists the tutors a lead may go to. */
class EnquiryListPresenter<V : EnquiryListView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchEnquiries(filters: Map<String, String>) {
        callWithLoading(getDataManager().getEnquiries(filters)) { getMvpView().onEnquiriesFetched(it) }
    }

    /** Creates the enquiry, or with an [id] updates that one. */
    fun saveEnquiry(enquiry: Enquiry, id: Int?) {
        val request = if (id == null) getDataManager().createEnquiry(enquiry) else getDataManager().updateEnquiry(id, enquiry)
        callWithLoading(request) { getMvpView().onEnquirySaved(it) }
    }

    fun fetchAssignees() {
        callWithLoading(getDataManager().getEnquiryFilters()) { getMvpView().onAssigneesFetched(it.assignees) }
    }
}
