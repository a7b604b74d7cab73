package co.valmera.app.ui.tutor.enquiry.details

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.base.MvpView

/** An enquiry's screen: its follow-ups loaded, its status changed, it deleted, its enquirer added to batches. */
interface EnquiryDetailsView : MvpView {
    fun onEnquiryActivitiesFetched(model: EnquiryListActivityModel?)
    fun onStatusUpdated(status: EnquiryStatus?) {}
    fun closeWithResult() {}
    fun onBatchesFetched(list: ArrayList<BatchBaseModel>?) {}
    fun onStudentAdded() {}
}
