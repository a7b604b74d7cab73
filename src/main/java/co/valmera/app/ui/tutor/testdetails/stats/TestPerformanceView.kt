package co.valmera.app.ui.tutor.testdetails.stats

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.base.MvpView

/** A test's statistics page as its presenter drives it. */
interface TestPerformanceView : MvpView {
    fun onBatchStatsLoaded(batchStats: BatchStats, isEmpty: Boolean)
    fun onEmptyState()
    fun onStatsLoaded(stats: StudentTestStatsv2)
    fun onRetry()
    fun onLinkSelected(testLink: TestLinkModel.TestLink, testBaseModel: TestBaseModel)
    fun showFetchError()
}
