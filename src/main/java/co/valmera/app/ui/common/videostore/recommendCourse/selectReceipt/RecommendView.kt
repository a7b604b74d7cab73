/*
 * What the recipient picker is told: each page of students (firstPage true means replace, false
 * means append), progress around each load, and the filter choices once loaded.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import co.valmera.app.data.model.videostore.filtermodels.GenericFiltersModel
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.ui.base.MvpView

/** The recipient picker: pages of students and the filters offered. */
interface RecommendView : MvpView {
    fun onUsersLoaded(firstPage: Boolean, response: RecommendUserResponseModel.RecommendUserResponse?)
    fun showProgress()
    fun hideProgress()
    fun onFiltersModel(genericFiltersModel: GenericFiltersModel)
}
