package co.valmera.app.ui.custom.charts

import android.content.Context
import co.valmera.app.data.model.student.dashboard.StudentBatchTest

/** The reports dashboard's performance line: each test's score as a percentage of its maximum marks, in order. */
class DashboardPerformanceChart(@Suppress("UNUSED_PARAMETER") context: Context, private val chart: ChartView) {

    init {
        chart.style = ChartView.Style.LINE
    }

    fun setTests(tests: List<StudentBatchTest>?) {
        chart.setData(tests.orEmpty().map { test ->
            val max = test.maxMarks ?: 0.0
            if (max > 0) ((test.scoredMarks ?: 0.0) / max * 100).toFloat() else 0f
        }, tests.orEmpty().map { it.testName.orEmpty() })
    }

    fun clear() = chart.clear()
}
