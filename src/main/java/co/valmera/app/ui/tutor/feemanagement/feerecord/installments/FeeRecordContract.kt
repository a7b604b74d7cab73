/*
 * Declares what the instalments screen and its presenter call on each other. The presenter owns
 * the fee record, its instalments and the selection, and computes the amounts. It reports back
 * through refresh, empty state, messages, closing, or opening a created record.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import androidx.annotation.StringRes
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.ui.base.MvpView

/** A fee record's instalments screen as its presenter sees it. */
interface FeeRecordMvpView : MvpView {
    fun refreshFeeRecord()
    fun showEmptyState()
    fun showMessage(@StringRes resId: Int)
    fun closeScreen()
    fun openCreatedRecord(feeRecord: FeeRecord)
}

interface FeeRecordMvpPresenter<V : FeeRecordMvpView> : BasePresenter2<V> {
    fun isAllSelected(): Boolean
    fun getInstalments(): ArrayList<FeeRecordInstalment>?
    fun getFeeRecord(): FeeRecord?
    fun setSelectAll(selectAll: Boolean)
    fun setFeeRecord(feeRecord: FeeRecord?)
    fun setInstalments(instalments: ArrayList<FeeRecordInstalment>?)
    /**
     * Each server call takes the caretaker tutor id; the screen passes presenter.caretakerTutorId.
     */
    fun fetchFeeRecord(caretakerId: Int)
    fun updateFeeRecord(caretakerId: Int)
    fun deleteFeeRecord(caretakerId: Int)
    fun createFeeRecord(caretakerId: Int)
    fun getPaidAmountWithTax(): Double
    fun getDueAmount(): Double
    fun getUnpaidInstalmentsAmount(): Double
}
