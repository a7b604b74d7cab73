/*
 * Hides the player view, calls updateRq(false), then makes the ExoPlayer start playing once ready.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.utils.ViewUtils

internal class ResumePlaybackTask(
    private val activity: LiveSessionActivity
) {
    fun run() {
        val binding = activity.binding
        // A null binding skips the hiding, but playback still resumes.
        binding?.playerView?.let { ViewUtils.hide(it) }
        activity.updateRq(false)
        val simpleExoplayer = activity.simpleExoplayer
        simpleExoplayer.setPlayWhenReady(true)
    }
}
