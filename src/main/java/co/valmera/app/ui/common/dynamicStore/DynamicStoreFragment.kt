package co.valmera.app.ui.common.dynamicStore

import android.os.Bundle
import co.valmera.app.ui.common.videostore.VideoStoreFragment

/** The server-driven store tab: the store's courses for the tab's query. */
class DynamicStoreFragment : VideoStoreFragment() {

    companion object {
        fun newInstance(query: String?, tabId: String?, isNotFirstTab: Boolean) = DynamicStoreFragment().apply {
            arguments = Bundle().apply { putString(ARG_TAB_ID, tabId ?: query) }
        }

        fun newInstance(query: String?, isNotFirstTab: Boolean) = newInstance(query, null, isNotFirstTab)
    }
}
