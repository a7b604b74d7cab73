package co.valmera.app.ui.custom.charts

/** Draws a test's grade counts (A to F) as bars. */
class GradeChartRenderer {

    fun drawChart(chart: ChartView, values: List<Float>, labels: List<String>) {
        chart.style = ChartView.Style.BAR
        chart.setData(values, labels)
    }
}
