package co.valmera.app.ui.student.home.batcheslist

import android.os.Bundle
import co.valmera.app.ui.base.ListPageFragment
import co.valmera.app.ui.base.HomeNavigator
import android.content.Intent

/**
 * The student's and parent's batches page: the batches the student is in, each opening its details; the add button
 * joins a batch with its code. A batch code handed in (a notification) opens that batch at the given tab.
 */
class BatchesFragment : ListPageFragment() {

    interface Listener

    interface OnFragmentInteractionListener

    override fun onRetry() {
        arguments?.getString("ARG_BATCH_CODE")?.takeIf { it.isNotEmpty() }?.let {
            arguments?.remove("ARG_BATCH_CODE")
            openBatch(it, arguments?.getString("ARG_TAB_NAME"))
        }
        show(dataManager.getBatchList(1)) { model ->
            model.data.orEmpty().map { b -> b.name.orEmpty() to { openBatch(b.batchCode, null) } }
        }
    }

    private fun openBatch(batchCode: String?, tab: String?) {
        startActivity(Intent().setClassName(requireContext(), "co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity")
            .putExtra("PARAM_BATCH_CODE", batchCode).putExtra("param_open_tab", tab))
    }

    /** Asks for the code of the batch to join. */
    fun onAddClicked() {
        (activity as? HomeNavigator)?.showBatchCodeDialog(null)
    }

    fun onActionButtonClicked() = onAddClicked()

    companion object {
        fun newInstance(batchCode: String?, tabName: String?, isFromDynamicScreen: Boolean = false) = BatchesFragment().apply {
            arguments = Bundle().apply {
                putString("ARG_BATCH_CODE", batchCode)
                putString("ARG_TAB_NAME", tabName)
            }
        }
    }
}
