/*
 * Shows one resource-listing fragment for a folder, picked by a source-page string in the launch
 * intent. The two companion launchers fill that intent: one with batch, folder id and
 * free-resource details, the other with a free-test folder id. onCreate inflates the binding, then
 * initFragment reads the extras, sets up the toolbar, commits the fragment and keeps it in
 * currentFragment. Later calls from the fragment and taps on the toolbar filter item go through
 * that field. The filter item exists only when both the free-resource and filter-visible flags are
 * true, and its icon shows whether a filter is applied.
 */
package co.valmera.app.ui.common.freeresources.multilevelFolderDetails

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.freeresources.freetest.FreeTestFragment
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.databinding.MultilevelFolderDetailsBinding

class MultilevelFolderDetailsActivity : BaseActivity(), ResourcesFragment.Listener, FreeTestFragment.FragmentCallbacks, StudyMaterialFragment.OnFragmentInteractionListener {
    private lateinit var binding: MultilevelFolderDetailsBinding
    /**
     * Read from the intent in initFragment, which runs before the menu is built; with
     * isFilterVisible it decides whether onCreateOptionsMenu adds the filter item.
     */
    private var isFreeResource: Boolean = false
    private var isFilterVisible: Boolean = true
    /**
     * Stays null when the source page matches no branch in initFragment, so onReady and filter
     * taps then do nothing.
     */
    private var currentFragment: BaseFragment? = null
    /**
     * Set only when onCreateOptionsMenu inflates the filter menu; otherwise null, and
     * onFilterApplied changes nothing.
     */
    private var filterMenuItem: MenuItem? = null

    companion object {
        /**
         * sourcePageTag must be "ResourcesFragment" or "StudyMaterialFragment" for initFragment to
         * show a fragment; any other value leaves the frame empty.
         */
        fun launchWithBatch(
            context: Activity,
            folderName: String,
            folderId: Int,
            batchBaseModel: BatchBaseModel?,
            batchCoownerSettings: BatchCoownerSettings?,
            isFreeResource: Boolean,
            sourcePageTag: String,
            folderTags: java.util.ArrayList<NameId>?,
            isFilterVisible: Boolean?
        ) {
            val intent = Intent(context, MultilevelFolderDetailsActivity::class.java)
            intent.putExtra("PARAM_FOLDER_NAME", folderName)
            intent.putExtra("PARAM_FOLDER_ID", folderId)
            intent.putExtra("PARAM_BATCH_DETAILS", batchBaseModel)
            intent.putExtra("PARAM_CO_OWNER_SETTINGS", batchCoownerSettings)
            intent.putExtra("PARAM_IS_FREE_RESOURCE", isFreeResource)
            // A null Boolean is stored as a null extra, and initFragment's getBooleanExtra then
            // falls back to true.
            intent.putExtra("PARAM_IS_FILTER_VISIBLE", isFilterVisible)
            intent.putExtra("PARAM_SOURCE_PAGE", sourcePageTag)
            intent.putParcelableArrayListExtra("PARAM_FOLDER_TAGS", folderTags)
            context.startActivity(intent)
        }

        /**
         * Carries no folder id or batch; initFragment builds a FreeTestFragment only when
         * sourcePage equals that class's simple name.
         */
        fun launchFreeTest(
            context: Activity,
            folderName: String?,
            freeTestFolderId: String?,
            sourcePage: String?,
            folderTags: java.util.ArrayList<NameId>?,
            isFilterVisible: Boolean?
        ) {
            val intent = Intent(context, MultilevelFolderDetailsActivity::class.java)
            intent.putExtra("PARAM_FOLDER_NAME", folderName)
            intent.putExtra("PARAM_FREE_TEST_FOLDER_ID", freeTestFolderId)
            intent.putExtra("PARAM_SOURCE_PAGE", sourcePage)
            intent.putExtra("PARAM_IS_FILTER_VISIBLE", isFilterVisible)
            intent.putParcelableArrayListExtra("PARAM_FOLDER_TAGS", folderTags)
            context.startActivity(intent)
        }
    }

