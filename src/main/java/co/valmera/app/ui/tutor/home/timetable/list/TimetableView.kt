package co.valmera.app.ui.tutor.home.timetable.list

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.timetable.TimetableEvent
import co.valmera.app.ui.base.MvpView

/** The timetable: a day's events, and the test links in them. */
interface TimetableView : MvpView {
    fun loadInitialEvents()
    fun showEvents(events: ArrayList<TimetableEvent>?, date: String?, isPaginated: Boolean?)
    fun onEventDeleted()
    fun onTestLinkClicked(link: TestLinkModel.TestLink?, model: TestBaseModel?)
}
