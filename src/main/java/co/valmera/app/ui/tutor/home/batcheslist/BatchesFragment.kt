package co.valmera.app.ui.tutor.home.batcheslist

import android.content.Intent
import android.os.Bundle
import co.valmera.app.ui.base.ListPageFragment
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import android.app.Activity

/**
 * The tutor home's batches page: the tutor's batches, each opening its batch details; the add button opens the
 * new-batch screen. A batch code handed in (a notification, a link) opens that batch at the given tab.
 */
class BatchesFragment : ListPageFragment() {

    /** The home that hosts the page. */
    interface Listener

    interface OnFragmentInteractionListener

    override fun onRetry() {
        arguments?.getString(ARG_BATCH_CODE)?.takeIf { it.isNotEmpty() }?.let {
            arguments?.remove(ARG_BATCH_CODE)
            openBatch(it, arguments?.getString(ARG_TAB_NAME))
        }
        show(dataManager.getBatchList(1)) { model -> model.data.orEmpty().map { b -> b.name.orEmpty() to { openBatch(b.batchCode, null) } } }
    }

    private fun openBatch(batchCode: String?, tab: String?) {
        startActivity(Intent().setClassName(requireContext(), "co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity")
            .putExtra("PARAM_BATCH_CODE", batchCode).putExtra("param_open_tab", tab))
    }

    fun onAddBatchClicked() {
        startActivityForResult(Intent(requireContext(), CreateBatchActivity::class.java), REQUEST_ADD_BATCH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ADD_BATCH && resultCode == Activity.RESULT_OK) refreshList()
    }

    fun onActionButtonClicked() = onAddBatchClicked()

    companion object {
        const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        const val ARG_TAB_NAME = "ARG_TAB_NAME"
        private const val REQUEST_ADD_BATCH = 1231

        fun newInstance(batchCode: String?, tabName: String?, isFromDynamicScreen: Boolean = false) = BatchesFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BATCH_CODE, batchCode)
                putString(ARG_TAB_NAME, tabName)
            }
        }
    }
}
