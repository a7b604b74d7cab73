package co.valmera.app.ui.common.customgrading

import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.ui.base.MvpView

/**
 * The grading screen shows loaded grade boundaries and leaves once a save succeeds.
 */
interface CustomGradingView : MvpView {
    fun showGrades(grades: GradingSetting)
    fun navigateBack()
}
