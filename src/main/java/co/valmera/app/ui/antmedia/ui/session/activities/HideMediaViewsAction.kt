package co.valmera.app.ui.antmedia.ui.session.activities

import b9.ViewUtils
import kotlin.jvm.functions.Function0

/**
 * Swaps the player for the placeholder image. The text stays invisible rather than gone, so it
 * still takes up space.
 */
class HideMediaViewsAction(private val activity: LiveSessionActivity) : Function0<Unit> {
    override fun invoke() {
        activity.binding?.playerView?.let {
            ViewUtils.setGone(it)
        }

        activity.binding?.layoutPlaceholder?.ivPlaceholder?.let {
            ViewUtils.setVisible(it)
        }

        activity.binding?.layoutPlaceholder?.tvPlaceholder?.let {
            ViewUtils.setInvisible(it)
        }
        activity.updateMediaViews()
    }
}
