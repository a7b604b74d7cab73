/*
 * Hosts a SingleItemAdapter list filled from the arguments bundle in setUp and later through
 * setItems. The adapter exists only after setUp; until then a selection is held in
 * pendingSelection and a preview listener in its field, and setUp applies both. setUp runs the
 * ready listener last, and from then on the host can safely call setItems and setSelectedItem.
 * Search narrows allItems by name into the adapter, and the adapter, not a flag on the items,
 * holds the pick.
 */
package co.valmera.app.ui.common.utils.singleitemselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.databinding.FragmentSelectSingleItemBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.Selectable
import co.valmera.app.utils.callbacks.ActionCallback

/**
 * A list of Selectable items of which one may be picked, with an optional search field, preview links (topics) and
 * submit button. The host hears when it is ready for items, when the pick changes (with the picked id) and on submit.
 */
class SelectSingleItemFragment : BaseFragment() {

    /**
     * Receives getItemId of the row the user clicked.
     */
    fun interface OnItemChangedListener {
        fun onItemChanged(itemId: String)
    }

    private lateinit var binding: FragmentSelectSingleItemBinding
    private lateinit var adapter: SingleItemAdapter
    private var allItems: List<Selectable> = ArrayList()
    /**
     * Set when setSelectedItem is called before setUp; setUp applies it once and does not clear
     * it.
     */
    private var pendingSelection: Selectable? = null
    private var actionCallback: ActionCallback? = null
    private var readyListener: Runnable? = null
    private var itemChangedListener: OnItemChangedListener? = null
    private var previewListener: SingleItemAdapter.OnPreviewClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSelectSingleItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUp(view: View) {
        val args = requireArguments()
        // The click updates the adapter's selection before telling the host, so getSelectedItem
        // already returns the new pick inside onItemChanged.
        adapter = SingleItemAdapter(args.getBoolean(PARAM_SHOW_PREVIEW)) { item ->
            adapter.selectedItem = item
            itemChangedListener?.onItemChanged(item.getItemId())
        }
        // Passes on a preview listener that was set before setUp.
        adapter.previewListener = previewListener
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter
        binding.etSearch.visibility = if (args.getBoolean(PARAM_SHOW_SEARCH)) View.VISIBLE else View.GONE
        binding.etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit filters again from allItems, so clearing the field brings back the full
            // list.
            override fun afterTextChanged(s: android.text.Editable?) = filter()
        })
        binding.btnSubmit.visibility = if (args.getBoolean(PARAM_SHOW_SUBMIT)) View.VISIBLE else View.GONE
        binding.btnSubmit.setOnClickListener { actionCallback?.run() }
        // Replaces any list given to setItems before setUp with the list from the arguments.
        setItems(args.getParcelableArrayList<Selectable>(PARAM_SELECTABLE_LIST))
        // Runs after the items load, because the pick is looked up by id in allItems.
        pendingSelection?.let { setSelectedItem(it) }
        // Runs last, once the adapter and list are ready, so the host can call setItems or
        // setSelectedItem from here.
        readyListener?.run()
    }

    private fun filter() {
        val query = binding.etSearch.text.toString().trim()
        // A case-insensitive substring match on getItemName; for example, the query "bio" keeps
        // "Biology" and "Microbiology" and drops "Chemistry".
        adapter.items = if (query.isEmpty()) allItems else allItems.filter { it.getItemName().contains(query, true) }
    }

    fun setItems(items: List<Selectable>?) {
        allItems = items ?: ArrayList()
        // Before setUp only allItems changes, and setUp then overwrites it with the arguments
        // list.
        if (::adapter.isInitialized) filter()
    }

    /** Picks the item with the same id as the given one, if the list holds it. */
    fun setSelectedItem(item: Selectable) {
        if (!::adapter.isInitialized) {
            pendingSelection = item
            return
        }
        // If no item matches, firstOrNull returns null and the selection is cleared. The pick is
        // the list's own instance, not the one passed in, and itemChangedListener is not called.
        adapter.selectedItem = allItems.firstOrNull { it.getItemId() == item.getItemId() }
    }

    /**
     * Null before setUp, even if a pending selection is waiting.
     */
    fun getSelectedItem(): Selectable? = if (::adapter.isInitialized) adapter.selectedItem else null

    fun clearSelection() {
        if (::adapter.isInitialized) adapter.selectedItem = null
    }

    /** Runs when the submit button is pressed. */
    fun setActionCallback(callback: ActionCallback) {
        actionCallback = callback
    }

    /** Runs once the list exists and can take items. */
    fun setOnReadyListener(listener: Runnable) {
        readyListener = listener
    }

    fun setOnItemChangedListener(listener: OnItemChangedListener) {
        itemChangedListener = listener
    }

    fun setOnPreviewClickListener(listener: SingleItemAdapter.OnPreviewClickListener) {
        previewListener = listener
        if (::adapter.isInitialized) adapter.previewListener = listener
    }

    companion object {
        @JvmField
        val TAG: String = SelectSingleItemFragment::class.java.simpleName
        private const val PARAM_SELECTABLE_LIST = "param_selectable_list"
        private const val PARAM_SHOW_SEARCH = "param_show_search"
        private const val PARAM_SHOW_PREVIEW = "param_show_preview"
        private const val PARAM_SHOW_SUBMIT = "param_show_submit"

        private fun create(items: ArrayList<out Selectable>?, showSearch: Boolean, showPreview: Boolean, showSubmit: Boolean) =
            SelectSingleItemFragment().apply {
                arguments = Bundle().apply {
                    // The items are copied into an ArrayList<Selectable> for the bundle; a null
                    // list stays null and setItems turns it into an empty list.
                    putParcelableArrayList(PARAM_SELECTABLE_LIST, items?.let { ArrayList<Selectable>(it) })
                    putBoolean(PARAM_SHOW_SEARCH, showSearch)
                    putBoolean(PARAM_SHOW_PREVIEW, showPreview)
                    putBoolean(PARAM_SHOW_SUBMIT, showSubmit)
                }
            }

        /**
         * The three factories differ only in argument order; this one always turns preview off.
         */
        @JvmStatic
        fun newInstance(items: ArrayList<out Selectable>?, showSearch: Boolean, showSubmit: Boolean) =
            create(items, showSearch, false, showSubmit)

        @JvmStatic
        fun newInstance(showSearch: Boolean, items: ArrayList<out Selectable>?, showPreview: Boolean, showSubmit: Boolean) =
            create(items, showSearch, showPreview, showSubmit)

        @JvmStatic
        fun newInstanceWithItems(items: ArrayList<out Selectable>?, showPreview: Boolean, showSubmit: Boolean, showSearch: Boolean) =
            create(items, showSearch, showPreview, showSubmit)
    }
}
