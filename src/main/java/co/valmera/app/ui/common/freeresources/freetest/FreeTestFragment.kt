/*
 * Loads a folder's free tests from the data manager on each resume and shows them as text rows in
 * a scrolling vertical list. The response's data object holds a tests array and an importable
 * array. The importable tests are shown only to a tutor whose host activity reports that it can
 * edit the batch. A row that carries an item opens ImportTestTimelineActivity with the item, an
 * edit flag and the folder id. When the host activity implements FragmentCallbacks, it is told
 * once setup runs and asked whether the batch can be edited.
 */
package co.valmera.app.ui.common.freeresources.freetest

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportTestTimelineActivity
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonArray
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The free-tests page of the free resources: the tests of a folder (the top one without a folder id) with their
 * attempts. A tutor opens a test's timeline to edit it, and imports the online tests they made into the folder.
 */
class FreeTestFragment : BaseFragment() {

    /**
     * Implemented by the host activity. The fragment casts its activity to this type and skips the
     * calls when the cast fails.
     */
    interface FragmentCallbacks {
        fun onReady()
        fun canEditBatch(): Boolean
        fun onFilterApplied(filterApplied: Boolean)
    }

    /**
     * Adds no members to FragmentCallbacks.
     */
    interface Listener : FragmentCallbacks

    private lateinit var list: LinearLayout
    /**
     * The load in progress. It is disposed before a new load starts and when the view is
     * destroyed, so an old response cannot redraw the list.
     */
    private var loading: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun setUp(view: View) {
        (activity as? FragmentCallbacks)?.onReady()
    }

    /**
     * Reloads on every resume, so changes made on the timeline screen show when the user returns.
     */
    override fun onResume() {
        super.onResume()
        onRetry()
    }

    override fun onRetry() {
        setDataLoaded(true)
        val dataManager = (requireActivity().application as ValmeraApplication).dataManager
        // Both checks must pass. A host that is not a FragmentCallbacks gives false.
        val canImport = dataManager.getUserType() == AppConstants.UserRole.TUTOR.value
                && (activity as? FragmentCallbacks)?.canEditBatch() == true
        // Disposes the previous request, so only the newest response reaches show.
        loading?.dispose()
        loading = dataManager.getFreeTests(folderId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val data = response.getAsJsonObject("data")
                // Missing arrays become empty lists. When the user cannot import, the importable
                // array is not parsed at all.
                show(items(data.getAsJsonArray("tests")), if (canImport) items(data.getAsJsonArray("importable")) else emptyList(), canImport)
            }, { showMessage(it.message) })
    }

    /**
     * Null means the top folder; the same value is passed on to the timeline screen.
     */
    private fun folderId(): String? = arguments?.getString("PARAM_FOLDER_ID")

    /**
     * Each element is parsed on its own with Gson into a TestFolderListItem.
     */
    private fun items(array: JsonArray?): List<TestFolderListItem> =
        array?.map { Gson().fromJson(it, TestFolderListItem::class.java) } ?: emptyList()

    private fun show(tests: List<TestFolderListItem>, importable: List<TestFolderListItem>, canEdit: Boolean) {
        list.removeAllViews()
        // Adds one placeholder row, with no tap action, when both lists are empty.
        if (tests.isEmpty() && importable.isEmpty()) list.addView(row(getString(R.string.no_results_found), null))
        tests.forEach { item ->
            val attempts = if (item.noOfAttempts == -1) getString(R.string.unlimited) else item.noOfAttempts.toString()
            // The attempts text maps -1 to "unlimited", so 3 shows as 3. A test row carries its
            // item, and so opens the timeline in edit mode, only when canEdit is true. Otherwise
            // the row has no tap action.
            list.addView(row("${item.name} · ${getString(R.string.attempts_count, attempts)}", if (canEdit) item else null, true))
        }
        // Importable rows always carry their item and open the timeline in import mode, with
        // isEdit false.
        importable.forEach { list.addView(row(getString(R.string.import_test_named, it.name), it, false)) }
    }

    /** A line of the list; tapping one with an item opens its timeline (edit for a test in the folder, else import). */
    private fun row(text: String, item: TestFolderListItem?, isEdit: Boolean = false) = TextView(requireContext()).apply {
        this.text = text
        setPadding(32, 24, 32, 24)
        // Only rows built with an item get a click listener.
        item?.let {
            setOnClickListener {
                startActivity(Intent(requireContext(), ImportTestTimelineActivity::class.java)
                    .putExtra("param_test_folder_list_item", item)
                    .putExtra("param_test_edit_type", isEdit)
                    .putExtra("param_test_parent_folder_id", folderId()))
            }
        }
    }

    /**
     * Disposed before the view goes, so the callback never touches a removed list.
     */
    override fun onDestroyView() {
        loading?.dispose()
        super.onDestroyView()
    }

    companion object {
        /**
         * Delegates to newInstance with the same arguments.
         */
        fun create(folderId: String?, filterVisible: Boolean) = newInstance(folderId, filterVisible)

        fun newInstance(folderId: String?, isFilterVisible: Boolean): FreeTestFragment = FreeTestFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_FOLDER_ID", folderId)
                putBoolean("PARAM_FILTER_VISIBLE", isFilterVisible)
            }
        }
    }
}
