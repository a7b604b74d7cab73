package co.valmera.app.ui.student.batchdetails

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.ui.base.MvpView

/** A student's or parent's batch screen as its presenter drives it. */
interface BatchDetailsView : MvpView {
    fun onBatchDetailsLoaded(batch: BatchList)
    fun onTabsOrderReceived(response: BatchTabsOrderSettings)
    fun onResourceStatusLoaded(response: ResourceStatusResponseModel)
}
