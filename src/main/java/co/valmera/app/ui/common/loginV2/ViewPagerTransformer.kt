package co.valmera.app.ui.common.loginV2

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/** The login carousel's page change: the page leaving fades out as the next fades in. */
class ViewPagerTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.alpha = 1f - abs(position).coerceAtMost(1f)
    }
}
