/*
 * Callbacks the dashboard presenter drives: progress around each request, then the loaded
 * dashboard or a batch's tests, either possibly null.
 */
package co.valmera.app.ui.student.dashboard

import co.valmera.app.data.model.student.dashboard.StudentBatchTest
import co.valmera.app.data.model.student.dashboard.StudentDashboard
import co.valmera.app.ui.base.MvpView

/** The reports dashboard as its presenter drives it. */
interface StudentDashboardView : MvpView {
    fun showProgress()
    fun hideProgress()
    fun canRefresh(): Boolean
    fun onDashboardLoaded(dashboard: StudentDashboard?)
    fun onTestsLoaded(tests: ArrayList<StudentBatchTest>?)
}
