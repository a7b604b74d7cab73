/*
 * Collects a folder name and optional tags, then, based on an integer folder type from the
 * launching intent, asks NewFolderViewModel to create, update or batch-create a folder and returns
 * a result to the caller. onCreate copies the intent extras into the view model, builds the views
 * and subscribes to six LiveData states. The menu action checks the name and then picks a view
 * model call by type. Each state handler toggles the loading indicator, and most of them finish
 * the screen on success. Tag picking loads tags on demand, then opens SelectTagsActivity through
 * tagLauncher and stores what comes back.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.utils.DateUtils2
import co.valmera.app.databinding.ActivityNewFolderBinding
import co.valmera.app.utils.SpecialCharValidator
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.extensions.toVisibility

/**
 * Must be started with PARAM_TYPE. All other extras are optional and fall back to defaults in
 * onCreate.
 */
class NewFolderActivity : BaseActivity() {

    // view model
    lateinit var viewModel: NewFolderViewModel

    // view binding
    lateinit var binding: ActivityNewFolderBinding

    /**
     * Callers set the public keys to configure the screen. The private keys appear only in intents
     * this class builds: the folder-details result and the tag selector launch.
     */
    companion object {

        // screen parameters
        const val PARAM_TYPE = "PARAM_TYPE"
        const val PARAM_NAME = "PARAM_NAME"
        const val PARAM_TAGS = "PARAM_TAGS"
        const val PARAM_ID = "PARAM_ID"
        /**
         * Not read on launch. finishWithBatchResult sets it to true on the result intent so the
         * caller can tell a batch creation apart from the other outcomes.
         */
        const val IS_BATCH_NEW_FOLDER = "IS_BATCH_NEW_FOLDER"
        const val PARAM_TEST_FOLDER_ID = "PARAM_TEST_FOLDER_ID"
        const val PARAM_PARENT_FOLDER = "PARAM_PARENT_FOLDER"
        const val PARAM_TEST_PARENT_FOLDER_ID = "PARAM_TEST_PARENT_FOLDER_ID"
        const val PARAM_BATCH_RESOURCE = "PARAM_BATCH_RESOURCE"
        const val PARAM_FILTER_VISIBLE = "PARAM_FILTER_VISIBLE"
        const val PARAM_BATCH_RESOURCE_ID = "PARAM_BATCH_RESOURCE_ID"

        private const val PARAM_FOLDER_NAME = "PARAM_FOLDER_NAME"

        private const val PARAM_SHOW_ADD_OPTION = "PARAM_SHOW_ADD_OPTION"
        private const val PARAM_FOLDER_TAGS = "PARAM_FOLDER_TAGS"
    }

