package co.valmera.app.events

import co.valmera.app.utils.AppConstants

/** Sent on the app's event bus when a home pauses, resumes or stops: the players on its cards follow it. */
class PlayerActionEvent(val action: AppConstants.PlayerAction, val data: Any?)

/** Sent when a checkout ends: the card players start again from the beginning. */
class PlayerResetEvent
