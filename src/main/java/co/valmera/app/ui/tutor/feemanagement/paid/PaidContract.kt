/*
 * Declares the calls the paid list presenter makes on its screen: progress, batch filter choices,
 * each page of paid transactions, the paid summary and an empty-state retry.
 */
package co.valmera.app.ui.tutor.feemanagement.paid

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.payments.transactions.PaidSummaryModel
import co.valmera.app.ui.base.MvpView

/** The paid fee list as its presenter sees it. */
interface PaidView : MvpView {
    fun showProgress()
    fun hideProgress()
    fun setBatches(batches: List<BatchList>)
    fun showTransactions(transactionArrayList: ArrayList<FeeTransaction>)
    fun showPaidSummary(paidSummaryModel: PaidSummaryModel)
    fun onEmptyStateRetry()
}
