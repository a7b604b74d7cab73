package co.valmera.app.ui.tutor.testdetails.stats

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.base.MvpView

/**
 * A test's results as its presenter drives them: the tutor's statistics page (the batch's marks) and the student's
 * results screen (their attempts, and the link of a reattempt). A page leaves the callbacks of the other side as they are.
 */
interface TestPerformanceView : MvpView {
    fun onBatchStatsLoaded(batchStats: BatchStats, isEmpty: Boolean)
    fun onEmptyState() {}
    fun onStatsLoaded(stats: StudentTestStatsv2) = showTestStats(stats)
    fun onRetry() {}
    fun onLinkSelected(testLink: TestLinkModel.TestLink, testBaseModel: TestBaseModel) = openTestLink(testLink, testBaseModel)
    fun showFetchError() {}

    fun showTestStats(studentTestStatsv2: StudentTestStatsv2) {}
    fun openTestLink(testLink: TestLinkModel.TestLink, test: TestBaseModel) {}
    fun updateResultHeader(isShareabilityAvailable: Boolean) {}
    fun onNoDataAvailable() {}
    fun onStatsLoadStarted() {}
    fun onNavigateBack() {}
}
