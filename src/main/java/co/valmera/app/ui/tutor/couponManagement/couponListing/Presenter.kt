/*
 * Keeps paging state between calls. fetchCoupons(true) resets it, later fetchCoupons(false) calls
 * load the next page, and the screen checks isLoading and hasMoreItems before asking for more. A
 * generation counter ties each response to its list.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.request
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the tutor's coupons (20 a page) and changes or deletes one. */
class Presenter<V : CouponListingView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var nextPage = 1
    private var loaded = 0
    private var total = 0
    private var loading = false
    /**
     * Bumped on each new list; a response carrying an older value is dropped.
     */
    private var generation = 0

    /** A new list starts again from the first page and refreshes the organisation's share setting. */
    fun fetchCoupons(isNewList: Boolean, query: String?) {
        if (isNewList) {
            generation++
            nextPage = 1
            loaded = 0
            // The stored share setting defaults to 0 when the answer lacks it.
            request(getDataManager().getCouponShareSettings(), false) {
                getDataManager().setCouponShareSetting(it.get("couponShareSetting")?.asInt ?: 0)
            }
        }
        loading = true
        val gen = generation
        // Only the current generation clears loading, so an older request that ends cannot clear a
        // newer one's loading state.
        request(getDataManager().getCoupons(query?.takeIf { it.isNotBlank() }, nextPage, PAGE_SIZE), onDone = { if (gen == generation) loading = false }) {
            // A page for an old search that arrives after a new search began is ignored, leaving
            // nextPage and loaded untouched.
            if (gen != generation) return@request
            nextPage++
            total = it.data?.totalCount ?: 0
            loaded += it.data?.coupons?.size ?: 0
            getMvpView().onCouponsLoaded(isNewList, it, query)
        }
    }

    fun isLoading(): Boolean = loading

    /**
     * With total 45, two pages make loaded 40, so there is more; the third page brings 5 and ends
     * it.
     */
    fun hasMoreItems(): Boolean = loaded < total

    fun updateCouponStatus(code: String?, active: Boolean) {
        request(getDataManager().updateCouponStatus(code, active)) { getMvpView().onCouponStatusUpdated(it, false, active) }
    }

    fun deleteCoupon(code: String?) {
        request(getDataManager().removeCoupon(code)) { getMvpView().onCouponStatusUpdated(it, true, false) }
    }

    @JvmName("organizationDetailsOrNull")
    fun getOrganizationDetails(): OrganizationDetails? = organizationDetails

    companion object {
        const val PAGE_SIZE = 20
    }
}
