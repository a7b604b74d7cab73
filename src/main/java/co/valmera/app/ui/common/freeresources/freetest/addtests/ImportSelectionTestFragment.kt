/*
 * Shows a test id taken from the arguments. When an id was given, it also shows a select button
 * that hands a TestFolderListItem with that id to the host through
 * ImportListener.onCmsTestSelected. The host is picked up in onAttach when the context implements
 * ImportListener; otherwise taps do nothing. Arguments are built by newInstance, and only the item
 * id is read back here.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.databinding.FragmentImportSelectionTestBinding
import co.valmera.app.ui.base.BaseFragment

/**
 * The import step of an online test for organisations whose tests come from their own CMS folders: without an item id
 * it is the list of importable tests; with one it is that test's detail, whose select button hands it to the host.
 */
class ImportSelectionTestFragment : BaseFragment() {

    /**
     * Implemented by the hosting activity, which receives the chosen test.
     */
    interface ImportListener {
        fun onCmsTestSelected(testFolderData: TestFolderListItem)
        fun onImportTestSelected(item: TestFolderListItem)
    }

    private lateinit var binding: FragmentImportSelectionTestBinding
    /**
     * Stays null when the host does not implement ImportListener, so taps on select do nothing.
     */
    private var listener: ImportListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? ImportListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentImportSelectionTestBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUp(view: View) {
        // requireArguments throws when the fragment was created without arguments, so newInstance
        // should be used.
        val itemId = requireArguments().getString(PARAM_ITEM_ID)
        // With no id, the text is empty.
        binding.tvTestId.text = itemId ?: ""
        // With no item id the button is hidden, because there is no test to select.
        binding.btnSelect.visibility = if (itemId == null) View.GONE else View.VISIBLE
        binding.btnSelect.setOnClickListener {
            // Only the id is set on the new item; its other fields keep their defaults.
            listener?.onCmsTestSelected(TestFolderListItem().apply { id = itemId })
        }
    }

    companion object {
        private const val PARAM_ITEM_ID = "param_item_id"
        private const val PARAM_BATCH_ID = "param_batch_id"
        private const val PARAM_IS_CMS_ORG = "param_is_cms_org"

        /**
         * The fragment tag; the CMS variant below uses a different one.
         */
        fun getTag(): String = "ImportSelectionTestFragment"

        fun getCmsTag(): String = "ImportSelectionTestFragmentCms"

        /**
         * Builds the argument bundle that setUp reads.
         */
        fun newInstance(itemId: String?, batchId: Int?, isCmsOrg: Boolean) = ImportSelectionTestFragment().apply {
            arguments = Bundle().apply {
                putString(PARAM_ITEM_ID, itemId)
                // A null batch id leaves the key absent rather than storing a value.
                batchId?.let { putInt(PARAM_BATCH_ID, it) }
                putBoolean(PARAM_IS_CMS_ORG, isCmsOrg)
            }
        }
    }
}
