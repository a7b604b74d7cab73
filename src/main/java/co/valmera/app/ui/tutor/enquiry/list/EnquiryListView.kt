package co.valmera.app.ui.tutor.enquiry.list

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.ui.base.MvpView

/** The enquiry list, the enquiry form's host and the lead picker: each takes the answers it asked for. */
interface EnquiryListView : MvpView {
    fun onEnquiriesFetched(enquiries: ArrayList<Enquiry>) {}
    fun onEnquirySaved(enquiry: Enquiry) {}
    fun onAssigneesFetched(assignees: ArrayList<NameId>) {}
}
