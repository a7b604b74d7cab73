/*
 * Shows one level of study material: folders, attachments and, for a batch's root folder, an
 * external link. Users with edit rights can add, rename, delete and upload items. onAttach reads
 * the mode (free resource or batch, folder id) from arguments, setUp configures the view model,
 * views and listeners, and every load goes through loadItems into the view model's fetchItems
 * together with the current search text, sort key and selected tags. LiveData observers in
 * observeViewModel receive results and either redraw through showFolderContents or start a fresh
 * first-page load. The host activity must implement OnFragmentInteractionListener, whose
 * canEditBatch gates the add, edit, delete and folder-open actions.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import co.valmera.app.utils.analytics.Analytics
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ui.common.bottomSheet.BottomSheetActionListener
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse
import co.valmera.app.data.model.freeresources.StudyMaterialModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.ui.common.bottomSheet.MyBottomSheet
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.FileUtils
import co.valmera.app.databinding.FragmentStudyMaterialBinding
import co.valmera.app.databinding.LayoutHeaderBinding
import co.valmera.app.databinding.LayoutSectionBinding
import co.valmera.app.databinding.LlCommonSearchViewBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog as ConfirmDialog
import co.valmera.app.data.model.chatV2.events.BatchCodeEvent
import co.valmera.app.utils.extensions.hide
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.show
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.common.utils.dialogs.UploadProgressDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import droidninja.filepicker.FilePicker
import droidninja.filepicker.SortOrder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Acts as its own adapter listener unless the view model asks for the sign-in listener built in
 * createAdapterListener. It also receives bottom-sheet selections for the add menu.
 */
class StudyMaterialFragment : BaseFragment(), StudyMaterialAdapter.AdapterListener, BottomSheetActionListener {


    /**
     * Internal so the dialog callbacks in this package can call into the view model directly.
     */
    internal lateinit var viewModel: StudyMaterialViewModel
    lateinit var viewBinding: FragmentStudyMaterialBinding
    lateinit var sectionBinding: LayoutSectionBinding
    lateinit var searchBinding: LlCommonSearchViewBinding
    lateinit var headerBinding: LayoutHeaderBinding
    /**
     * External link taken from the last folder result. A null value or a blank URL means no link,
     * which hides the link row, leaves it out of the total count and lets the add sheet offer the
     * add-link option.
     */
    private var studyMaterial: StudyMaterialModel? = null

    private var adapter: StudyMaterialAdapter? = null
    private var popupMenu: PopupMenu? = null
    private var sheet: MyBottomSheet? = null
    private var coownerSettings: BatchCoownerSettings? = null
    /**
     * True when at least one tag returned from the tag selector is marked selected. It controls
     * the filter dot icon and whether the count row shows in the empty state.
     */
    private var hasTagFilter = false
    /**
     * Sort key sent with each fetch. setUp starts it at the created-at key, and the sort menu
     * switches it.
     */
    private var sortOrder: String? = null
    /**
     * Latest debounced search text. It stays null until the first emission, is passed to every
     * fetch, and is also given to the adapter for its folder and attachment lists.
     */
    private var searchQuery: String? = null
    private var batchDisposable: Disposable? = null
    private var compositeDisposable: CompositeDisposable? = null
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Tag list handed to the tag selector and turned into the fetch query by selectedTagsQuery.
     * Entries keep their own isSelected flags.
     */
    private var selectedTags = arrayListOf<NameId>()
    /**
     * Files picked for upload. The upload dialog's results replace them, so a retry resends only
     * entries still without a URL. Cancelling clears them.
     */
    private val pendingAttachments = ArrayList<Attachment>()

    internal var batchModel: BatchBaseModel? = null
    private var interactionListener: OnFragmentInteractionListener? = null
    /**
     * 0 means the top level. Only a batch resource at folder 0 shows, counts and offers the
     * external link.
     */
    private var folderId = 0
    private var isFreeResource = true