    // activity launcher
    private val tagLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        handleTagsResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewFolderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // app component
        injectDependencies()
        // view model
        viewModel = ViewModelProvider(this, viewModelFactory)[NewFolderViewModel::class.java]
        // Without a type the screen cannot choose a title, a menu label or an action. It therefore
        // shows an error and returns early, so setupViews and the observers never run.
        if (intent.hasExtra(PARAM_TYPE)) {
            // The -1 default applies only when the extra exists but is not an int.
            viewModel.setFolderType(intent.getIntExtra(PARAM_TYPE, -1))
        } else {
            showMessage(R.string.error_loading)
            finish()
            return
        }
        if (intent.hasExtra(PARAM_NAME)) viewModel.setFolderName(intent.getStringExtra(PARAM_NAME))
        if (intent.hasExtra(PARAM_ID)) viewModel.setFolderId(intent.getIntExtra(PARAM_ID, -1))
        // A missing tag list becomes an empty list, so setTags never receives null.
        viewModel.setTags(intent.getParcelableArrayListExtra(PARAM_TAGS) ?: arrayListOf())
        if (intent.hasExtra(PARAM_TEST_FOLDER_ID)) viewModel.setTestFolderId(intent.getStringExtra(PARAM_TEST_FOLDER_ID))
        if (intent.hasExtra(PARAM_TEST_PARENT_FOLDER_ID)) {
            viewModel.setTestParentFolderId(intent.getStringExtra(PARAM_TEST_PARENT_FOLDER_ID))
        }
        // Missing extras fall back to parent -1, batch resource null, filter visible true and
        // batch resource id -1.
        viewModel.setParentFolderId(intent.getIntExtra(PARAM_PARENT_FOLDER, -1))
        viewModel.setBatchResource(intent.getStringExtra(PARAM_BATCH_RESOURCE))
        viewModel.setFilterVisible(intent.getBooleanExtra(PARAM_FILTER_VISIBLE, true))
        viewModel.setBatchResourceId(intent.getIntExtra(PARAM_BATCH_RESOURCE_ID, -1))
        // Runs after every setter, because the toolbar title, the name field and the tag text all
        // read the view model.
        setupViews()
        observeViewModel()
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // types 1 to 3 create a new folder, the others edit an existing one
        when (viewModel.folderType()) {
            1, 2, 3 -> supportActionBar?.title = getString(R.string.new_folder)
            else -> supportActionBar?.title = getString(R.string.edit_folder)
        }
        // back navigation flag
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()
        if (viewModel.folderName() != null) {
            binding.etFolderName.setText(viewModel.folderName())
        }
        // Marks each preselected tag as selected before its name is shown, so the flags agree with
        // the displayed text.
        for (tag in viewModel.preselectedTags()) {
            tag.setIsSelected(true)
        }
        binding.tvTags.setText(DateUtils2.joinNames(viewModel.preselectedTags()))
        binding.layoutTags.setOnClickListener {
            onSelectTagsClick(it)
        }
        // One flag hides or shows both the tag row and its header.
        binding.layoutTags.visibility = viewModel.filterVisible().toVisibility()
        binding.tagsHeader.visibility = viewModel.filterVisible().toVisibility()
    }

    private fun observeViewModel() {
        // The activity is the lifecycle owner, so a state the view model already holds when
        // observation starts is delivered to the handler right away.
        viewModel.batchFolderState().observe(this, ::onBatchFolderState)
        viewModel.folderCreatedState().observe(this, ::onFolderCreatedState)
        viewModel.folderSavedState().observe(this, ::onFolderSavedState)
        viewModel.folderDetailsState().observe(this, ::onFolderDetailsState)
        viewModel.tagsLoadedState().observe(this, ::onTagsLoadedState)
        viewModel.simpleResultState().observe(this, ::onSimpleResultState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val menuSaveItem = menu?.findItem(R.id.option_1)
        // Types 4, 5, 6 and 8 label the action "save". Every other type, including 1, 2, 3 and 7,
        // gets "add".
        when (viewModel.folderType()) {
            4,
            5,
            6,
            8,
            -> {
                menuSaveItem?.setTitle(R.string.save)
            }
            else -> {
                menuSaveItem?.setTitle(R.string.add)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // close the activity on back button pressed
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.option_1) {
            // add folder button pressed
            if (binding.etFolderName.text.isEmpty()) {
                // there is no folder name entered
                showMessage(getString(R.string.enter_folder_name))
                return true
            } else if (SpecialCharValidator.hasSpecialChars(binding.etFolderName.text.toString())) {
                // there are some special characters in name
                showMessage(getString(R.string.folder_name_special_characters_warning))
                return true
            }
            // The typed name is stored before dispatch so the chosen operation uses the current
            // text.
            viewModel.setFolderName(binding.etFolderName.text.toString())
            // call respective function based folder type
            when (viewModel.folderType()) {
                1 -> {
                    viewModel.createBatchFolder()
                }
                2 -> {
                    viewModel.createFolder()
                }
                3 -> {
                    viewModel.updateFolder()
                }
                4 -> {
                    viewModel.addFolderWithTags(viewModel.tags().isNotEmpty())
                }
                5 -> {
                    viewModel.updateFolderWithTags(viewModel.tags().isNotEmpty())
                }
                6 -> {
                    viewModel.addBatchFolderWithTags(viewModel.tags().isNotEmpty())
                }
                8 -> {
                    viewModel.updateBatchFolderWithTags(viewModel.tags().isNotEmpty())
                }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On error this handler only clears the loading state and keyboard, with no message. The saved
     * and details handlers do show one.
     */
    private fun onBatchFolderState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                // add batch folder operation started
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                // add batch folder operation finished
                hideLoading()
                hideKeyboard()
                // send success result back to the calling activity
                finishWithBatchResult()
            }
            ResourceStatus.ERROR -> {
                // add batch folder operation failed
                hideLoading()
                hideKeyboard()
            }
        }
    }

    private fun onFolderCreatedState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                // add folder operation started
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                // add folder operation finished
                hideLoading()
                hideKeyboard()
                // send success result back to the calling activity
                finishAfterCreate()
            }
            ResourceStatus.ERROR -> {
                // add folder operation failed
                hideLoading()
                hideKeyboard()
            }
        }
    }

    private fun onFolderSavedState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                // update folder operation started
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                // update folder operation finished
                hideLoading()
                hideKeyboard()
                // send success result back to the calling activity
                finishWithResult()
            }
            ResourceStatus.ERROR -> {
                // update folder operation failed
                hideLoading()
                hideKeyboard()
                onError(resource.error?.localizedMessage)
            }
        }
    }

    private fun onFolderDetailsState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                // load folder details started
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                // load folder details finished
                hideLoading()
                hideKeyboard()
                // Unlike the other success paths, this one returns the name and the selected tags
                // to the caller.
                finishWithFolderDetails()
            }
            ResourceStatus.ERROR -> {
                // load folder details operation failed
                hideLoading()
                hideKeyboard()
                onError(resource.error?.localizedMessage)
            }
        }
    }

    override fun hideKeyboard() {
        // The keyboard is hidden only when some view has focus, because its window token is
        // needed. Otherwise nothing happens.
        val currentFocus = currentFocus
        if (currentFocus != null) {
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    private fun finishWithBatchResult() {
        val data = Intent()
        data.putExtra(IS_BATCH_NEW_FOLDER, true)
        setResult(RESULT_OK, data)
        finish()
    }

    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    private fun onSelectTagsClick(view: View) {
        // The first tap with an empty list calls loadTags, and the selector opens from
        // onTagsLoadedState once loading succeeds. Later taps reuse the stored list without
        // reloading.
        if (viewModel.tags().size > 0) {
            openTagSelector()
        } else {
            viewModel.loadTags()
        }
    }

    private fun onTagsLoadedState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                // loading tags started
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                // tags loaded, open the tag selection screen
                hideLoading()
                // A null payload becomes an empty list, so processTags always gets a list. The
                // cast is unchecked and assumes the tags state carries NameId items.
                processTags(resource.data as ArrayList<NameId>? ?: arrayListOf())
            }
            ResourceStatus.ERROR -> {
                // there was error while loading tags
                hideLoading()
                onError(resource.error?.localizedMessage)
            }
        }
    }

    private fun onSimpleResultState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // Finishes with RESULT_OK and no data, the same as finishWithResult.
                finishSilently()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
            }
        }
    }

    private fun finishAfterCreate() {
        setResult(RESULT_OK)
        finish()
    }

    private fun handleTagsResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            // A successful result with no "PARAM_ITEMS" stores an empty list, which clears the
            // earlier selection. A cancelled result leaves the current tags and text as they were.
            viewModel.setSelectedTags(result.data?.getParcelableArrayListExtra("PARAM_ITEMS") ?: arrayListOf())
            binding.tvTags.setText(viewModel.selectedTagNames())
        }
    }

    private fun processTags(tags: ArrayList<NameId>) {
        // For types other than 1 to 3, each loaded tag whose id matches a preselected tag is
        // marked selected. For example, loaded ids 1, 2, 3 with preselected id 2 mark only tag 2.
        // The inner loop stops at the first match. Types 1 to 3 store the loaded list unchanged.
        if (viewModel.folderType() != 1 && viewModel.folderType() != 2 && viewModel.folderType() != 3) {
            // set tags to be selected initially
            for (tag in tags) {
                for (preselectedTag in viewModel.preselectedTags()) {
                    if (preselectedTag.id == tag.id) {
                        tag.setIsSelected(true)
                        break
                    }
                }
            }
            viewModel.setSelectedTags(tags)
            openTagSelector()
        } else {
            viewModel.setSelectedTags(tags)
            openTagSelector()
        }
    }

    private fun openTagSelector() {
        val intent = Intent(this, SelectTagsActivity::class.java)
            .putExtra(PARAM_SHOW_ADD_OPTION, true)
            .putParcelableArrayListExtra("param_selectable_list", viewModel.tags())
        tagLauncher.launch(intent)
    }

    private fun finishWithFolderDetails() {
        val tags = arrayListOf<NameId>()
        // Only tags flagged as selected go into the result. The full list stays in the view model.
        for (tag in viewModel.tags()) {
            if (tag.isSelected) {
                tags.add(tag)
            }
        }
        val data = Intent()
            .putExtra(PARAM_FOLDER_NAME, viewModel.folderName())
            .putParcelableArrayListExtra(PARAM_FOLDER_TAGS, tags)
        setResult(RESULT_OK, data)
        finish()
    }

    private fun finishSilently() {
        setResult(RESULT_OK)
        finish()
    }
}
