/*
 * Builds a Skydoves Balloon with the app's tooltip look; the caller shows it against a view.
 */
package co.valmera.app.utils

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import co.valmera.app.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

/** The app's tooltips: a dark balloon with white text that a tap dismisses. */
object TooltipUtils {

    /**
     * When the context is a LifecycleOwner, such as an activity, the balloon follows its
     * lifecycle; other contexts leave it unbound.
     */
    fun createBalloon(context: Context, text: String): Balloon = Balloon.Builder(context).apply {
        setText(text)
        setTextSize(14f)
        setPadding(12)
        setCornerRadius(8f)
        setArrowOrientation(ArrowOrientation.TOP)
        setBackgroundColorResource(R.color.gray_deep_dark)
        setTextColorResource(R.color.white)
        setBalloonAnimation(BalloonAnimation.FADE)
        setDismissWhenClicked(true)
        (context as? LifecycleOwner)?.let { setLifecycleOwner(it) }
    }.build()
}
