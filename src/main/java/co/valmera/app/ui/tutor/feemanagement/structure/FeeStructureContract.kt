package co.valmera.app.ui.tutor.feemanagement.structure

import co.valmera.app.data.model.batch.list.GetBatchesModel
import co.valmera.app.ui.base.MvpView

/** The fee structure form as its presenter sees it. */
interface FeeStructureView : MvpView {
    fun onBatchesLoaded(batchesModel: GetBatchesModel.BatchesModel)
    fun onFinish()
}
