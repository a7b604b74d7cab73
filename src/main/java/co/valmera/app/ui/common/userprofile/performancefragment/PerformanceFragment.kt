/*
 * Adds no behaviour to BaseProfileTabFragment; newInstance is the only entry point, creating the
 * fragment and handing metaData (which may be null) and tab to withArgs.
 */
package co.valmera.app.ui.common.userprofile.performancefragment

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs

/** The profile's Performance tab. */
class PerformanceFragment : BaseProfileTabFragment() {
    companion object {
        fun newInstance(metaData: MetaData?, tab: Tab): PerformanceFragment = PerformanceFragment().withArgs(metaData, tab)
    }
}
