/*
 * Lets the user pick a parent folder from a folder tree built for the course ids passed in the
 * intent, and returns that choice to the caller as an activity result. A folder fragment is added
 * once, when the activity is first created. Each opened folder stacks a new fragment on the back
 * stack, so Back returns to the previous level. Selecting a folder puts its id and name in the
 * result intent and finishes the activity.
 */
package co.valmera.app.ui.common.liveClasses

import android.content.Intent
import android.os.Bundle

import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.ui.base.BaseActivity

import co.valmera.app.databinding.GlobalFolderBinding

class GlobalFolderActivity : BaseActivity(), GlobalFolderStructureFragment.Listener {

    private lateinit var globalFolderBinding: GlobalFolderBinding
    private var courseIds: ArrayList<Int>? = null
    /**
     * Stays -1 when the caller passes no selected parent folder, and is handed unchanged to every
     * folder fragment.
     */
    private var selectedParentFolderId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        globalFolderBinding = GlobalFolderBinding.inflate(layoutInflater)
        setContentView(globalFolderBinding.root)
        attachPresenter()

        courseIds = intent.getIntegerArrayListExtra(PARAM_COURSE_IDS)
        selectedParentFolderId = intent.getIntExtra(PARAM_SELECTED_PARENT_FOLDER_ID, -1)
        // With no course ids there is nothing to browse, so the activity closes right after the
        // message, and the return skips fragment setup.
        if (courseIds == null || courseIds?.isEmpty() == true) {
            message(getString(R.string.no_course_found))
            finish()
            return
        }

        val fragment = courseIds?.let {
            GlobalFolderStructureFragment.newInstance(this, it, selectedParentFolderId, null)
        }
        // Adds the fragment only on a fresh start, because after recreation the fragment manager
        // restores the existing fragments and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment!!)
                    .commit()
        }
    }

    override fun onFolderSelected(folderDetailsResult: FolderDetailsResult) {
        val returnIntent =
            Intent().putExtra(PARAM_PARENT_FOLDER_ID, folderDetailsResult.folderId)
                .putExtra(PARAM_PARENT_FOLDER_NAME, folderDetailsResult.folderName)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    override fun onFolderOpened(folderDetailsResult: FolderDetailsResult) {
        courseIds?.let {
            // Passes the opened folder's id where the first fragment got null, and keeps the same
            // course ids and selected parent id.
            val fragment = GlobalFolderStructureFragment.newInstance(this, it, selectedParentFolderId, folderDetailsResult.folderId)
            // Uses add rather than replace so the lower level stays underneath, and the back stack
            // entry lets Back pop this level.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .setReorderingAllowed(true)
                .addToBackStack(GlobalFolderActivity::class.java.name)
                .commit()
        }
    }

    private fun attachPresenter(){
        getActivityComponent().inject(this)
    }

    companion object {
        const val PARAM_PARENT_FOLDER_ID = "param_parent_folder_id"
        const val PARAM_PARENT_FOLDER_NAME = "param_parent_folder_name"
        const val PARAM_COURSE_IDS = "param_course_ids"
        const val PARAM_SELECTED_PARENT_FOLDER_ID = "param_selected_parent_folder_id"
    }
}
