package co.valmera.app.ui.tutor.feemanagement.feerecord

import co.valmera.app.ui.base.MvpView

/** The new fee record form as its presenter sees it. */
interface FeeRecordView : MvpView {
    fun closeScreen()
}
