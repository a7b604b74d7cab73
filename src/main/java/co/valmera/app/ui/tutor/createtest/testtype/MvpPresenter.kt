package co.valmera.app.ui.tutor.createtest.testtype

import co.valmera.app.ui.base.BasePresenter2

/** The test type step's presenter: the batch picker's list. */
interface MvpPresenter<V : MvpView> : BasePresenter2<V> {
    fun loadBatches()
}
