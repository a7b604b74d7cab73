package co.valmera.app.ui.custom.charts

import android.content.Context
import androidx.core.content.ContextCompat
import co.valmera.app.R

/** Fills the attendance pie: present and absent shares (in percent). */
class PieChartHelper {

    fun setupChart(chart: ChartView, values: ArrayList<Float>, context: Context?) {
        chart.style = ChartView.Style.PIE
        context?.let { chart.colors = intArrayOf(ContextCompat.getColor(it, R.color.present_green), ContextCompat.getColor(it, R.color.absent_red)) }
        chart.setData(values)
    }
}
