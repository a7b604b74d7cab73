/*
 * Runs each step of a bundle purchase as one Rx call through the private call helper. The helper
 * shows loading, subscribes on io, delivers on ui, and passes the result to a RecommendBundleView
 * callback. Every subscription goes into the shared CompositeDisposable. createOrder and
 * verifyPayment each build their JSON body here from their arguments.
 */
package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Buys a store course together with the bundle courses picked: the buyer's state, the recommendations, the price of
 * the selection, the order, and the payment's check once the payment screen has taken it.
 */
class RecommendBundlePresenter<V : RecommendBundleView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchUserState() = call(getDataManager().getUserState()) {
        val state = it.get("state")
        // A missing or JSON-null state becomes an empty string instead of being read with
        // asString.
        getMvpView().onStateSelected(GetOverviewModel.States(if (state == null || state.isJsonNull) "" else state.asString))
    }

    fun fetchBundleRecommendations(courseId: String) =
        call(getDataManager().getBundleRecommendations(courseId)) { getMvpView().onBundleDataReceived(it) }

    fun fetchCoursePricing(courseId: String, selectedCourses: HashSet<Int>?) =
        call(getDataManager().getBundlePricing(courseId, selectedCourses?.joinToString(","))) { getMvpView().onCouponsLoaded(it) }

    fun createOrder(courses: HashSet<Int?>, orderId: String?, redemptionId: String?, amount: Long?, couponCode: String?,
                    isCouponApplied: Int) {
        val body = JsonObject().apply {
            // Null ids are dropped before the array is built.
            add("courseIds", JsonArray().apply { courses.filterNotNull().forEach { add(it) } })
            addProperty("orderId", orderId)
            addProperty("redemptionId", redemptionId)
            addProperty("amount", amount)
            addProperty("couponCode", couponCode)
            addProperty("isCouponApplied", isCouponApplied)
        }
        // Here onPaymentSuccess means the order was created, not paid. It passes on the new
        // orderId and the whole response as text.
        call(getDataManager().createBundleOrder(body)) { getMvpView().onPaymentSuccess(it.get("orderId").asString, it.toString()) }
    }

    fun verifyPayment(orderId: String, paymentId: String, amount: Long, state: String?, isCouponApplied: Int,
                      redemptionId: String?, couponCode: String?) {
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("state", state)
            addProperty("isCouponApplied", isCouponApplied)
            addProperty("redemptionId", redemptionId)
            addProperty("couponCode", couponCode)
        }
        // Only verification has a failure action: after the error is shown, the view's onRetry is
        // called.
        call(getDataManager().verifyBundlePayment(orderId, body), { getMvpView().onRetry() }) { getMvpView().onPaymentFinished() }
    }

    /**
     * hideLoading runs before either callback, and the error is always passed to onError before
     * onFailure runs.
     */
    private fun <T : Any> call(single: Single<T>, onFailure: () -> Unit = {}, onSuccess: (T) -> Unit) {
        getMvpView().showLoading()
        getCompositeDisposable().add(single.subscribeOn(getSchedulerProvider().io()).observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideLoading()
                onSuccess(it)
            }, {
                getMvpView().hideLoading()
                // The server's error body from a RetrofitException is preferred; otherwise the
                // throwable's own message is used, which may be null.
                getMvpView().onError((it as? RetrofitException)?.errorResponse ?: it.message)
                onFailure()
            }))
    }
}
