package co.valmera.app.ui.common.videostore.courseListing

import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.filtermodels.GenericFiltersModel
import co.valmera.app.ui.base.MvpView

/** The store's course listing: pages of courses, the filters and sub-categories offered, the refresh spinner. */
interface CourseListingView : MvpView {
    fun onFiltersFetched(genericFiltersModel: GenericFiltersModel)
    fun onCoursesFetched(reset: Boolean, response: CourseListModel)
    fun onCategoriesFetched(categoryList: ArrayList<CategoryResponseModel.CategoryResponse>?)
    fun showRefreshing()
    fun hideRefreshing()
}
