package co.valmera.app.ui.tutor.createbatch.selectstudents

import co.valmera.app.ui.base.BasePresenter2

/** Fetches the current students of a batch to pick from. */
interface MvpPresenter<V : MvpView> : BasePresenter2<V> {
    fun fetchStudentList(batchCode: String?)
}
