package co.valmera.app.ui.tutor.createtest.testtype

import co.valmera.app.data.model.base.BatchBaseModel

/** The test type step as its presenter sees it. */
interface MvpView : co.valmera.app.ui.base.MvpView {
    fun showProgress()
    fun hideProgress()
    fun onBatchesLoaded(response: ArrayList<BatchBaseModel>)
}
