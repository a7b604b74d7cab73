/*
 * Lets the user pick one or several phone contacts and hands those with valid numbers to the host
 * activity. The host must implement OnFragmentInteractionListener, which is checked on attach.
 * setUp builds the adapter, then either starts the contacts loader or requests READ_CONTACTS; on a
 * grant, onPermissionResult takes the same loader path. onLoadFinished fills contactsByNumber and
 * contacts, which updateContactList pushes into the adapter, while the search view filters the
 * adapter as the text changes. On submit, each selected number is formatted with the presenter's
 * organization country code and ISO; failures are listed in a toast and the rest are passed to the
 * listener.
 */
package co.valmera.app.ui.common.selectcontacts

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.databinding.SelectContactsBinding
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import co.valmera.app.utils.NumberUtils
import co.valmera.app.utils.extensions.toast
import co.valmera.app.ui.base.BasePresenter

class SelectContactsFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, SelectContactsMvpView {

    private var _binding: SelectContactsBinding? = null
    /**
     * Non-null view of _binding that throws if used before onCreateView sets it or after onDestroy
     * clears it.
     */
    private val binding: SelectContactsBinding get() = _binding!!

    @Inject
    lateinit var presenter: BasePresenter<SelectContactsMvpView>

    @Inject
    lateinit var numberUtils: NumberUtils

    /**
     * Host captured in onAttach; it receives the formatted contact list and is dropped in
     * onDestroy.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Assigned in setUp. Submit, search filtering and updateContactList all read it, so they must
     * not run before setUp.
     */
    private lateinit var adapter: ContactsAdapter

    companion object {
        private const val PARAM_IS_SINGLE_SELECT = "param_is_single_select"

        /**
         * The flag goes into the arguments bundle rather than a field, so it survives the fragment
         * being recreated; setUp reads it back and defaults to false when no arguments exist.
         */
        fun newInstance(isSingleSelect: Boolean): SelectContactsFragment {
            val fragment = SelectContactsFragment()
            val args = Bundle()
            args.putBoolean(PARAM_IS_SINGLE_SELECT, isSingleSelect)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The phone data table returns one row per phone number, so a contact with two numbers appears
     * in two rows.
     */
    private val contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
    /**
     * Orders rows by display name, ignoring case. The list shown is re-sorted by contacts.sort()
     * after the rows pass through the map.
     */
    private val sortOrder = "upper(${ContactsContract.Contacts.DISPLAY_NAME}) ASC"

    /**
     * Sorted list handed to the adapter. It stays empty when permission is denied, which makes
     * updateContactList show the empty view.
     */
    private var contacts = ArrayList<ContactModel>()
    /**
     * Deduplicates rows by number: a later row whose number matches once spaces are removed
     * replaces the earlier one, so "555 123" followed by "555123" keeps only the second.
     */
    private var contactsByNumber = HashMap<String, ContactModel>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast with a RuntimeException, so a host that cannot receive the selection is
        // caught on attach.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SelectContactsBinding.inflate(inflater, container, false)
        // Injected here so that presenter and numberUtils are ready for the permission and submit
        // paths.
        injectDependencies()
        return binding.root
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Request code 1 matches the one used in setUp; a grant follows the same path as a permission
     * that is already held.
     */
    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        if (isGranted) {
            setProgressVisible(true)
            setSubmitVisible(false)
            // initLoader with id 1 reuses an existing loader with that id rather than starting a
            // second query.
            LoaderManager.getInstance(this).initLoader(1, null, this)
        } else {
            showMessage(getString(R.string.permission_required_for_fetching_contact_list))
            setProgressVisible(false)
            setSubmitVisible(false)
            // contacts has not been loaded, so this shows the empty view.
            updateContactList()
        }
    }

    override fun setUp(view: View) {
        val isSingleSelect = arguments?.getBoolean(PARAM_IS_SINGLE_SELECT) ?: false
        setupClickListeners()
        binding.recyclerView.run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            // The same adapter instance is set on the RecyclerView and kept in the field, so
            // selection and filtering act on what is displayed.
            adapter = ContactsAdapter(
                activity,
                ArrayList(),
                isSingleSelect
            ).also { this@SelectContactsFragment.adapter = it }
        }


        when (hasPermission(Manifest.permission.READ_CONTACTS)) {
            true -> {
                setProgressVisible(true)
                setSubmitVisible(false)
                LoaderManager.getInstance(this).initLoader(1, null, this)
            }
            else -> {
                // Without the permission, loading waits for onPermissionResult.
                val permissions = presenter.getPermissionEnums(Manifest.permission.READ_CONTACTS)
                requestPermissions(1, *permissions)
            }
        }
        setupSearch()
    }

