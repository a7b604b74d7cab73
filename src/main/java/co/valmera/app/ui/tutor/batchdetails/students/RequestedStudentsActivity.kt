/*
 * Hosts a StudentsFragment that lists join requests for either a batch or a course, chosen by
 * whether a batch id came with the intent, and adds a debounced search box and an accept-all
 * button. onCreate reads the intent extras, then setupStudentsFragment wires the search view and
 * commits the fragment under a fixed tag. Search text and the confirm dialog both drive that
 * fragment to reload its list. The fragment calls back through the listener interface to show or
 * hide the accept-all button and to set the title count. A Timer and a main-thread Handler hold
 * any pending search, and both are cleared on empty text and in onDestroy.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.databinding.ActivityRequestedStudentBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import java.util.Timer
import java.util.TimerTask

class RequestedStudentsActivity : BaseActivity(), StudentsFragment.StudentsInteractionListener {

    private var batchCode: String? = null
    private var batchName: String? = null
    private var batchShareMessage: String? = null
    private var isOnlineCourse: Boolean = false
    private lateinit var studentsFragment: StudentsFragment
    private lateinit var binding: ActivityRequestedStudentBinding
    private var batchId: Int = 0
    private var batchOwnerId: Int = 0
    private var isOnlineBatch: Boolean = false
    private var courseId: Int = 0
    private var statusFilter: String = AppConstants.RequestState.CURRENT.value
    private var isBatchPremium = false
    private var coownerSettings: BatchCoownerSettings? = null
    /**
     * This is a var because a cancelled java.util.Timer cannot schedule again, so each keystroke
     * builds a fresh one.
     */
    private var searchTimer = Timer()
    /**
     * Created without a Looper, so it posts to the thread that builds the activity, which is the
     * main thread. Timer tasks run on a background thread and post through this before touching
     * the fragment.
     */
    private val uiHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestedStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        batchName = intent.getStringExtra("PARAM_BATCH_NAME")
        batchShareMessage = intent.getStringExtra("PARAM_BATCH_SHARE_MESSAGE")
        // -1 is the sentinel that makes setupStudentsFragment build a course list instead of a
        // batch list.
        batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
        batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
        isOnlineBatch = intent.getBooleanExtra("PARAM_IS_ONLINE_BATCH", false)
        coownerSettings = intent.getParcelableExtra("param_coowner_settings")
        // This overwrites the CURRENT default before the fragment is built, so the fragment
        // receives REQUESTED.
        statusFilter = AppConstants.RequestState.REQUESTED.value
        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        isOnlineCourse = intent.getBooleanExtra("PARAM_IS_ONLINE_COURSE", false)
        isBatchPremium = intent.getBooleanExtra("PARAM_IS_BATCH_PREMIUM", false)

        injectDependencies()
        setupStudentsFragment()

        binding.btnAcceptAll.setOnClickListener {
            showAcceptAllDialog()
        }
    }

    override
    /**
     * Editing rights come only from the premium flag passed in the intent.
     */
    fun canEditBatch() = isBatchPremium

    override
    fun setRefreshEnabled(isEnabled: Boolean) {
        // The fragment reports its enabled state here, and that state decides whether the
        // accept-all button is visible.
        binding.btnAcceptAll.visibility = isEnabled.toVisibility()
    }

    fun showAcceptAllDialog() {
        val confirmDialog = ConfirmationDialog(
                this,
                1,
                R.drawable.ic_alert_dialog,
                getString(R.string.accept_all_requests),
                getString(R.string.all_students_will_be_added),
                getString(R.string.accept_all),
                object : ConfirmationDialog.ConfirmDialogListener {
                    override fun onConfirm(type: Int) {
                        val studentFragment =
                                supportFragmentManager.findFragmentByTag("STUDENTS_FRAGMENT_TAG") as StudentsFragment
                        studentFragment.reloadStudents()
                    }
                    override fun onCancel(type: Int) {}
                },
                false,
                "",
                true)
        // The user has to press confirm or cancel, because the dialog cannot be dismissed by
        // tapping outside it.
        confirmDialog.setCancelable(false)
        if (!confirmDialog.isShowing)
            confirmDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {

                // The toolbar up arrow closes the screen instead of navigating to a parent.
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    fun setupSearchView() {

        // Only the inner search plate gets the white background, not the whole SearchView.
        val id = binding.layoutSearch.searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        id.setBackgroundColor(resources.getColor(R.color.white))
        binding.layoutSearch.searchView.setOnSearchClickListener {
            binding.layoutSearch.toolbarTitle.visibility = View.GONE
        }
        binding.layoutSearch.searchView.setOnCloseListener {
            binding.layoutSearch.toolbarTitle.visibility = View.VISIBLE
            // Returning false lets SearchView run its default close handling as well.
            false
        }

        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (TextUtils.isEmpty(newText)) {
                    // Dropping both the timer and any posted runnable stops a stale query from
                    // firing after the field is cleared.
                    searchTimer.cancel()
                    uiHandler.removeCallbacksAndMessages(null)
                    // The reload is skipped while the search view has zero width.
                    if (binding.layoutSearch.searchView.width > 0) {
                        studentsFragment.presenter?.setBatchCode(null)
                        studentsFragment.loadStudents(true, statusFilter)
                    }
                } else {
                    // Debounce: search only after typing pauses for 500 ms
                    searchTimer.cancel()
                    // Example: "a" at 0 ms schedules a search for 500 ms. "ab" at 200 ms cancels
                    // it and schedules a new one, so only "ab" is searched, at 700 ms.
                    searchTimer = Timer()
                    searchTimer.schedule(object : TimerTask() {
                        override fun run() {
                            uiHandler.post {
                                studentsFragment.presenter?.setBatchCode(newText)
                                studentsFragment.loadStudents(true, statusFilter)
                            }
                        }
                    }, 500)
                }
                // Returning true marks the text change as handled by this listener.
                return true
            }
        })     
    }

    fun setupStudentsFragment() {
        binding.layoutSearch.root.setOnClickListener {
            // Tapping anywhere on the search bar expands the collapsed SearchView and hides the
            // title.
            if (binding.layoutSearch.searchView.isIconified) {
                binding.layoutSearch.toolbarTitle.visibility = View.GONE
                binding.layoutSearch.searchView.isIconified = false
            }
        }
        setupSearchView()
        val transaction = supportFragmentManager.beginTransaction()
        // A batch id of -1 means no batch was passed, so the fragment is built from the course id
        // and flags instead.
        studentsFragment = if (batchId != -1) {
            StudentsFragment.newBatchInstance(
                batchShareMessage,
                batchCode,
                batchName,
                batchId,
                batchOwnerId,
                isOnlineBatch,
                statusFilter, coownerSettings,
                true,
                false,
                true
            )
        }
        else {
            StudentsFragment.newCourseInstance(
                    isOnlineCourse,
                    courseId,
                    statusFilter, coownerSettings,
                true,
                false)
        }
        // The fragment is added to the back stack. onBackPressed below calls finish directly, so
        // the default back behaviour never pops it.
        transaction.replace(R.id.frame_layout, studentsFragment, "STUDENTS_FRAGMENT_TAG").addToBackStack("STUDENTS_FRAGMENT_TAG")
        transaction.commit()

    }
    
    override fun updateStudentCount(count: Int) {
        // Any count that is zero or below shows the plain title without a number.
        if(count > 0) {
            binding.toolbarTitle.text = getString(R.string.join_requests_count, count)
        }
        else {
            binding.toolbarTitle.text = getString(R.string.join_requests)
        }
    }

    /**
     * The default handling would pop the fragment off the back stack first and leave an empty
     * frame, so back finishes the activity instead.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Back presses reported by the fragment are ignored here.
     */
    override fun onBackPressedFromStudents() {

    }

    override fun onDestroy() {
        // A search still pending when the activity is destroyed is cancelled, so it cannot reach
        // the fragment afterwards.
        searchTimer.cancel()
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object
}
