package co.valmera.app.ui.common.videostore.categoryListing

import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel
import co.valmera.app.ui.base.MvpView

/** The store category list: a loader and the sub-categories of the category opened. */
interface CategoryListingView : MvpView {
    fun setProgressVisibility(isVisible: Int)
    fun showCategories(response: GetCategoryResponseModel.CategoryList?)
}
