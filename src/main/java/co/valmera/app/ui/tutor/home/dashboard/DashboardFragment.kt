package co.valmera.app.ui.tutor.home.dashboard

import android.content.Intent
import co.valmera.app.R
import co.valmera.app.ui.base.ListPageFragment
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity

/** The tutor home's reports tab: the reports the tutor can open (fee collections). */
class DashboardFragment : ListPageFragment() {

    override fun onRetry() {
        showRows(listOf(getString(R.string.payments) to { startActivity(Intent(requireContext(), PaymentsActivity::class.java)) }))
    }

    companion object {
        fun newInstance(fromDynamicScreen: Boolean = false) = DashboardFragment()
    }
}
