package co.valmera.app.ui.common.creditmanagement

import co.valmera.app.data.model.credit.CreditsHistory
import co.valmera.app.ui.base.MvpView

/** The coins screen as its presenter sees it. */
interface MyVideosViewModel : MvpView {
    fun showCreditsHistory(totalCoins: String?, creditsHistory: ArrayList<CreditsHistory>?)
    fun setRedeemInfo(minCoins: Int, redeemPercent: String?)
}
