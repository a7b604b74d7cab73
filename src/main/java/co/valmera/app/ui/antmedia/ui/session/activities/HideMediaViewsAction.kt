/*
 * When invoked, hides the player view, shows the placeholder image and makes the placeholder text
 * invisible, so it still takes up layout space. It then calls updateMediaViews, and each view step
 * is skipped when binding or view is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.utils.ViewUtils
import kotlin.jvm.functions.Function0

class HideMediaViewsAction(private val activity: LiveSessionActivity) : Function0<Unit> {
    override fun invoke() {
        activity.binding?.playerView?.let {
            ViewUtils.hide(it)
        }

        activity.binding?.layoutPlaceholder?.ivPlaceholder?.let {
            ViewUtils.show(it)
        }

        activity.binding?.layoutPlaceholder?.tvPlaceholder?.let {
            ViewUtils.setInvisible(it)
        }
        activity.updateMediaViews()
    }
}
