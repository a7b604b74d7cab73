package co.valmera.app.ui.tutor.feemanagement.upcoming

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.payments.transactions.UpcomingSummaryModel
import co.valmera.app.ui.base.MvpView

/** The upcoming (and unpaid) fee list as its presenter sees it. */
interface UpcomingView : MvpView {
    fun onSummaryFetched(upcomingSummaryModel: UpcomingSummaryModel)
    fun onTransactionsFetched(arrayList: ArrayList<FeeTransaction>)
    fun onBatchesFetched(list: List<BatchList>)
}
