/*
 * Shows this tab exactly as the base class does; the factory only puts the profile metadata and
 * the tab into the arguments that the base class reads when rendering sections.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs

/** The profile's Payments tab. */
class PaymentsFragment : BaseProfileTabFragment() {
    companion object {
        fun newInstance(metaData: MetaData?, tab: Tab): PaymentsFragment = PaymentsFragment().withArgs(metaData, tab)
    }
}
