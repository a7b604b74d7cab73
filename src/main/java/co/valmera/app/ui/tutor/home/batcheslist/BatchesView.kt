package co.valmera.app.ui.tutor.home.batcheslist

import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.ui.base.MvpView

/** A screen that lists the tutor's batches page by page. */
interface BatchesView : MvpView {
    fun showProgress()
    fun hideProgress()
    fun showBatches(totalBatches: BatchesListingModel.TotalBatchesNew, refresh: Boolean)
    fun isNotRefreshing(): Boolean
}
