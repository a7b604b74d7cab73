/*
 * Lets the user set the attempt count and an optional start and end window for a test or folder
 * taken from the launching intent, then saves it as a new import or as an update. setupViews reads
 * the item and the edit flag, fills the summary row and, in edit mode, passes the stored epoch
 * times through the same callbacks the time sheet uses, so labels and view model stay in step.
 * Bottom sheets report choices back through the listener methods, which write both the labels and
 * the view model. Save calls createTest or updateTest, and a successful result shows a
 * confirmation sheet whose dismissal closes the activity.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestSaveBottomSheet
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestStudentAttemptsBottomSheet
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestStudentTimeBottomSheet
import co.valmera.app.utils.AppConstants
import co.valmera.app.databinding.ActivityImportTestTimelineBinding
import co.valmera.app.ui.common.freeresources.freetest.addtests.TestTimelineViewModel
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestSheetListener
import co.valmera.app.utils.DateUtils2
import co.valmera.app.ui.base.Resource

class ImportTestTimelineActivity : BaseActivity(), FreeTestSheetListener, FreeTestSaveBottomSheet.Listener {

    private lateinit var binding: ActivityImportTestTimelineBinding
    private lateinit var viewModel: TestTimelineViewModel
    /**
     * Stays null when the intent lacks the extra; in that case labels keep their layout defaults
     * and saving does nothing.
     */
    private var folderItem: TestFolderListItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImportTestTimelineBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViewModel()
        setupViews()
        observeViewModel()
    }

    /**
     * Must run before setupViews, which already calls the view model; injection supplies
     * viewModelFactory.
     */
    fun setupViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(TestTimelineViewModel::class.java)
    }

    fun setupViews() {
        folderItem = intent.getParcelableExtra("param_test_folder_list_item")
        viewModel.setEditMode(intent.getBooleanExtra("param_test_edit_type", false))

        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.title = getString(R.string.tests)
        binding.toolbar.setNavigationOnClickListener { onBackClicked(it) }

        // A null count leaves the label untouched; for example 3 shows "3".
        folderItem?.noOfAttempts?.toInt()?.let {
            // -1 stands for unlimited attempts
            binding.attemptsText.text = if (it == -1) {
                getString(R.string.unlimited)
            } else {
                it.toString()
            }
        }

        // The time section is hidden only when typeOfTest equals the TB_CMS value, so a missing
        // item still shows it.
        binding.timeSection.visibility = ViewUtils.toVisibility(folderItem?.typeOfTest != AppConstants.TestSource.TB_CMS.value)

        // The reused row shows only the name and icon; its other parts are hidden.
        binding.includedItem.apply {
            itemAttempts.visibility = View.GONE
            itemTime.visibility = View.GONE
            itemDetail.visibility = View.GONE
            itemDivider.visibility = View.GONE
            itemName.text = folderItem?.name

            itemIcon.setImageResource(
                if (folderItem?.type == "folder") {
                    R.drawable.ic_folder_new
                } else {
                    R.drawable.ic_test_new
                }
            )
        }

        binding.timeLayout.setOnClickListener { onTimeClicked(it) }
        binding.attemptsLayout.setOnClickListener { onAttemptsClicked(it) }
        binding.saveButton.setOnClickListener { onSaveClicked(it) }

        // Null when the intent carries no parent folder id.
        viewModel.setParentFolderId(intent.getStringExtra("param_test_parent_folder_id"))

        // A time is skipped when its epoch value is absent or formatDateTime returns null.
        if (viewModel.isEditMode()) {
            folderItem?.epochStartTime?.toLong()?.let {
                DateUtils2.formatDateTime(it)?.let { it1 -> onStartTimeSelected(it1, it) }
            }

            folderItem?.epochEndTime?.toLong()?.let {
                DateUtils2.formatDateTime(it)?.let { it1 -> onEndTimeSelected(it1, it) }
            }
        }
    }

    private fun onBackClicked(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * A bound the view model reports as disabled is passed as an empty string, so the sheet opens
     * with that bound blank.
     */
    private fun onTimeClicked(view: View?) {
        val startDateValue = if (ViewUtils.isTrue(viewModel.isStartTimeEnabled())) {
            binding.startTimeText.text.toString()
        } else {
            ""
        }

        val endDateValue = if (ViewUtils.isTrue(viewModel.isEndTimeEnabled())) {
            binding.endTimeText.text.toString()
        } else {
            ""
        }

        FreeTestStudentTimeBottomSheet(this, startDateValue, endDateValue)
            .show(supportFragmentManager, "FreeTestTimeBottomSheet")
    }

    private fun onAttemptsClicked(view: View?) {
        FreeTestStudentAttemptsBottomSheet(this, viewModel.getAttempts())
            .show(supportFragmentManager, "FreeTestCountBottomSheet")
    }

    /**
     * Whether this updates or creates depends on the edit flag read in setupViews.
     */
    private fun onSaveClicked(view: View?) {
        folderItem?.let {
            if (viewModel.isEditMode()) {
                viewModel.updateTest(it)
            } else {
                viewModel.createTest(it)
            }
        }
    }

    /**
     * Import and edit results arrive on separate streams; their handlers differ only in the flag
     * passed to the save sheet.
     */
    fun observeViewModel() {
        viewModel.importResult().observe(this) {
            handleImportResult(it)
        }

        viewModel.editResult().observe(this) {
            handleEditResult(it)
        }
    }

    /**
     * RESULT_OK is set before the sheet appears, so the caller receives it once the sheet's
     * dismissal finishes the activity. ERROR only hides the loader and leaves the screen open for
     * another try.
     */
    private fun handleImportResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showLoading()
            }

            ResourceStatus.SUCCESS -> {
                hideLoading()
                setResult(RESULT_OK)
                FreeTestSaveBottomSheet(this, false)
                    .show(supportFragmentManager, "FreeTestSaveBottomSheet")
            }

            ResourceStatus.ERROR -> {
                hideLoading()
            }

            else -> {}
        }
    }

    /**
     * Same flow as the import handler, but the save sheet is opened with true, the edit case.
     */
    private fun handleEditResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showLoading()
            }

            ResourceStatus.SUCCESS -> {
                hideLoading()
                setResult(RESULT_OK)
                FreeTestSaveBottomSheet(this, true)
                    .show(supportFragmentManager, "FreeTestSaveBottomSheet")
            }

            ResourceStatus.ERROR -> {
                hideLoading()
            }

            else -> {}
        }
    }

    /**
     * The sheet's text is stored as given; the view model receives the display string, not a
     * number.
     */
    override fun onAttemptsSelected(attemptsText: String) {
        binding.attemptsText.text = attemptsText
        viewModel.setAttempts(attemptsText)
    }

    override fun onStartTimeSelected(startTime: String, epochMillis: Long) {
        binding.startTimeText.text = startTime
        viewModel.setStartTime(epochMillis)
    }

    /**
     * When isDateValid rejects the text, the end label and value are hidden, yet the epoch still
     * reaches the view model.
     */
    override fun onEndTimeSelected(endTime: String, epochMillis: Long) {
        binding.endTimeText.visibility = ViewUtils.toVisibility(ViewUtils.isDateValid(endTime))
        binding.endLabel.visibility = ViewUtils.toVisibility(ViewUtils.isDateValid(endTime))
        binding.endTimeText.text = endTime
        viewModel.setEndTime(epochMillis)
    }

    /**
     * Called when the save sheet is dismissed, so finishing here returns the result set on
     * success.
     */
    override fun onDismissed() {
        finish()
    }
}
