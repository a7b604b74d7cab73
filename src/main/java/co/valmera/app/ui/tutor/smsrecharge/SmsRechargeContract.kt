/*
 * Declares the calls between the recharge screen and its presenter: the presenter fetches SMS or
 * live-class details and books recharges, and the view receives the data and the success
 * callbacks.
 */
package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.ui.base.MvpView

/** The SMS or live-class recharge screen as its presenter sees it. */
interface SmsRechargeView : MvpView {
    fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?)
    fun onSmsRechargeSuccess()
    fun showLiveStreamData(liveStreamData: LiveStreamResponseModel)
    fun onLiveRechargeSuccess()
}

interface SmsRechargeMvpPresenter<V : SmsRechargeView> : BasePresenter2<V> {
    fun shouldRedirectToHelp(): Boolean
    fun hasRechargePermission(): Boolean
    fun getCurrentUser(): UserBaseModel
    fun fetchSmsDetails()
    fun fetchLiveStreamDetails()
    /**
     * The shown presenter sends count, or hours for live-class recharges, under the same "count"
     * key.
     */
    fun rechargeSms(razorpayId: String, amount: Long, count: Long)
    fun rechargeLiveStream(razorpayId: String, amount: Long, hours: Long)
}
