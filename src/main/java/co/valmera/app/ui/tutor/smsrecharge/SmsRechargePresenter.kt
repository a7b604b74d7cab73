package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the SMS or live-class credits and their price, and books a recharge once its payment went through. */
class SmsRechargePresenter<V : SmsRechargeView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), SmsRechargeMvpPresenter<V> {

    /** International organisations buy credits through support, so their users are sent to help instead. */
    override fun shouldRedirectToHelp(): Boolean = organizationDetails?.isInternational == 1

    /** Only the institute's tutors buy credits. */
    override fun hasRechargePermission(): Boolean = isTutor()

    override fun getCurrentUser(): UserBaseModel = getDataManager().getCurrentUser()

    override fun fetchSmsDetails() = callWithLoading(getDataManager().getSmsDetails()) { getMvpView().showSmsDetails(it.data) }

    override fun fetchLiveStreamDetails() = callWithLoading(getDataManager().getLiveStreamDetails()) { getMvpView().showLiveStreamData(it) }

    override fun rechargeSms(razorpayId: String, amount: Long, count: Long) =
        callWithLoading(getDataManager().rechargeSms(body(razorpayId, amount, count))) { getMvpView().onSmsRechargeSuccess() }

    override fun rechargeLiveStream(razorpayId: String, amount: Long, hours: Long) =
        callWithLoading(getDataManager().rechargeLiveStream(body(razorpayId, amount, hours))) { getMvpView().onLiveRechargeSuccess() }

    private fun body(paymentId: String, amount: Long, count: Long) = JsonObject().apply {
        addProperty("razorpayId", paymentId)
        addProperty("amount", amount)
        addProperty("count", count)
    }
}