    /**
     * The fragment reports its filter state here; a red-dot icon means a filter is applied, the
     * plain icon means none.
     */
    override fun onFilterApplied(filterApplied: Boolean) {
        if (filterApplied)
            filterMenuItem?.icon =
                ContextCompat.getDrawable(this, R.drawable.ic_filter_red_dot_color_white_22dp)
        else
            filterMenuItem?.icon =
                ContextCompat.getDrawable(this, R.drawable.ic_filter_color_white_20dp)

    }

    private fun initFragment() {
        intent.let {
            // The toolbar becomes the action bar only when a folder name extra is present, so the
            // up button appears only in that case.
            if (it.hasExtra("PARAM_FOLDER_NAME")) setupToolbar(intent.getStringExtra("PARAM_FOLDER_NAME"))
        }
        val batchBaseModel: BatchBaseModel? =
            if (intent.hasExtra("PARAM_BATCH_DETAILS")) intent.getParcelableExtra("PARAM_BATCH_DETAILS")
            else null
        val batchCoownerSettings: BatchCoownerSettings? =
            if (intent.hasExtra("PARAM_CO_OWNER_SETTINGS")) intent.getParcelableExtra("PARAM_CO_OWNER_SETTINGS")
            else null
        // A missing extra gives 0; a present one gives its stored int, with -1 only if the value
        // is not an int.
        val folderId: Int =
            if (intent.hasExtra("PARAM_FOLDER_ID")) intent.getIntExtra("PARAM_FOLDER_ID", -1) else 0
        // A missing key gives "" rather than null, but launchFreeTest always puts the key, so a
        // null id passed there reaches the check below as null and no fragment is made.
        val freeTestFolderId: String? =
            if (intent.hasExtra("PARAM_FREE_TEST_FOLDER_ID")) intent.getStringExtra("PARAM_FREE_TEST_FOLDER_ID") else ""


        isFreeResource = intent.getBooleanExtra("PARAM_IS_FREE_RESOURCE", false)
        isFilterVisible = intent.getBooleanExtra("PARAM_IS_FILTER_VISIBLE", true)

        val sourcePage: String? = intent.getStringExtra("PARAM_SOURCE_PAGE")
        val fragmentManager: FragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // For example, sourcePage "StudyMaterialFragment" builds a StudyMaterialFragment from the
        // batch, settings, free flag and folder id; an unknown string gives null.
        val fragment: BaseFragment? = when (sourcePage) {
            "ResourcesFragment" -> ResourcesFragment.newInstance(
                batchBaseModel,
                batchCoownerSettings,
                isFreeResource,
                folderId,
                isFilterVisible = isFilterVisible
            )
            "StudyMaterialFragment" -> StudyMaterialFragment.newInstance(
                batchBaseModel,
                batchCoownerSettings,
                isFreeResource,
                folderId,
                filterVisible = isFilterVisible
            )
            FreeTestFragment::class.simpleName -> if (freeTestFolderId != null) FreeTestFragment.newInstance(
                freeTestFolderId, isFilterVisible = isFilterVisible
            )
            else null
            else -> null
        }
        currentFragment = fragment
        fragment?.run {
            // The fragment tag and back-stack name both equal sourcePage; onBackPressed finishes
            // the activity instead of popping this entry.
            transaction.replace(R.id.frame_layout, fragment, sourcePage).addToBackStack(sourcePage)
            transaction.commit()
        }
    }

    private fun setupToolbar(folderName: String?) {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = folderName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun canEditBatch(): Boolean = true
    /**
     * The fragment signals it is ready, and the activity then asks it to load its data.
     */
    override fun onReady() {
        currentFragment?.loadData()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before initFragment, because setupToolbar reads binding.toolbar.
        binding = MultilevelFolderDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initFragment()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Example: free resource true and filter visible false gives no filter item, and
        // onOptionsItemSelected never sees option_1.
        if (isFreeResource && isFilterVisible) {
            menuInflater.inflate(R.menu.menu_single_option, menu)
            filterMenuItem = menu?.findItem(R.id.option_1)
            // The title is cleared so the item is shown by its icon.
            filterMenuItem?.title = ""
            filterMenuItem?.icon =
                ContextCompat.getDrawable(this, R.drawable.ic_filter_color_white_20dp)
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.option_1 -> {
                // A filter tap is passed to the fragment as onRetryRequested.
                currentFragment?.onRetryRequested()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
