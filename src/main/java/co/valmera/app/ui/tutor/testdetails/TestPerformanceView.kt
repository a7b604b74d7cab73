/*
 * Lists what the results presenter calls on its screen and what it reads back. getBatchStats
 * supplies the test for a marks upload, and the two save methods match EditTestMarksFragment's
 * MarksListener signatures.
 */
package co.valmera.app.ui.tutor.testdetails

import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks

/** The tutor's test-results screen as its presenter drives it. */
interface TestPerformanceView : co.valmera.app.ui.base.MvpView {
    fun onStatsLoaded(stats: BatchStats)
    fun getBatchStats(): BatchStats?
    fun onMarksUploaded(isPartial: Boolean)
    fun showEditMarks()
    fun onTestDeleted()
    fun onStatsError()
    fun checkPremiumAccess(): Boolean
    fun hasEditPermission(): Boolean
    fun reloadStats()
    fun onRetry()
    fun saveSections(questions: Int, sections: ArrayList<TestSections>, positive: Int)
    fun saveMarks(positiveMarks: Int, negativeMarks: Int, uploadArr: ArrayList<StudentMarks>, isAbsent: Boolean, ranksArr: HashSet<Int>)
}
