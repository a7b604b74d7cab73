package co.valmera.app.ui.common.userprofile.batchprogress

import android.content.Context
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs

/** The profile's batches tab; opened from a batch, it names that batch. */
class BatchProgressFragment : BaseProfileTabFragment() {

    /** The host shows the tab's action button unless the tab hides it. */
    interface Listener {
        fun onFabStateChanged(hidden: Boolean) {}
    }

    private var listener: Listener? = null
    val batchCode: String? get() = arguments?.getString(ARG_BATCH_CODE)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    /** The action button scrolls back to the first batch. */
    fun onFabClick() {
        binding?.root?.scrollTo(0, 0)
    }

    override fun loadData() {
        super.loadData()
        listener?.onFabStateChanged(tab?.sections.isNullOrEmpty())
    }

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"

        fun newInstance(metaData: MetaData?, tab: Tab): BatchProgressFragment = BatchProgressFragment().withArgs(metaData, tab)

        fun newInstanceForBatch(metaData: MetaData?, tab: Tab, batchCode: String?): BatchProgressFragment =
            newInstance(metaData, tab).apply { arguments?.putString(ARG_BATCH_CODE, batchCode) }
    }
}