    companion object {

        /**
         * Packs the batch, co-owner settings, mode flag, folder id and filter visibility into
         * arguments, which onAttach and setUp read back under the same keys.
         */
        fun newInstance(
            batchModel: BatchBaseModel?,
            coownerSettings: BatchCoownerSettings?,
            isFreeResource: Boolean,
            folderId: Int,
            filterVisible: Boolean = true
        ): StudyMaterialFragment {
            val args = Bundle()
            args.putParcelable("param_batch_details", batchModel)
            args.putParcelable("param_coowner_settings", coownerSettings)
            args.putBoolean("PARAM_IS_FREE_RESOURCE", isFreeResource)
            args.putBoolean("PARAM_FILTER_VISIBLE", filterVisible)
            args.putInt("PARAM_FOLDER_ID", folderId)
            val fragment = StudyMaterialFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Sets only the filter flag. onAttach then falls back to a free resource at folder 0 with
         * no batch or co-owner settings.
         */
        fun newFilterInstance(filterVisible: Boolean): StudyMaterialFragment {
            val fragment = StudyMaterialFragment()
            val args = Bundle()
            args.putBoolean("PARAM_FILTER_VISIBLE", filterVisible)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Arguments are read only when the host implements the listener. Any other host throws, so
        // the fragment cannot run without the callbacks it relies on.
        if (context is OnFragmentInteractionListener) {
            interactionListener = context
            requireArguments().run {
                batchModel = getParcelable("param_batch_details")
                coownerSettings = getParcelable("param_coowner_settings")
                isFreeResource = getBoolean("PARAM_IS_FREE_RESOURCE", true)
                folderId = getInt("PARAM_FOLDER_ID", 0)
            }
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = FragmentStudyMaterialBinding.inflate(layoutInflater)
        sectionBinding = viewBinding.layoutSection
        searchBinding = viewBinding.llCommonSearchView
        headerBinding = viewBinding.layoutHeader
        val view = viewBinding.root
        initViewModel(view)
        return view
    }

    /**
     * Injection must come first because ViewModelProvider uses the injected viewModelFactory. The
     * view model is scoped to this fragment.
     */
    private fun initViewModel(view: View) {
        getActivityComponent().inject(this)
        rootView = (view as ViewGroup)
        viewModel = ViewModelProvider(this, viewModelFactory)[StudyMaterialViewModel::class.java]
    }

    /**
     * Listeners and observers are attached before the view model gets its batch id, resource type
     * and folder id, so results from loads started later reach the observers.
     */
    override fun setUp(view: View) {
        setupClickListeners()
        observeViewModel()

        // Free resources never set a batch id. A batch without an id sends 0.
        if (!isFreeResource)
            viewModel.setBatchId(batchModel?.batchId ?: 0)

        // Resource type is 0 for free resources and 1 for a batch.
        viewModel.setResourceType(if (isFreeResource) 0 else 1)
        viewModel.setFolderId(folderId)

        sheet = MyBottomSheet(childFragmentManager, this, false)

        setupSortMenu()
        setupSearch()

        // For a batch resource, the cast requires batchModel to be a BatchList.
        val canEdit: Boolean = if (isFreeResource) {
            viewModel.canManageFreeResources()
        } else {
            viewModel.canManageBatch(batchModel as BatchList, coownerSettings)
        }

        // Editors see the header, action container and options button. Child accounts get an empty
        // layout with a banner and message and every action hidden. Everyone else just has the
        // actions hidden.
        if (canEdit) {
            headerBinding.root.visibility = View.VISIBLE
            viewBinding.actionContainer.visibility = View.VISIBLE
            viewBinding.optionsButton.visibility = View.VISIBLE


        } else if (viewModel.isChildAccount()) {
            viewBinding.emptyLayout.visibility = View.VISIBLE
            viewBinding.emptyMessage.setText(R.string.this_will_only_accessible_by_your_childs_account)
            sectionBinding.banner.show()
            searchBinding.root.visibility = View.GONE
            headerBinding.root.visibility = View.GONE
            viewBinding.actionContainer.visibility = View.GONE
            viewBinding.optionsButton.visibility = View.GONE
        } else {
            headerBinding.root.visibility = View.GONE
            viewBinding.actionContainer.visibility = View.GONE
            viewBinding.optionsButton.visibility = View.GONE
        }

        if(!isFreeResource){
            headerBinding.infoText.setText(R.string.file_will_be_visible_all_students_in_batch)
        }

        // When the view model asks for it, adapter callbacks go to the sign-in listener instead of
        // this fragment, so taps open login rather than editing.
        val listener: StudyMaterialAdapter.AdapterListener = if (viewModel.shouldUseCustomListener()) createAdapterListener() else this
        adapter = StudyMaterialAdapter(ArrayList<FolderModel>(), ArrayList<Attachment>(), listener)

        adapter?.run {
            setIsFree(isFreeResource)
            viewBinding.recyclerView.adapter = this
            // Editability uses the same rule as canEdit above. showFolderContents applies it again
            // on each result.
            setEditable( if (isFreeResource)  viewModel.canManageFreeResources()
            else viewModel.canManageBatch(batchModel as BatchList, coownerSettings))
        }

        val recyclerView = viewBinding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Loads the next page once the list has been scrolled to its bottom
        viewBinding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            viewBinding.scrollView.run {
                // diff is 0 only when the list's bottom edge lines up with the visible bottom of
                // the scroll view. For example, a list bottom of 2400 px with height 1600 and
                // scrollY 800 gives 0. A next page is then fetched only if none is loading and the
                // view model reports one.
                val diff = findViewById<View>(R.id.rv_study_material).bottom - (height + scrollY)
                if (diff == 0) {
                    if (viewModel.isLoading.not()){
                        if(viewModel.hasNextPage())
                            loadItems(false)
                    }
                }
            }
        }
        viewBinding.recyclerView.run {
            // Nested scrolling is turned off so the outer scroll view does all scrolling, which is
            // what the paging listener above measures.
            ViewCompat.setNestedScrollingEnabled(this, false)
        }

        viewBinding.swipeRefresh.setOnRefreshListener {
            // The swipe indicator is cleared at once. A LOADING state from folderResult turns it
            // back on through showRefreshIndicator.
            viewBinding.swipeRefresh.isRefreshing = false
            reloadData()
        }
        // Sorting starts at created-at. The sort row is hidden here, and the filter row shows only
        // for free resources.
        sortOrder = AppConstants.SortKey.CREATED_AT.value
        sectionBinding.totalCount.setText(R.string.folder)
        sectionBinding.llSortType.hide()
        if (isFreeResource) {
            sectionBinding.llFilter.show()
        } else {
            sectionBinding.llFilter.hide()
        }

        interactionListener?.onReady()

        // Any local broadcast with this action reloads the first page. It is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(receiver, IntentFilter("API_CREATE_FREE_RES_FOLDER"))

        viewBinding.optionsButton.setOnClickListener {
            showLinkOptions()
        }

        viewBinding.externalLinkContainer.setOnClickListener {
            // The web view opens only when the link URL is non-empty.
            studyMaterial?.let {
                if (TextUtils.isEmpty(it.batchStudyMaterialUrl)) return@let
                startActivity(Intent(requireActivity(), CommonWebViewActivity::class.java).apply {
                    putExtra("PARAM_URL", studyMaterial?.batchStudyMaterialUrl)
                })
            }
        }
        // Batch code changes from the app event bus update batchModel from here on.
        subscribeBatchCodeEvents()
        // The filter flag is stored in the view model, where isFilterVisible and the folder launch
        // intents read it.
        viewModel.setFilterVisible(requireArguments().getBoolean("PARAM_FILTER_VISIBLE", true))

    }



    /**
     * The popup menu is built once and reused by showSortMenu. Each choice sets the sort key and
     * reloads from the first page.
     */
    private fun setupSortMenu() {
        popupMenu = PopupMenu(requireContext(), sectionBinding.llSortType).apply { inflate(R.menu.menu_sort) }
        popupMenu?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.sort_option_recently_added -> {
                    sortOrder = AppConstants.SortKey.CREATED_AT.value
                    loadItems(true)
                    true
                }

                R.id.sort_option_name -> {
                    // Name sorting uses a different key per mode: NAME for free resources and
                    // TITLE for batch material.
                    sortOrder = if (isFreeResource) AppConstants.SortKey.NAME.value else AppConstants.SortKey.TITLE.value
                    loadItems(true)
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Each text change is pushed into a subject and debounced by 750 ms before it becomes
     * searchQuery and triggers a first-page reload. The subscription is held in
     * compositeDisposable until onDestroy.
     */
    private fun setupSearch() {
        val searchPlate: View = searchBinding.searchView.findViewById(R.id.search_plate)
        searchPlate.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        searchSubject = PublishSubject.create()
        compositeDisposable = CompositeDisposable()
        // Typing "alg" with under 750 ms between keys emits only "alg" once, so one fetch is made
        // instead of three.
        searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ title ->
                searchQuery = title
                loadItems(true)
            }, { throwable -> throwable.printStackTrace() })
            ?.let { compositeDisposable?.add(it) }
        // Returning false lets SearchView close normally after the search icon is shown again.
        searchBinding.searchView.setOnCloseListener {
            searchBinding.searchIcon.visibility = View.VISIBLE
            false
        }
        searchBinding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                searchSubject?.onNext(newText)
                return true
            }

            // Returning false leaves submit to SearchView's default handling, because the query
            // already arrives through text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        searchBinding.searchView.setOnSearchClickListener {
            searchBinding.searchIcon.visibility = View.GONE
        }

        // The search view collapses back to the icon when it loses focus with an empty query. A
        // non-empty query keeps it open.
        searchBinding.searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus.not() && searchBinding.searchView.query.toString().isNotEmpty().not()) {
                searchBinding.searchView.onActionViewCollapsed()
                searchBinding.searchIcon.visibility = View.VISIBLE
            }
        }
    }

    private fun setupClickListeners() {
        // Adding to a batch's material is tracked before the sheet opens. Free resources are not
        // tracked here.
        headerBinding.addButton.setOnClickListener {
            if (isFreeResource.not()) {
                trackEvent("batch_study_material_add_click")
            }
            showAddBottomSheet()
        }

        searchBinding.searchButton.setOnClickListener {
            expandSearchView()
        }

        sectionBinding.llSortType.setOnClickListener { showSortMenu() }
        sectionBinding.llFilter.setOnClickListener { openOptionsOrFilter() }
    }


    /**
     * Tags are fetched with an empty code for free resources and the batch code otherwise. The
     * result goes through tagsResult to onTagsSelected, which opens the tag selector, so this
     * method starts the filter flow.
     */
    private fun openOptionsOrFilter() {
        viewModel.fetchTags(if (isFreeResource) "" else getBatchCode())
    }


    /**
     * Fills the adapter from one folder result and then picks between the empty layout and the
     * list, which decide search, header and count visibility. The external link row is handled
     * last, in both cases.
     */
    private fun showFolderContents(model: MultilevelFolderResponse.MultilevelFolder?) {
        adapter?.run {
            // The storage-permission and edit flags are refreshed on every result, so grants or
            // role changes since the last load take effect.
            setStoragePermission(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            setEditable( if (isFreeResource)  viewModel.canManageFreeResources()
            else viewModel.canManageBatch(batchModel as BatchList, coownerSettings))
            setFolders(model?.folders, searchQuery)
            setAttachments(model?.attachments, searchQuery)
        }
        // A null result clears the stored link.
        studyMaterial = model?.studyMaterialUrl

        // The empty state needs both no adapter items and no usable link. A folder with only an
        // external link still takes the non-empty branch.
        if ((adapter?.itemCount ?: 0) < 1 && (studyMaterial == null || TextUtils.isEmpty(studyMaterial?.batchStudyMaterialUrl))) {
            searchBinding.root.visibility = View.GONE
            viewBinding.emptyLayout.visibility = View.VISIBLE
            sectionBinding.root.visibility = View.GONE
            // Unlike setUp, batch editing here also requires isTutor.
            val canEdit: Boolean = if (isFreeResource) {
                viewModel.canManageFreeResources()
            } else {
                viewModel.isTutor() && viewModel.canManageBatch(batchModel as BatchList, coownerSettings)
            }

            if (canEdit) {
                viewBinding.actionContainer.visibility = View.VISIBLE
                headerBinding.root.visibility = View.VISIBLE
            } else if (viewModel.isChildAccount()) {
                viewBinding.emptyMessage.setText(R.string.this_will_only_accessible_by_your_childs_account)
                viewBinding.actionContainer.visibility = View.GONE
                headerBinding.root.visibility = View.GONE
            } else {
                viewBinding.emptyMessage.setText(R.string.not_study_material)
                viewBinding.actionContainer.visibility = View.GONE
                headerBinding.root.visibility = View.GONE
            }
            // With a tag filter active, search stays visible and the count shows the server
            // totals, even in the empty state.
            if (hasTagFilter) {
                searchBinding.root.visibility = View.VISIBLE
                model?.run {
                    sectionBinding.totalCount.text = getString(R.string.total_x, foldersCount + attachmentsCount)
                    sectionBinding.totalCount.text = String.format(Locale.getDefault(),
                        getString(R.string.total_folder_count), foldersCount + attachmentsCount)
                }
            }
            // An active search overrides the empty message with "no results", so a search term
            // that matches nothing keeps the search bar visible.
            if (searchQuery.isNotEmpty()) {
                viewBinding.emptyMessage.setText(R.string.no_results_found)
                searchBinding.root.visibility = View.VISIBLE
            }

        } else {
            searchBinding.root.visibility = View.VISIBLE
            model?.run {
                // The link counts as one extra item only for a batch at folder 0 with a non-empty
                // URL. For example, 3 folders, 2 attachments and a link show a total of 6.
                val isExternalLinkAdded = !isFreeResource && folderId == 0 && studyMaterial != null && (!TextUtils.isEmpty(studyMaterial?.batchStudyMaterialUrl))
                val totalItemsCount = foldersCount + attachmentsCount + if (isExternalLinkAdded) 1 else 0
                sectionBinding.totalCount.text = getString(R.string.total_x, totalItemsCount)
            }
            viewBinding.emptyLayout.visibility = View.GONE
            sectionBinding.root.visibility = View.VISIBLE
            val canEdit: Boolean = if (isFreeResource) {
                viewModel.canManageFreeResources()
            } else {
                viewModel.isTutor() && viewModel.canManageBatch(batchModel as BatchList, coownerSettings)
            }

            if (canEdit) {
                headerBinding.root.visibility = View.VISIBLE
            } else {
                headerBinding.root.visibility = View.GONE
            }

        }

        // The link row needs the same conditions as the extra count. When shown, it also hides the
        // empty layout and shows search.
        if (!isFreeResource && folderId == 0 && studyMaterial != null && (!TextUtils.isEmpty(studyMaterial?.batchStudyMaterialUrl))) {
            viewBinding.externalLinkContainer.visibility = View.VISIBLE
            viewBinding.externalLinkUrl.text = studyMaterial?.batchStudyMaterialUrl
            viewBinding.externalLinkName.text = studyMaterial?.name
            viewBinding.externalLinkCreatedBy.text = getString(R.string.by_created_name, studyMaterial?.createdByName)
            viewBinding.emptyLayout.visibility = View.GONE
            searchBinding.root.visibility = View.VISIBLE

        } else {
            viewBinding.externalLinkContainer.visibility = View.GONE
        }
    }

    /**
     * Action types map as follows: 1 new folder, 2 images, 3 documents, 4 external link. The link
     * entry is listed first and only for a batch at folder 0 without a link, and nothing opens
     * unless the host allows editing.
     */
    private fun showAddBottomSheet() {
        if (interactionListener?.canEditBatch() == true) {
            val sheetItems = arrayListOf<MyBottomSheetDTO>()
            if(!isFreeResource && folderId == 0 &&
                (studyMaterial == null || TextUtils.isEmpty(studyMaterial?.batchStudyMaterialUrl)))
                sheetItems.add(MyBottomSheetDTO(getString(R.string.label_study_material_add_external_link), R.drawable.ic_link, 4))

            sheetItems.add(MyBottomSheetDTO(getString(R.string.label_study_material_add_new_folder), R.drawable.ic_folder_plus, 1))
            sheetItems.add(MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_image, 2))
            sheetItems.add(MyBottomSheetDTO(getString(R.string.label_study_material_upload_document), R.drawable.ic_upload_documents, 3))
            sheet?.showOptions(sheetItems, "ADD_STUDY_MATERIAL_SHEET")
        }

    }

    private fun showSortMenu() {
        popupMenu?.show()
    }

    /**
     * Retry reloads from the first page.
     */
    override fun onRetry() {
        loadItems(true)
        setDataLoaded(true)
    }

    /**
     * Opens the login and registration screen through the deeplink navigator with the guest role.
     */
    private fun openLoginRegistration() {
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "UTIL_LOGIN_REGISTRATION"
        deeplinkModel.paramOne = "level_0"
        DeeplinkNavigator.navigate(requireActivity(), deeplinkModel, AppConstants.UserRole.GUEST.value)
    }

    /**
     * Opens the photo picker with up to 20 items and camera support, starting from an empty
     * selection. The chosen files come back through onActivityResult.
     */
    private fun pickImages() {
        val selectedPhotos = ArrayList<Uri>()
        FilePicker.getInstance()
            .setMaxCount(20)
            .setSelectedFiles(selectedPhotos)
            .enableCameraSupport(true)
            .sortDocumentsBy(SortOrder.NAME)
            .setActivityTheme(R.style.FilePickerTheme)
            .pickPhoto(this)
    }

    /**
     * Same as pickImages but for documents. The result arrives under the SELECTED_DOCS key.
     */
    private fun pickFiles() {
        val selectedFiles = ArrayList<Uri>()
        FilePicker.getInstance()
            .setMaxCount(20)
            .setSelectedFiles(selectedFiles)
            .enableCameraSupport(true)
            .sortDocumentsBy(SortOrder.NAME)
            .setActivityTheme(R.style.FilePickerTheme)
            .pickDocuments(this)
    }

    /**
     * Returns null once the listener has been cleared in onDestroy. Otherwise the selected tags
     * are turned into the query string for fetches.
     */
    private fun selectedTagsQuery(): String? {

        return if (interactionListener != null) DateUtils2.tagsToString(selectedTags) else null
    }

    /**
     * The dialog is prefilled with link. edit tells the save call and later the success toast
     * whether this edits an existing link or adds a new one.
     */
    private fun showLinkDialog(link: String?, edit: Boolean) {
        val message = getString(R.string.enter_study_material_link)
        val dialog = CommonInputDialog.newInstance(message, getString(R.string.cancel), getString(R.string.save), getString(R.string.please_url_here), false, link)
        dialog.setListener(AddLinkDialogCallback(dialog, this, edit))
        dialog.show(childFragmentManager, CommonInputDialog.TAG)
    }

    /**
     * Edit reopens the link dialog with the current URL. Delete asks for confirmation first. Both
     * need the host to allow editing.
     */
    private fun showLinkOptions() {
        if (interactionListener?.canEditBatch() == true) {
            val menu = android.widget.PopupMenu(requireContext(), viewBinding.optionsButton)
            menu.menuInflater.inflate(R.menu.menu_two_options, menu.menu)
            menu.menu.findItem(R.id.option_1).setTitle(R.string.edit)
            menu.menu.findItem(R.id.option_2).setTitle(R.string.delete)
            menu.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.option_1) {
                    showLinkDialog(studyMaterial?.batchStudyMaterialUrl ?: "", true)
                } else if (item.itemId == R.id.option_2) {
                    ConfirmDialog(
                        requireContext(), 3,
                        R.drawable.ic_delete_dialog, getString(R.string.remove_confirmation),
                        getString(R.string.are_you_sure_wanna_remove_external_link),
                        getString(R.string.yes_remove),
                        object : ConfirmDialog.ConfirmDialogListener {
                            override fun onConfirm(type: Int) {
                                // Saving an empty URL removes the link. linkResult then sees an
                                // empty value and shows the deleted toast.
                                viewModel.saveExternalLink(batchModel?.batchCode, "", false)
                            }

                            override fun onCancel(type: Int) {
                            }
                        }, true,
                        getString(R.string.cancel_caps), true
                    ).show()
                }
                true
            }
            menu.show()
        }
    }

    override fun onSheetDismissed() {

    }

    /**
     * Only selections tagged ADD_STUDY_MATERIAL_SHEET are handled, and the sheet closes before
     * acting.
     */
    override fun onBottomSheetItemSelected(item: MyBottomSheetDTO, tag: String?) {
        if ("ADD_STUDY_MATERIAL_SHEET" == tag) {
            sheet?.dismiss()
            when (item.actionType) {
                1 -> {
                    // Each file action needs both camera and storage permission. Otherwise the
                    // request codes 2348, 2345 and 2346 let onPermissionResult resume the same
                    // action once granted.
                    if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        openNewFolder(1, null)
                    } else {
                        requestAppPermissions(2348, *viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
                    }
                }

                2 -> {
                    if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        pickImages()
                    } else {
                        requestAppPermissions(2345, *viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
                    }
                }

                3 -> {
                    if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        pickFiles()
                    } else {
                        requestAppPermissions(2346, *viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
                    }
                }

                4 -> {
                    showLinkDialog("", false)
                }
            }
        }
    }

    private fun showRefreshIndicator() {
        viewBinding.swipeRefresh.isRefreshing = true
    }

    private fun hideRefresh() {
        viewBinding.swipeRefresh.isRefreshing = false
    }


    /**
     * Opening a folder starts a nested details screen for it, with the same batch, mode and filter
     * flag. It needs edit rights and both permissions.
     */
    override fun onFolderClick(folderModel: FolderModel) {
        if (interactionListener?.canEditBatch() == true) {
            if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                MultilevelFolderDetailsActivity.launchWithBatch(requireActivity(), folderModel.name, folderModel.id, batchModel, coownerSettings, isFreeResource,
                    "StudyMaterialFragment", folderModel.tags, viewModel.isFilterVisible())
                requireActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_exit_to_left)
            } else {
                // Request code 1 has no branch in onPermissionResult, so only a denial gives
                // visible feedback there.
                requestAppPermissions(1, *viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
            }
        }
    }

    /**
     * Called by the adapter when storage access is needed. It updates the adapter flag and asks
     * for permission if it is missing.
     */
    override fun onAccessRequired() {
        refreshStoragePermission()
    }

    override fun onReload() {
        openOptionsOrFilter()
    }

    private fun reloadData() {
        loadItems(true)
    }

    override fun isFilterVisible(): Boolean {
       return viewModel.isFilterVisible()
    }

    /**
     * Falls back to a fixed label when there is no batch. Tag fetches and the sign-in listener use
     * this value.
     */
    override fun getBatchCode(): String {
        return batchModel?.batchCode ?: "Free Study Material "
    }

    /**
     * Lets the host replace co-owner settings, which later edit-permission checks use.
     */
    fun updateCoownerSettings(settings: BatchCoownerSettings?) {
        coownerSettings = settings
    }

    fun updateSelectedTags(tagsList: ArrayList<NameId>) {
        selectedTags = tagsList
    }

    /**
     * Merges fetched tags by id while keeping earlier selections. SparseArray keeps the last entry
     * for a repeated id and returns values in ascending id order. For example, fetched ids 7 and
     * 3, with 7 already selected, give [3, 7(selected)].
     */
    private fun mergeTags(mergedList: ArrayList<NameId>) {
        val tagsSparseArray = SparseArray<NameId>()
        for (nameId in mergedList) {
            tagsSparseArray.put(nameId.id, nameId)
        }
        for (nameId in selectedTags) {
            if (nameId.isSelected) tagsSparseArray.get(nameId.id, null)?.setIsSelected(true)
        }
        val selectableTagList = ArrayList<NameId>()
        for (i in 0 until tagsSparseArray.size()) {
            selectableTagList.add(tagsSparseArray.valueAt(i))
        }
        selectedTags = selectableTagList
    }

    /**
     * New tags from the server are merged first, so the selector opens with the current selections
     * still marked.
     */
    private fun onTagsSelected(tagList: ArrayList<NameId>) {
        mergeTags(tagList)
        openTagSelector()
    }

    /**
     * Code 4 opens the folder editor prefilled with this folder. The host must allow editing.
     */
    override fun onFolderEdit(folderModel: FolderModel) {
        if (interactionListener?.canEditBatch() == true) {
            openNewFolder(4, folderModel)
        }
    }

    override fun onFolderDelete(folderModel: FolderModel) {
        if (interactionListener?.canEditBatch() == true) {
            confirmDeleteFolder(folderModel)
        }
    }

    /**
     * Rename and delete of attachments have no canEditBatch check in this fragment.
     */
    override fun onAttachmentEdit(attachment: Attachment, position: Int) {
        renameAttachment(attachment, position)
    }

    override fun onAttachmentDelete(attachment: Attachment) {
        confirmDeleteAttachment(attachment)
    }



    /**
     * The result returns under request code 1234 with the chosen tags in PARAM_ITEMS.
     */
    private fun openTagSelector() {
        val intent = Intent(requireContext(), SelectTagsActivity::class.java)
            .putParcelableArrayListExtra("param_selectable_list", selectedTags)
            .putExtra("PARAM_SHOW_ADD_OPTION", false)
        startActivityForResult(intent, 1234)
    }

    /**
     * The split uses the last dot. In the code, fileName holds the suffix and fileExtension holds
     * the part before it. "notes.v2.pdf" gives ".pdf" to the callback and prefills "notes.v2". A
     * name with no dot gets an empty suffix and prefills in full.
     */
    private fun renameAttachment(attachment: Attachment, position: Int) {
        val fileName: String
        val fileExtension: String = if (attachment.fileName.contains ("."))  {
            fileName = attachment.fileName.substring(attachment.fileName.lastIndexOf ("."))
            attachment.fileName.substring(0, attachment.fileName.lastIndexOf (".") )
        } else {
            fileName = ""
            attachment.fileName
        }

        val dialog = CommonInputDialog.newInstance(getString(R.string.enter_file_name),
            getString(R.string.cancel),getString(R.string.rename),
            getString(R.string.please_enter_name_here),
            false, fileExtension)
        dialog.setListener(RenameDialogCallback(dialog, this, attachment, fileName, position))
        dialog.show(childFragmentManager, CommonInputDialog.TAG)
    }

    /**
     * This dialog uses the child fragment manager, while confirmDeleteFolder shows its dialog on
     * the activity's manager.
     */
    private fun confirmDeleteAttachment(attachment: Attachment) {
        val dialog = CommonMessageDialog.newInstance(getString(R.string.cancel),
            getString(R.string.delete),
            getString(R.string.delete_the_attachment), null)
        dialog.setListener(DeleteAttachmentCallback(dialog, this, attachment))
        dialog.show(childFragmentManager, CommonMessageDialog.TAG)
    }

    private fun confirmDeleteFolder(model: FolderModel) {
        val message = getString(R.string.delete_folder)
        val dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.delete), message, null)
        dialog.setListener(DeleteFolderCallback(dialog, this, model))
        dialog.show(requireActivity().supportFragmentManager, CommonMessageDialog.TAG)
    }

    /**
     * Type 1 creates a folder inside the current folder. Type 4 edits an existing one, and the
     * editor receives mode 5 for free resources or 8 for batches plus parent -1. Both return under
     * request code 123, and a missing batch sends -1 as the resource id.
     */
    private fun openNewFolder(type: Int, model: FolderModel?) {
        if (type == 1) {
            val intent = Intent(requireActivity(), NewFolderActivity::class.java)
                .putExtra("PARAM_TYPE", 1)
                .putExtra("PARAM_FILTER_VISIBLE", viewModel.isFilterVisible())
                .putExtra("PARAM_BATCH_RESOURCE_ID", if (batchModel != null) batchModel?.batchId else -1)
                .putExtra("PARAM_PARENT_FOLDER", folderId)
            startActivityForResult(intent, 123)
        } else if (type == 4) {
            val intent = Intent(requireActivity(), NewFolderActivity::class.java)
                .putExtra("PARAM_TYPE", if (isFreeResource) 5 else 8)
                .putExtra("PARAM_BATCH_RESOURCE_ID", if (batchModel != null) batchModel?.batchId else -1)
                .putExtra("PARAM_PARENT_FOLDER", -1)
                .putExtra("PARAM_ID", model?.id)
                .putExtra("PARAM_NAME", model?.name)
                .putExtra("PARAM_FILTER_VISIBLE", viewModel.isFilterVisible())
                .putParcelableArrayListExtra("PARAM_TAGS", model?.tags)
            startActivityForResult(intent, 123)
        }
    }

    /**
     * Updates the adapter right away. When storage access is missing, it requests it under 2347.
     */
    private fun refreshStoragePermission() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            adapter?.setStoragePermission(true)
        } else {
            adapter?.setStoragePermission(false)
            requestAppPermissions(2347, *viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    /**
     * Any denial shows one toast whatever the request. Grants resume the action that was blocked,
     * chosen by the request code set in onBottomSheetItemSelected or refreshStoragePermission.
     */
    override fun onPermissionResult(requestCode: Int, isAllGranted: Boolean) {
        if (isAllGranted.not()) {
            showToastText(getString(R.string.camera_and_storage_permission_required_for_viewing_resources))
        } else if (requestCode == 2345) {
            pickImages()
        } else if (requestCode == 2346) {
            pickFiles()
        } else if (requestCode == 2348) {
            openNewFolder(1, null)
        } else if (requestCode == 2347 && adapter != null) {
            // After a storage grant, every row is redrawn, but only when the view model reports
            // full access.
            if (viewModel.hasFullAccess()) {
                adapter?.run {
                    setStoragePermission(true)
                    notifyItemRangeChanged(0, itemCount)
                }
            }
        }
    }

    /**
     * All observers use the fragment as lifecycle owner. Most SUCCESS branches either redraw or
     * reload the first page, and ERROR branches route through handleError.
     */
    private fun observeViewModel() {
        viewModel.folderResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideRefresh()
                    val pair = result.data
                    // The pair's second value asks the adapter to refresh its layout before the
                    // new contents are applied.
                    if (pair?.second == true) {
                        adapter?.refreshLayout()
                    }

                    showFolderContents(pair?.first)
                }
                ResourceStatus.ERROR -> {
                    hideRefresh()
                    handleError(result.error)
                }

                ResourceStatus.LOADING -> {
                    showRefreshIndicator()
                }

                else -> {}
            }
        }

        viewModel.linkResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoader()
                    // The pair holds the saved URL and the edit flag. An empty URL means the link
                    // was removed.
                    if (result.data?.first.isNotEmpty()) {
                        if (result.data?.second == true) {
                            showToast(R.string.external_link_edited_successfully)
                        } else {
                            showToast(R.string.external_link_added_successfully)
                        }
                    } else {
                        showToast(R.string.external_link_deleted)
                    }
                    loadItems(true)
                }

                ResourceStatus.ERROR -> {
                    hideLoader()
                    handleError(result.error)
                }

                ResourceStatus.LOADING -> {
                    showLoader()
                }

                else -> {}
            }
        }
        viewModel.deleteResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgress()
                    loadItems(true)
                }
                ResourceStatus.ERROR -> {
                    dismissProgress()
                    handleError(result.error)
                }
                else -> dismissProgress()
            }
        }

        viewModel.updateResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoader()
                    loadItems(true)
                }
                ResourceStatus.ERROR -> {
                    hideLoader()
                    handleError(result.error)
                }

                ResourceStatus.LOADING -> {
                    showLoader()
                }

                else -> {}
            }
        }

        viewModel.uploadResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoader()
                    reloadData()
                }
                ResourceStatus.ERROR -> {
                    hideLoader()
                    handleError(result.error)
                }

                ResourceStatus.LOADING -> {
                    showLoader()
                }

                else -> {}
            }
        }

        viewModel.tagsResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoader()
                    // A missing list still opens the tag selector, using the previous tags merged
                    // with nothing.
                    onTagsSelected(result.data?.list ?: arrayListOf())
                }
                ResourceStatus.ERROR -> {
                    hideLoader()
                    handleError(result.error)
                }

                ResourceStatus.LOADING -> {
                    showLoader()
                }

                else -> {}
            }
        }

        viewModel.renameResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoader()
                    // The name change is applied to one adapter row in place. No full reload is
                    // made.
                    result.data?.run {
                        adapter?.updateItemName(updatedName, renamedItemPosition)
                        showToastText(responseMessage)
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoader()
                    handleError(result.error)
                }

                ResourceStatus.LOADING -> {
                    showLoader()
                }

                else -> {}
            }
        }


    }

    private fun dismissProgress() {
        hideLoader()
    }


    private fun expandSearchView() {
        if (searchBinding.searchView.isIconified) {
            searchBinding.searchIcon.visibility = View.GONE
            searchBinding.searchView.isIconified = false
        }

    }

    /**
     * The single entry point for fetching. true restarts from the first page and false asks for
     * the next one. Nothing is fetched before the view model exists or for child accounts.
     */
    private fun loadItems(refresh: Boolean) {
        if (this::viewModel.isInitialized && !viewModel.isChildAccount()) {
            viewModel.fetchItems(refresh, selectedTagsQuery(), searchQuery, sortOrder)
        }
    }

    /**
     * The server's error response is passed on when present. Otherwise onError gets null.
     */
    private fun handleError(throwable: Throwable?) {
        if (throwable is ResourceError && throwable.retrofitException != null &&
            throwable.retrofitException?.errorResponse.isNotEmpty()) {
            onError(throwable.retrofitException?.errorResponse)
        } else {
            onError(null)
        }
    }

    /**
     * The tutor id, batch fields and attachment type are added only when they apply. The screen
     * name comes from the mode. Any exception is logged and swallowed, so analytics never
     * interrupts the calling action.
     */
    internal fun trackEvent(eventName: String, attachmentType: String = "") {
        try {
            val params = HashMap<String, Any>()
            if (viewModel.isTutor()) {
                params["tutor_id"] = viewModel.getCurrentUser().id
            }
            batchModel?.let { params["batch_id"] = it.batchId }
            batchModel?.name?.let { params["batch_name"] = it }
            if (eventName == "batch_study_material_added") {
                params["attachment_type"] = attachmentType
            }
            params["screen_name"] = if (isFreeResource) "free_study_material_screen" else "batch_study_material_screen"
            Analytics.trackEvent(eventName, params, requireContext())
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    // Used for accounts that must sign in first: every interaction leads to the login screen
    private fun createAdapterListener(): StudyMaterialAdapter.AdapterListener {
        // Edit and delete callbacks do nothing here. Opening folders and access prompts send the
        // user to login instead.
        return object : StudyMaterialAdapter.AdapterListener {
            override fun onAccessRequired() {
                openLoginRegistration()
            }

            override fun onSignInRequested(): Boolean {
                openLoginRegistration()
                return true
            }

            override fun isFilterVisible(): Boolean {
                return viewModel.isFilterVisible()
            }

            override fun getBatchCode(): String {
                return this@StudyMaterialFragment.getBatchCode()
            }

            override fun onFolderClick(folderModel: FolderModel) {
                openLoginRegistration()
            }

            override fun onAttachmentEdit(attachment: Attachment, position: Int) {
            }

            override fun onAttachmentDelete(attachment: Attachment) {
            }

            override fun onFolderDelete(folderModel: FolderModel) {
            }

            override fun onFolderEdit(folderModel: FolderModel) {
            }

            override fun onSheetDismissed() {
            }
        }
    }

    /**
     * This fragment does not handle sign-in requests itself, unlike the alternate listener.
     */
    override fun onSignInRequested(): Boolean {
        return false
    }

    /**
     * Request codes: 123 folder editor, 233 photos, 234 documents, 1234 tag selector. Folder and
     * tag results need RESULT_OK, and the picker branches check it inside.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == 456 && resultCode == AppCompatActivity.RESULT_OK -> {
                loadItems(true)
            }
            requestCode == 123 && resultCode == AppCompatActivity.RESULT_OK -> {
                if(data?.getBooleanExtra("IS_BATCH_NEW_FOLDER",false) == true) {
                    trackEvent("batch_study_material_added","Add New Folder")
                }
                loadItems(true)
            }
            requestCode == 233 -> {
                if ((resultCode == AppCompatActivity.RESULT_OK
                            && data != null && data.getParcelableArrayListExtra<Parcelable>("SELECTED_PHOTOS") != null)) {
                    // Files are counted here but read again as Uris just below. An empty selection
                    // uploads nothing.
                    val photos: List<String?>? = data.getStringArrayListExtra("SELECTED_PHOTOS")
                    val count = photos?.size ?: 0
                    if (count > 0) {
                        if (viewModel.isTutor()) {
                            trackEvent("batch_study_material_added", "Photo")
                        }
                        val uris = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                        // Earlier pending files are dropped, so only this selection is uploaded.
                        pendingAttachments.clear()
                        if (uris != null) {
                            uris.forEach {
                                pendingAttachments.add(FileUtils.fromUri(it.toString(), requireContext()))
                            }
                            uploadAttachments()
                        }
                    }
                }
            }

            requestCode == 234 -> {
                if (resultCode == AppCompatActivity.RESULT_OK
                    && data != null && data.getParcelableArrayListExtra<Parcelable>("SELECTED_DOCS") != null
                ) {
                    val photos: List<Parcelable?>? = data.getParcelableArrayListExtra("SELECTED_DOCS")
                    val count = photos?.size ?: 0
                    if (count > 0) {
                        if (viewModel.isTutor()) {
                            trackEvent("batch_study_material_added", "Document")
                        }
                        val uris = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                        pendingAttachments.clear()
                        if (uris != null) {
                            uris.forEach {
                                pendingAttachments.add(FileUtils.fromUri(it.toString(), requireContext()))
                            }
                            uploadAttachments()
                        }
                    }
                }
            }
            requestCode == 1234 && resultCode == AppCompatActivity.RESULT_OK -> {
                // The picked list replaces the tags, an absent one becoming empty, and the reload
                // starts before the filter flag is recalculated from the isSelected flags.
                selectedTags = data?.getParcelableArrayListExtra<NameId>("PARAM_ITEMS") ?: arrayListOf()
                updateSelectedTags(selectedTags)
                reloadData()
                hasTagFilter = false
                for (nameId in selectedTags) {
                    if (nameId.isSelected) {
                        hasTagFilter = true
                        break
                    }
                }
                interactionListener?.onFilterApplied(hasTagFilter)
                if (hasTagFilter) {
                    sectionBinding.filterDot.setBackgroundResource(R.drawable.ic_filter_green_dot_color_stroke)
                } else {
                    sectionBinding.filterDot.setBackgroundResource(R.drawable.ic_filter_outline)
                }
            }
        }
    }

    /**
     * Counts attachments whose isUploaded equals 2. uploadAttachments passes this count as the
     * number of failed files.
     */
    private fun countUploaded(attachments: ArrayList<Attachment>): Int {
        var count = 0
        attachments.forEach {
            if(it.isUploaded == 2)
                count++
        }
        return count
    }

    /**
     * Keeps the local path of every attachment whose URL is blank after trimming. These are the
     * files still to send, so a retry sends only those.
     */
    private fun collectLocalPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val localPaths = ArrayList<String>()
        attachments.forEach {
            if (TextUtils.isEmpty(it.url.trim())) {
                localPaths.add(it.localPath)
            }
        }
        return localPaths
    }

    /**
     * Uploads the pending files through a progress dialog. A nonzero flagged count leads to the
     * failure dialog. Otherwise the attachment records are handed to the view model, whose
     * uploadResult reloads the list. Nothing happens when no file lacks a URL.
     */
    private fun uploadAttachments() {
        val localAttachmentsPaths = collectLocalPaths(pendingAttachments)
        val count = localAttachmentsPaths.size
        if (count > 0) {
            val progressDialog = UploadProgressDialog(
                requireContext(),
                localAttachmentsPaths,
                viewModel.dataManager(),
                object : UploadProgressDialog.UploadProgressListener {
                    override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                        pendingAttachments.clear()
                        pendingAttachments.addAll(attachmentsArray)
                        val uploaded = countUploaded(attachmentsArray)
                        if (uploaded > 0) {
                            // allFailed is true when every path sent was flagged. For example, 3
                            // of 3 shows the all-failed text, while 1 of 3 shows "1" followed by
                            // the partial-failure text.
                            showUploadFailedDialog(uploaded, uploaded == count)
                        } else {
                            //Upload successful
                            viewModel.uploadAttachments(pendingAttachments)
                        }
                    }

                    override fun onUploadCancelled() {
                        pendingAttachments.clear()
                        showToastText(getString(R.string.attachment_upload_cancelled))
                    }
                }
            )

            progressDialog.show()
        }
    }

    private fun showUploadFailedDialog(failedCount: Int, allFailed: Boolean) {

        val bodyMessage = if(allFailed)
            getString(R.string.selected_files_failed_to_upload)
        else {
            failedCount.toString() + getString(R.string.x_files_failed_to_upload)
        }

        ConfirmDialog(
            requireContext(), 3,
            R.drawable.ic_error, getString(R.string.failed_to_upload),
            bodyMessage,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onConfirm(type: Int) {
                    // Retry runs uploadAttachments again over the replaced pending list. Cancel
                    // drops the list.
                    uploadAttachments()
                }

                override fun onCancel(type: Int) {
                    pendingAttachments.clear()
                }
            }, true,
            getString(R.string.dismiss), true
        ).show()
    }

    /**
     * Batch code events from the app event bus overwrite the batch code, which later link saves,
     * tag fetches and getBatchCode use. Free resources ignore them.
     */
    private fun subscribeBatchCodeEvents() {
        batchDisposable = requireActivity().applicationContext
            .let {app -> app as ValmeraApplication
            app.getEventBus().toObservable().subscribe { event ->
                if (event is BatchCodeEvent) {
                    if (isFreeResource.not())
                        batchModel?.batchCode = event.batchCode
                }
            }
        }
    }

    /**
     * Undoes what setUp set up: it unregisters the receiver, clears the listener so
     * selectedTagsQuery returns null, and disposes the event-bus and search subscriptions.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(
            receiver)
        interactionListener = null
        batchDisposable?.run { if (!isDisposed) dispose() }
        compositeDisposable?.run { if (!isDisposed) dispose() }
        super.onDestroy()
    }

    /**
     * Reloads the first page on any broadcast it receives. It is registered in setUp for the
     * folder-creation action.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadItems(true)
        }
    }


    /**
     * Must be implemented by the host activity, as onAttach enforces. canEditBatch gates editing
     * actions, and onFilterApplied reports whether a tag filter is active.
     */
    interface OnFragmentInteractionListener {
        fun onReady() {}
        fun canEditBatch(): Boolean
        fun onFilterApplied(hasTagFilter: Boolean)

    }

}
