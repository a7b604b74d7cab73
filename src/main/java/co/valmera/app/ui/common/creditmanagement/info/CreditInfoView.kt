/*
 * The coin-earning info screen shows either the loaded info, which may be null, or a generic
 * error.
 */
package co.valmera.app.ui.common.creditmanagement.info

import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.ui.base.MvpView

interface CreditInfoView : MvpView {
    fun showError()
    fun showCreditInfo(creditInfo: CreditInfo?)
}