    private fun submitSelectedContacts() {
        if (adapter.selectedContacts.isNotEmpty()) {
            setProgressVisible(true)
            val result = StringBuilder()
            var invalidContactsCount = 0

            // Numbers cannot be formatted without organization details, so the submit stops with
            // an error.
            if (presenter.organizationDetails == null) {
                setProgressVisible(false)
                showError(R.string.error_occurred_try_again)
                return
            }

            val contactsList = ArrayList<ContactModel>()
            adapter.selectedContacts.values.forEach { item ->
                val contactModel = ContactModel(item)
                // The result is read as a pair: first says whether the number is valid for the
                // organization's country, and second holds the formatted number. A missing mobile
                // is passed as an empty string.
                with(numberUtils.formatNumber(item.mobile
                    ?: "", presenter.organizationDetails?.countryCode, presenter.organizationDetails?.countryISO)) {
                    if (!first) {
                        // Invalid entries become numbered lines; the second failure appends, for
                        // example, "2. Name : 555" and a newline.
                        invalidContactsCount++
                        result.append("$invalidContactsCount. ")
                        result.append(item.name)
                        result.append(" : ")
                        result.append(item.mobile)
                        result.append("\n")
                    } else {
                        contactModel.mobile = second
                        contactsList.add(contactModel)
                    }
                }
            }
            setProgressVisible(false)
            if (result.isNotEmpty()) {
                // With 3 selected and 1 invalid, cant_be_added is formatted with 1 and 3, and the
                // numbered lines follow it in one toast.
                val resultString =
                    String.format(getString(R.string.cant_be_added), invalidContactsCount, adapter.selectedContacts.values.size)
                result.insert(0, resultString)
                requireContext().toast(result.toString())
            }
            // If every selected number failed, the listener is not called and the user sees only
            // the toast.
            if (contactsList.isNotEmpty()) {
                listener?.onContactsSelected(contactsList)
            }
        } else {
            showMessage(getString(R.string.select_contacts_first))
        }
    }


    private fun setupClickListeners() {
        binding.run {
            submitButton.setOnClickListener {
                submitSelectedContacts()
            }

            searchBar.root.setOnClickListener {
                showSearch()
            }
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // A null projection and selection fetch every column of every phone row.
        return CursorLoader(requireContext(), contentUri, null, null, null, sortOrder)
    }


    /**
     * Reads the cursor on the main thread before returning, while the cursor is still open. A failure on one
     * row is logged and skipped, so the remaining rows are still read.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        lifecycleScope.launch {
            // Both collections are rebuilt on each delivery, so a reloaded cursor replaces the
            // earlier results.
            contactsByNumber.clear()
            // The loader may deliver a cursor that has already been read, so it is rewound before
            // iterating.
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                try {
                    val model = ContactModel()
                    var index: Int = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                    model.name = if (index != -1) {
                        cursor.getString(index)
                    } else ""

                    index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    model.mobile = if (index != -1) {
                        cursor.getString(index)
                    } else null

                    // contacts are keyed by their number without spaces
                    model.mobile?.let {
                        contactsByNumber[it.replace(" ", "")] = model
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // HashMap order is arbitrary, so the list is sorted with ContactModel's own ordering.
            contacts = ArrayList(contactsByNumber.values)
            contacts.sort()
            // Progress is hidden and submit is shown only once the data is in, undoing the state
            // set before the load started.
            withContext(Dispatchers.Main) {
                setProgressVisible(false)
                setSubmitVisible(true)
                updateContactList()
            }
        }
    }

    /**
     * Nothing to release: the collections hold strings read from the cursor, not the cursor
     * itself.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {}

    private fun setSubmitVisible(visible: Boolean) {
        binding.run {
            submitButton.visibility = visible.toVisibility()
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        binding.run {
            progress.root.visibility = visible.toVisibility()
        }
    }

    private fun showSearch() {
        binding.run {
            // Expands only a collapsed search view, so repeated clicks on the bar do nothing
            // extra.
            if (searchBar.searchView.isIconified) {
                searchBar.titleText.visibility = View.GONE
                searchBar.searchView.isIconified = false
            }
        }
    }

    private fun resetSearch() {
        binding.run {
            searchBar.searchView.run {
                // Clears the query without submitting it, drops focus and collapses the view.
                this.setQuery("", false)
                this.clearFocus()
                this.isIconified = true
            }
        }
    }

    private fun updateContactList() {
        adapter.updateContacts(contacts)
        // Switches between the list and the empty view after every update, including the empty
        // update after a denied permission.
        if (contacts.size > 0) {
            binding.run {
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            }
        } else {
            binding.run {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Detaches the presenter and drops the host and binding references when the fragment is
        // destroyed.
        presenter.onDetach()
        listener = null
        _binding = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so the search is collapsed when the user comes back.
        resetSearch()
    }

    private fun setupSearch() {
        binding.run {
            searchBar.searchView.run {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))

                setOnSearchClickListener {
                    searchBar.titleText.visibility = View.GONE
                }
                setOnCloseListener {
                    searchBar.titleText.visibility = View.VISIBLE
                    // Returning false lets SearchView carry out its default close behaviour after
                    // the title is restored.
                    false
                }
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // Returning false leaves submission to SearchView; filtering has already
                        // happened as the text changed.
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        if (newText.isEmpty()) {
                            adapter.filter.filter("")
                        } else {
                            adapter.filter.filter(newText)
                        }
                        // Returning true marks each text change as handled here, after the adapter
                        // filter has received the text.
                        return true
                    }
                })
            }
        }
    }

    /**
     * Implemented by the host activity. It receives only contacts whose numbers formatted
     * successfully, with the mobile replaced by the formatted form.
     */
    interface OnFragmentInteractionListener {
        fun onContactsSelected(contacts: ArrayList<ContactModel>)
    }
}
