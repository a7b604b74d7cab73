package co.valmera.app.ui.tutor.enquiry.list.filter

import co.valmera.app.ui.base.BasePresenter2

/** Loads the enquiry filter's choices: class and subjects, sources and assignees, together or one kind at a time. */
interface MvpPresenter<V : EnquiryFilterView> : BasePresenter2<V> {
    fun fetchAllFilters()
    fun fetchClassSubjects()
    fun fetchSources()
    fun fetchAssignees()
}
