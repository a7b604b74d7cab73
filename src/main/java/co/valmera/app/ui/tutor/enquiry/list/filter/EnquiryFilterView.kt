package co.valmera.app.ui.tutor.enquiry.list.filter

import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.MvpView

/** The enquiry filter screen: the filters that depend on the enquiries made so far. */
interface EnquiryFilterView : MvpView {
    fun onClassSubjectsLoaded(classSubjects: ArrayList<NameId>)
    fun onSourcesLoaded(sources: ArrayList<NameId>)
    fun onAssigneesLoaded(assignees: ArrayList<NameId>)
    fun hideSourceViews()
    fun hideClassSubViews()
    fun hideAssigneeViews()
    fun hideEmptyFilters()
}
