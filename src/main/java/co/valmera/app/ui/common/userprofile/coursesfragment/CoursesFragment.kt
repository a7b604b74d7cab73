/*
 * Relies wholly on the base tab: the factory only stores the profile metadata and this tab in the
 * arguments, and the sections appear once the tab's data loads.
 */
package co.valmera.app.ui.common.userprofile.coursesfragment

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs

/** The profile's Courses tab. */
class CoursesFragment : BaseProfileTabFragment() {
    companion object {
        fun newInstance(metaData: MetaData?, tab: Tab): CoursesFragment = CoursesFragment().withArgs(metaData, tab)
    }
}
