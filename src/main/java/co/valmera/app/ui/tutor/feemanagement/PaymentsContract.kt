package co.valmera.app.ui.tutor.feemanagement

import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.ui.base.BasePresenter2

/** The fee screen as its presenter sees it: the tutors the user may view fees for. */
interface MvpView : co.valmera.app.ui.base.MvpView {
    fun onTutorsFetched(getTutorsModel: GetTutorsModel)
}

interface MvpPresenter<V : MvpView> : BasePresenter2<V> {
    fun fetchTutors()
    fun saveTutorId(tutorId: Int)
    fun getSelectedTutorId(): Int
}
