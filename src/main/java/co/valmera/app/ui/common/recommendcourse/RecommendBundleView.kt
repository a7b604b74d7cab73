package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.MvpView

/** The bundle purchase screen as its presenter sees it. */
interface RecommendBundleView : MvpView {
    fun onBundleDataReceived(bundleDataModel: BaseBundleModel)
    fun onCouponsLoaded(model: CourseCouponsModel?)
    /** The order is created: payment for it can start. */
    fun onPaymentSuccess(orderId: String, response: String)
    fun onPaymentFinished()
    fun onRetry()
    fun onStateSelected(states: GetOverviewModel.States?)
}
