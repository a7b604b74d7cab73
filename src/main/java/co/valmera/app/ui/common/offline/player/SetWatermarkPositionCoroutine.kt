/*
 * Repositions the player's watermark over the rendered video after waiting one second for the
 * surface size. It centers the video inside the given view size and places the watermark 16 px in
 * from the video's top-left corner. It then adds half the system bar height horizontally in
 * landscape or vertically in portrait. The margins are applied through a ConstraintSet cloned from
 * the watermark's parent.
 */
package co.valmera.app.ui.common.offline.player

import android.content.res.Configuration
import android.content.res.Resources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import co.valmera.app.utils.ScreenUtils
import kotlinx.coroutines.delay
import co.valmera.app.utils.ViewUtils

suspend fun OnlineExoPlayerActivity.setWatermarkPositionCoroutine(showWatermark : Boolean, resources: Resources, viewWidth: Int, viewHeight: Int) {
    if (showWatermark) {
        ViewUtils.hide(binding.ivExoWatermark)
    }
    delay(1000L)
    // A missing player or surface gives 0, which places the watermark relative to the whole view.
    val videoWidth = exoPlayer?.surfaceSize?.width ?: 0
    val videoHeight = exoPlayer?.surfaceSize?.height ?: 0

    // For example, a 1080x1920 view with a 1080x608 video gives videoLeft 0 and videoTop 656, so
    // the watermark starts at (16, 672) before the bar offset.
    val videoLeft = (viewWidth - videoWidth) / 2
    val videoTop = (viewHeight - videoHeight) / 2
    val offsetFromVideoEdge = 16

    val offsetDynamic = ScreenUtils.getSystemBarHeight(resources)

    // Keep the watermark inside the rendered video area, never closer than the edge offset
    var offsetFromScreenEdge = maxOf(videoLeft + offsetFromVideoEdge, offsetFromVideoEdge)
    var drawableTop = maxOf(videoTop + offsetFromVideoEdge, offsetFromVideoEdge)

    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        offsetFromScreenEdge += (offsetDynamic / 2)
    } else {
        drawableTop += (offsetDynamic / 2)
    }

    ConstraintSet().apply {
        val cl = binding.ivExoWatermark
        ViewUtils.show(cl)
        clone(cl.parent as? ConstraintLayout)
        connect(cl.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, offsetFromScreenEdge)
        connect(cl.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, drawableTop)
        applyTo(cl.parent as? ConstraintLayout)
    }
}
