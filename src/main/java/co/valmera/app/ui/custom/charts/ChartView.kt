/*
 * Draws a list of values scaled to the view's size, in one of three styles: connected points,
 * labelled bars, or pie slices. setData stores the values and labels and requests a redraw, and
 * onDraw chooses the drawing by style. Pie slices cycle through colors, while bars and the line
 * use only the first color.
 */
package co.valmera.app.ui.custom.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A plain chart drawn on the canvas (no chart library is served here): a line through the values, bars with their
 * labels, or a pie of the values' shares. The chart helpers below fill it.
 */
class ChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class Style { LINE, BAR, PIE }

    var style = Style.LINE
    var values: List<Float> = emptyList()
        private set
    var labels: List<String> = emptyList()
        private set
    var colors = intArrayOf(Color.parseColor("#009AE0"), Color.parseColor("#E53935"))

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f; textSize = 28f }

    fun setData(values: List<Float>, labels: List<String> = emptyList()) {
        this.values = values
        this.labels = labels
        invalidate()
    }

    fun clear() = setData(emptyList())

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until there are values and the view has been laid out.
        if (values.isEmpty() || width == 0 || height == 0) return
        // Falls back to 1 when the largest value is not positive, so the divisions below stay
        // finite. With values [2, 4], max is 4 and 2 reaches half of h.
        val max = values.maxOrNull()?.takeIf { it > 0 } ?: 1f
        // Leaves 1.5 text heights (42 px at size 28) at the bottom for bar labels.
        val h = height - paint.textSize * 1.5f
        // Each value gets an equal column. With width 400 and 4 values, step is 100, a bar spans
        // 25 to 75 of its column, and a line point sits at 50.
        val step = width.toFloat() / values.size
        when (style) {
            Style.PIE -> {
                // A zero or negative total draws no pie.
                val total = values.sum().takeIf { it > 0 } ?: return
                // Starts at the top, since 0 degrees is at three o'clock. Values [75, 25] give
                // slices of 270 and 90 degrees.
                var start = -90f
                val size = minOf(width, height).toFloat()
                values.forEachIndexed { i, v ->
                    paint.color = colors[i % colors.size]
                    canvas.drawArc(RectF(0f, 0f, size, size), start, v / total * 360f, true, paint)
                    start += v / total * 360f
                }
            }
            Style.BAR -> values.forEachIndexed { i, v ->
                paint.color = colors[0]
                canvas.drawRect(i * step + step / 4, h - h * v / max, i * step + step * 3 / 4, h, paint)
                paint.color = Color.DKGRAY
                // Bars without a matching label are drawn unlabelled.
                labels.getOrNull(i)?.let { canvas.drawText(it, i * step + step / 3, height.toFloat(), paint) }
            }
            Style.LINE -> {
                paint.color = colors[0]
                // Joins each pair of neighbouring points, so a single value shows only its dot.
                for (i in 1 until values.size) {
                    canvas.drawLine((i - 1) * step + step / 2, h - h * values[i - 1] / max, i * step + step / 2, h - h * values[i] / max, paint)
                }
                values.forEachIndexed { i, v -> canvas.drawCircle(i * step + step / 2, h - h * v / max, 6f, paint) }
            }
        }
    }
}
