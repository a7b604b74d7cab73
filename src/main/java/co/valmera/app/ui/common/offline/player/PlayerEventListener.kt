/*
 * Implements ConfirmationDialog.Listener with empty position and state callbacks, so both events
 * are ignored.
 */
package co.valmera.app.ui.common.offline.player

import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog

class PlayerEventListener : ConfirmationDialog.Listener {
    override fun onPositionChanged(position: Int) {
    }

    override fun onStateChanged(state: Int) {
    }

}
