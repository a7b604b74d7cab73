/*
 * The page lists videos as plain rows and routes taps by role. Non-tutors open the video on
 * YouTube. Tutors who may edit get a show-or-hide confirmation on tap and a rename dialog on long
 * tap. The view model owns loading, and rows arrive through its resources LiveData. showItems
 * turns them into the adapter and into the items list that click positions index into. Loads run
 * on onScreenOpened, on retry, on refreshList and after the add screen returns RESULT_OK.
 */
package co.valmera.app.ui.tutor.batchdetails.resources

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.databinding.FragmentBatchPageBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import co.valmera.app.utils.ErrorLogger
import rebus.permissionutils.PermissionEnum

/** A batch's videos: a tutor's tap shows or hides one from students, his long tap renames it; another's tap opens it. */
class ResourcesFragment : BaseFragment() {

    /** The host: told when the page is ready, gates edits and shows the tag filter's state. */
    interface Listener : StudyMaterialFragment.OnFragmentInteractionListener {
        /**
         * The default bodies let a host implement only the calls it needs.
         */
        fun getPermissionStatuses(vararg permissions: String): Array<out PermissionEnum> = emptyArray()
        fun onTypeSelected(typeId: Int) {}
        fun setFabVisible(visible: Boolean) {}
    }

    /**
     * Set in onCreateView; setUp and the click handlers expect it to exist already.
     */
    lateinit var viewModel: ResourcesViewModel
    private var binding: FragmentBatchPageBinding? = null
    private var listener: Listener? = null
    /**
     * List positions index straight into this list, so it is replaced together with the adapter.
     */
    private var items = ArrayList<ResourceItem>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Injection has to come first so viewModelFactory exists for the provider.
        getActivityComponent().inject(this)
        // Scoped to this fragment, so the view model and its list outlive view recreation.
        viewModel = ViewModelProvider(this, viewModelFactory)[ResourcesViewModel::class.java]
        viewModel.batchCode = arguments?.getParcelable<BatchBaseModel>("param_batch_details")?.batchCode
        // A missing flag counts as false, which means batch videos.
        viewModel.isFreeResource = arguments?.getBoolean("PARAM_FREE_RESOURCE") == true
        return FragmentBatchPageBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun setUp(view: View) {
        viewModel.resources.observe(viewLifecycleOwner) {
            // Loading and any other status leave the shown list as it is.
            if (it.status == ResourceStatus.SUCCESS) showItems(it.data ?: ArrayList())
            else if (it.status == ResourceStatus.ERROR) onError(it.error?.message)
        }
        // A non-tutor always opens the video; a tutor without edit rights gets no response.
        binding?.lvItems?.setOnItemClickListener { _, _, position, _ ->
            if (!viewModel.isTutor()) ErrorLogger.openUrl(requireContext(), "https://www.youtube.com/watch?v=${items[position].youtubeKey}")
            else if (canEdit()) confirmVisibility(items[position])
        }
        // Always returns true, so the long tap is consumed even when editing is not allowed.
        binding?.lvItems?.setOnItemLongClickListener { _, _, position, _ -> if (canEdit()) rename(items[position], position); true }
        // The host is told the page is ready only after the observer and click handlers are in
        // place.
        listener?.onReady()
    }

    /**
     * Only an explicit false from the host blocks editing; with no listener, a tutor may still
     * edit.
     */
    private fun canEdit() = viewModel.isTutor() && listener?.canEditBatch() != false

    override fun onRetry() = viewModel.loadResources()

    fun refreshList() = viewModel.loadResources()

    fun setSelectedTags(tags: ArrayList<NameId>) {
        // Only reports whether any tag is selected; the tags themselves are not applied here.
        listener?.onFilterApplied(tags.any { it.isSelected })
    }

    override fun onScreenOpened() {
        viewModel.loadResources()
    }

    private fun showItems(list: ArrayList<ResourceItem>) {
        items = list
        setDataLoaded(true)
        // An empty list shows the no-videos text; otherwise the text is cleared.
        binding?.tvPageText?.text = if (list.isEmpty()) getString(R.string.no_videos_yet) else ""
        binding?.lvItems?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            list.map { if (it.visible == 1) it.name else "${it.name} (${getString(R.string.hidden)})" })
    }

    private fun confirmVisibility(item: ResourceItem) {
        // The dialog wording follows the current state: a visible video is offered for hiding, a
        // hidden one for showing.
        val visible = item.visible == 1
        val dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.okay), item.name,
            getString(if (visible) R.string.hide_video_from_students else R.string.show_video_to_students))
        dialog.setListener(ResourceConfirmListener(dialog, this, item, visible))
        dialog.show(childFragmentManager, CommonMessageDialog.TAG)
    }

    private fun rename(item: ResourceItem, position: Int) {
        // Stored first, so the view model can tell from it whether a folder or a video is being
        // renamed.
        viewModel.renaming = item
        val dialog = CommonInputDialog.newInstance(getString(R.string.rename), getString(R.string.cancel), getString(R.string.done),
            getString(R.string.enter_valid_name), false, item.name)
        dialog.setListener(ResourceNameInputListener(dialog, this, item, position))
        dialog.show(childFragmentManager, CommonInputDialog.TAG)
    }

    fun onFabClick() {
        // Only an explicit false blocks this; with no host listener the add screen still opens.
        if (listener?.canEditBatch() == false) return
        // The add screen gets the same batch and free-resource flag this page was built with.
        startActivityForResult(Intent(requireContext(), AddResourceActivity::class.java)
            .putExtra("PARAM_FREE_RESOURCE", viewModel.isFreeResource)
            .putExtra("param_batch_details", arguments?.getParcelable<BatchBaseModel>("param_batch_details")), REQUEST_ADD_VIDEO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, including a cancel, leaves the list as it is.
        if (requestCode == REQUEST_ADD_VIDEO && resultCode == Activity.RESULT_OK) viewModel.loadResources()
    }

    fun updateCoownerSettings(settings: BatchCoownerSettings?) {
        arguments?.putParcelable("param_coowner_settings", settings)
    }

    override fun onDestroyView() {
        // The binding is released with the view; later binding calls do nothing.
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val REQUEST_ADD_VIDEO = 2301

        fun newInstance(batch: BatchBaseModel?, settings: BatchCoownerSettings?, isFreeResource: Boolean, parentFolderId: Int,
                        isFilterVisible: Boolean = true) =
            ResourcesFragment().apply {
                // These key names must match the reads in onCreateView and onFabClick.
                arguments = Bundle().apply {
                    putParcelable("param_batch_details", batch)
                    putParcelable("param_coowner_settings", settings)
                    putBoolean("PARAM_FREE_RESOURCE", isFreeResource)
                    putInt("PARENT_FOLDER_ID", parentFolderId)
                    putBoolean("PARAM_FILTER_VISIBLE", isFilterVisible)
                }
            }
    }
}
