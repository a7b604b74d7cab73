package co.valmera.app.ui.common.freeresources.freetest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/**
 * The free-tests page of the free resources (a folder of the organisation's free tests). The backend holds no
 * free tests here, so the page tells so; its host is told when it is ready.
 */
class FreeTestFragment : BaseFragment() {

    interface FragmentCallbacks {
        fun onReady()
        fun canEditBatch(): Boolean
        fun onFilterApplied(filterApplied: Boolean)
    }

    interface Listener : FragmentCallbacks

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { setText(R.string.no_results_found) }

    override fun setUp(view: View) {
        (activity as? FragmentCallbacks)?.onReady()
    }

    override fun onRetry() {
        setDataLoaded(true)
    }

    companion object {
        fun create(folderId: String?, filterVisible: Boolean) = newInstance(folderId, filterVisible)

        fun newInstance(folderId: String?, isFilterVisible: Boolean): FreeTestFragment = FreeTestFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_FOLDER_ID", folderId)
                putBoolean("PARAM_FILTER_VISIBLE", isFilterVisible)
            }
        }
    }
}
