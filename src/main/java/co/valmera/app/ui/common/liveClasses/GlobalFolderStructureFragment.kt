/*
 * Shows one level of folders for a set of courses, loaded when the view is created, with an empty
 * message when there are none or the load fails. Each level is a new instance whose arguments
 * carry the course ids, the folder to list and the already-selected folder. Row taps go to a
 * listener, which decides whether to open a deeper level or accept the folder. The listener comes
 * from newInstance, or from the host activity when none is set.
 */
package co.valmera.app.ui.common.liveClasses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.databinding.FragmentGlobalFolderStructureBinding
import co.valmera.app.databinding.ItemGlobalFolderBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * One level of the courses' study-material folders: a tap on a folder opens the level below it, "Save here" picks
 * it for the class recording.
 */
class GlobalFolderStructureFragment : Fragment() {

    interface Listener {
        fun onFolderSelected(folderDetailsResult: FolderDetailsResult)
        fun onFolderOpened(folderDetailsResult: FolderDetailsResult)
    }

    /**
     * Set by newInstance; it is null when the system recreates the fragment through its
     * no-argument constructor, in which case onCreateView falls back to the activity.
     */
    private var listener: Listener? = null
    /**
     * Null outside the view's lifetime, so the load callbacks use safe calls and do nothing once
     * the view is gone.
     */
    private var binding: FragmentGlobalFolderStructureBinding? = null
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only fills a missing listener; an activity that does not implement Listener leaves it
        // null and taps do nothing.
        if (listener == null) listener = activity as? Listener
        return FragmentGlobalFolderStructureBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val courseIds = args.getIntegerArrayList(ARG_COURSE_IDS) ?: arrayListOf()
        // The stored -1 for no folder, and any id of 0 or less, become null, which asks for the
        // top level.
        val folderId = args.getInt(ARG_FOLDER_ID, -1).takeIf { it > 0 }
        val dataManager = (requireActivity().application as ValmeraApplication).dataManager
        binding?.rvFolders?.layoutManager = LinearLayoutManager(requireContext())
        // The request is added to disposables so onDestroyView can cancel it before the binding is
        // cleared.
        disposables.add(dataManager.getRecordingFolders(courseIds, folderId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val folders = response.data ?: arrayListOf()
                // Both an empty result and a failed request show the empty text; only a success
                // sets an adapter.
                binding?.tvEmpty?.visibility = if (folders.isEmpty()) View.VISIBLE else View.GONE
                binding?.rvFolders?.adapter = FolderAdapter(folders)
            }, { binding?.tvEmpty?.visibility = View.VISIBLE }))
    }

    override fun onDestroyView() {
        // clear rather than dispose, so the same container can take new work if the view is
        // created again.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    private inner class FolderAdapter(private val folders: List<FolderDetailsResult>) :
        RecyclerView.Adapter<FolderAdapter.Holder>() {

        inner class Holder(val item: ItemGlobalFolderBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemGlobalFolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = folders.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val folder = folders[position]
            // Read per row from the arguments; a folder whose id equals the selected parent is
            // shown with a check mark before its name.
            val selectedId = requireArguments().getInt(ARG_SELECTED_PARENT_ID, -1)
            holder.item.tvFolderName.text = if (folder.folderId == selectedId) "✓ " + folder.folderName else folder.folderName
            // Tapping the row opens the folder and tapping its button selects it; with a null
            // listener both taps do nothing.
            holder.item.root.setOnClickListener { listener?.onFolderOpened(folder) }
            holder.item.btnSelect.setOnClickListener { listener?.onFolderSelected(folder) }
        }
    }

    companion object {
        private const val ARG_COURSE_IDS = "ARG_COURSE_IDS"
        private const val ARG_SELECTED_PARENT_ID = "ARG_SELECTED_PARENT_ID"
        private const val ARG_FOLDER_ID = "ARG_FOLDER_ID"

        /** The top level when [folderId] is null, else the folders inside it. */
        fun newInstance(listener: Listener, courseIds: ArrayList<Int>, selectedParentId: Int, folderId: Int?) =
            GlobalFolderStructureFragment().apply {
                this.listener = listener
                arguments = Bundle().apply {
                    putIntegerArrayList(ARG_COURSE_IDS, courseIds)
                    putInt(ARG_SELECTED_PARENT_ID, selectedParentId)
                    // A Bundle cannot hold a null Int, so a null folder is stored as -1 and read
                    // back as null in onViewCreated.
                    putInt(ARG_FOLDER_ID, folderId ?: -1)
                }
            }
    }
}
