package co.valmera.app.ui.common.chatV2.category

import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.MvpView

/** The screen that offers interest categories: it shows them, then a thank-you once the picks are saved. */
interface CategoryContract : MvpView {
    fun showThankYou(message: String?, deeplink: DeeplinkModel?)
    fun onCategorySelected(category: CategoryResponseModel.CategoryResponse?)
    fun onRetry() {}
}
