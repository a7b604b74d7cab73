package co.valmera.app.ui.common.dynamiccard

import androidx.fragment.app.Fragment

/** The home screen's cards. A card that starts a flow and waits for its result leaves a callback tag here. */
class DynamicCardsFragment : Fragment() {

    companion object {
        private var callbackTag: String? = null

        fun getCallbackTag(): String? = callbackTag
    }
}
