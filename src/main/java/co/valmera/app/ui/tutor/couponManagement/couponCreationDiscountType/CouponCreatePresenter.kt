package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.request
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import javax.inject.Inject

/** The first create step: loads a coupon to edit and checks the discount and the validity times. */
class CouponCreatePresenter<V : CouponCreateView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    @get:JvmName("dataManagerValue")
    val dataManager: DataManager get() = getDataManager()

    fun getCouponDetails(code: String) {
        request(getDataManager().getCoupon(code)) { getMvpView().onCouponFetched(it) }
    }

    /** A percentage discount lies between 1 and 100. */
    fun validatePercentAmount(amount: Int) = getMvpView().onPercentAmountValidated(amount in 1..100)

    /** True when the day of [calendar] at hour:minute lies before this minute. */
    fun isBeforeCurrentTime(calendar: Calendar, hour: Int, minute: Int): Boolean {
        val now = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        return at(calendar, hour, minute).before(now)
    }

    /** True when the day of [end] at hour:minute is not after [start]. */
    fun isEndBeforeStart(end: Calendar, start: Calendar, hour: Int, minute: Int): Boolean = !at(end, hour, minute).after(start)

    private fun at(day: Calendar, hour: Int, minute: Int) = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
