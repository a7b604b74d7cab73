package co.valmera.app.ui.common.userprofile.infofragment

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs

/** The profile's Info tab: the user's sections (basic info, bank details...). */
class InfoFragment : BaseProfileTabFragment() {

    /** Told when a saved section changed the user's name. */
    interface Listener {
        fun onNameUpdated(name: String)
    }

    companion object {
        fun newInstance(metaData: MetaData?, tab: Tab): InfoFragment = InfoFragment().withArgs(metaData, tab)
    }
}
