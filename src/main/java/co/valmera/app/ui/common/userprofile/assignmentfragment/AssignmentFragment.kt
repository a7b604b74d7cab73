/*
 * Adds nothing to the base tab: newInstance only stores the metadata and the tab as arguments, and
 * the base class shows the tab's sections when data loads.
 */
package co.valmera.app.ui.common.userprofile.assignmentfragment

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs

/** The profile's Assignment tab. */
class AssignmentFragment : BaseProfileTabFragment() {
    companion object {
        fun newInstance(metaData: MetaData?, tab: Tab): AssignmentFragment = AssignmentFragment().withArgs(metaData, tab)
    }
}
