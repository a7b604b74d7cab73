/*
 * Runs a step-by-step flow that builds a test for one batch and assigns it. Each step is a
 * fragment swapped into a single frame layout, and each fragment reports back through the listener
 * methods here into a shared TestBaseModel and the activity's own fields. The test type picks the
 * path: offline tests go to timings and, for logged-in users, a section screen; practice tests go
 * to a question-paper upload; online tests go either to an import picker, when the organization
 * build type is 6, or through subject, chapter and topic selection before timings.
 * currentFragmentTag records the visible step and steers back navigation, the step label in the
 * options menu and the attachment upload paths. The presenter loads subjects and batch settings
 * and does the final assign, after which the created test is returned as the activity result.
 */
package co.valmera.app.ui.tutor.createtest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import co.valmera.app.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportSelectionTestFragment
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import co.valmera.app.ui.tutor.createtest.practiceTest.PracticeTestQuestionUploadFragment
import co.valmera.app.ui.tutor.createtest.section.ClassTestSectionFragment
import co.valmera.app.ui.tutor.createtest.selectchapter.SelectChapterFragment
import co.valmera.app.ui.tutor.createtest.selecttopic.SelectTopicFragment
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppConstants.TestMode
import co.valmera.app.utils.AppConstants.TestSource
import co.valmera.app.databinding.ActivityAddStudentFromContactsBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.utils.analytics.ReferralTracker
import co.valmera.app.ui.tutor.createtest.CreateTestMvpPresenter as MvpPresenter
import co.valmera.app.ui.tutor.createtest.CreateTestMvpView as MvpView
import co.valmera.app.ui.common.utils.dialogs.UploadProgressDialog
import java.io.File
import java.util.Calendar
import javax.inject.Inject

/**
 * Implements every step fragment's listener, so all choices flow back into this one object. It
 * must be started with a BatchBaseModel under "param_batch_details"; without it the activity shows
 * an error and finishes before any step is shown.
 */
class CreateTestActivity : BaseActivity(), MvpView, TestTypeFragment.TestTypeListener,
    SelectChapterFragment.ChapterSelectionListener, SelectTopicFragment.TopicSelectionListener, TestTimingsFragment.TestTimingsListener,
    PracticeTestQuestionUploadFragment.UploadListener, ImportSelectionTestFragment.ImportListener, ClassTestSectionFragment.ClassTestListener {

    private lateinit var binding: ActivityAddStudentFromContactsBinding;
    /**
     * Injected in setupPresenter during onCreate; being lateinit, any use before that injection
     * throws.
     */
    @Inject
    lateinit var presenter: MvpPresenter<MvpView>
    /**
     * Holds the most recently begun transaction; every show method begins a fresh one before
     * committing, so a committed transaction is never reused.
     */
    private var transaction: FragmentTransaction? = null
    /**
     * Kept so the next showSubjectSelection can unregister the previous listener first; otherwise
     * listeners would pile up, each still pointing at an older subject fragment.
     */
    private var subjectBackStackListener: FragmentManager.OnBackStackChangedListener? = null
    private var toolbar: Toolbar? = null
    private var batch: BatchBaseModel? = null
    private var test: TestBaseModel? = null
    /**
     * Set by every show method right after its commit. navigateBack, both menu methods and the
     * upload methods branch on this tag, so any new step must set it as well.
     */
    private var currentFragmentTag: String? = null
    /**
     * Filled by showSubjects. Its size chooses the online path in onTestSubmitted: exactly one
     * subject skips the subject list, more than one shows it, and none leads to the missing-info
     * dialog.
     */
    private var subjects: ArrayList<NameId> = ArrayList()
    private var chapters: ArrayList<NameId>? = null
    private var topics: ArrayList<Topic>? = null
    private var batches: ArrayList<BatchBaseModel>? = null
    private var selectedSubject: Selectable? = null
    private var selectedChapter: Selectable? = null
    private var selectedTopic: Selectable? = null
    private var selectedBatch: BatchBaseModel? = null
    /**
     * selectedTopics comes from onAllTopicsLoaded and topics from onTutorTopicsLoaded. Both are
     * passed to the topic fragment and both are cleared when onTestModelUpdated sees a different
     * chapter.
     */
    private var selectedTopics: ArrayList<Topic>? = null
    private var topicQuery: String? = null
    private var testDate: Calendar? = null
    private var testTime: Calendar? = null
    private var startTime: Calendar? = null
    private var endTime: Calendar? = null
    private var resultTime: Calendar? = null
    /**
     * Only ever set to true, by showBatchSettings, and never reset; it decides whether a user with
     * no subjects sees the add-details dialog or an access error.
     */
    private var isBatchOwner = false
    private var attachments: ArrayList<Attachment>? = null

    /**
     * correctMarks, maxMarks and numberOfQuestions stay null until their setters are called, and
     * submitTest does nothing while any of them is null. negativeMarks starts at 0.0 so it may
     * safely be left unset.
     */
    private var correctMarks: Double? = null
    private var negativeMarks: Double = 0.0
    private var maxMarks:Double? = null
    private var numberOfQuestions:Int? = null
    /**
     * Defaults to one attempt and is copied into the test only on the CMS online branch of
     * saveTest.
     */
    private var numberOfAttempts:Long = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddStudentFromContactsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The extra is read once to check it and again to store it; a missing batch ends the
        // activity, so every later method can assume batch was given.
        if (intent?.getParcelableExtra<BatchBaseModel>("param_batch_details") != null) {
            batch = intent.getParcelableExtra("param_batch_details")
            // The presenter must be injected and attached before initViews, which calls it
            // straight away.
            setupPresenter()
            initViews()
        } else {
            showMessage(R.string.error_creating_test)
            finish()
        }
    }

    private fun setupPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        test = TestBaseModel()
        // The new test is seeded from the presenter and the launching batch before any fragment is
        // shown, because every step fragment receives this same model.
        test?.userId = presenter.getQuestionCount()
        test?.tutorName = presenter.getBatchCode()
        test?.batchCode = batch?.batchCode
        test?.batchName = batch?.name
        test?.subjectName = batch?.subjectName
        batch?.run {
            test?.subjectId = subjectId
            test?.batchId = batchId
            // Makes the launching batch the preselected batch handed to TestTypeFragment.
            onBatchSelected(this)
        }
        setToolbarTitle(getString(R.string.assign_test))
        showTestTypeSelection()
        // subjects stays empty and isBatchOwner false until showSubjects and showBatchSettings are
        // called, and onTestSubmitted reads both when it picks the next step.
        presenter.fetchBatchSettings(batch?.batchCode)
        batch?.run { presenter.fetchSubjects(batchId, courseId) }
    }

    private fun setToolbarTitle(title: String) {
        // Sets the navigation icon and action bar again on each call, so a step change only needs
        // to call this with its new title.
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun showTestTypeSelection() {
        transaction = supportFragmentManager.beginTransaction()
        transaction?.let {
            val fragment = TestTypeFragment.newInstance(
                test, batches, selectedBatch,
                false, -1
            )
            // Each step goes on the back stack under its own tag. System back never pops it,
            // though: onBackPressed routes to navigateBack, which commits the earlier step as a
            // new transaction.
            it.replace(R.id.frame_layout, fragment, TestTypeFragment.TAG)?.addToBackStack(TestTypeFragment.TAG)
        }
        transaction?.commit()
        currentFragmentTag = TestTypeFragment.TAG
    }

    private fun showSubjectSelection() {
        transaction = supportFragmentManager.beginTransaction()
        val fragment = SelectSingleItemFragment.newInstance(subjects, false, true)
        // Runs when the user confirms the list. shouldReset is true when the chosen subject
        // matches the test's current one, and only then is the chapter kept. For example, a test
        // on subject 12 that picks 12 keeps its chapter, while picking 15 clears both the chosen
        // chapter and the loaded chapter list.
        fragment.setActionCallback {
            val selectedSubject = fragment.getSelectedItem()
            if (selectedSubject != null) {
                this.selectedSubject = selectedSubject
                val shouldReset = test?.subjectId == selectedSubject.getItemId().toInt()
                test?.subjectId = selectedSubject.getItemId().toInt()
                test?.subjectName = selectedSubject.getItemName()
                if (!shouldReset) {
                    onChapterSelected(null)
                    onChaptersLoaded(null)
                }
                setToolbarTitle(getString(R.string.select_chapter))
                showChapterSelection()
            } else {
                showMessage(R.string.please_select_subject)
            }
        }
        // Drops the listener from an earlier visit before adding a new one tied to this fragment
        // instance.
        subjectBackStackListener?.let { supportFragmentManager.removeOnBackStackChangedListener(it) }
        // After any back stack change while the subject list is the current step, the remembered
        // subject is marked again in the list fragment.
        subjectBackStackListener = FragmentManager.OnBackStackChangedListener {
            if (currentFragmentTag == SelectSingleItemFragment.TAG) {
                selectedSubject?.run { fragment.setSelectedItem(this) }
            }
        }.also { supportFragmentManager.addOnBackStackChangedListener(it) }
        transaction?.replace(R.id.frame_layout, fragment, SelectSingleItemFragment.TAG)?.addToBackStack(SelectSingleItemFragment.TAG)
        transaction?.commit()
        currentFragmentTag = SelectSingleItemFragment.TAG
    }

    private fun showChapterSelection() {
        transaction = supportFragmentManager.beginTransaction()
        transaction?.let {
            val fragment = SelectChapterFragment.newInstance(
                test, chapters,
                selectedChapter
            )
            it.replace(R.id.frame_layout, fragment, SelectChapterFragment.TAG)?.addToBackStack(SelectChapterFragment.TAG)
        }
        transaction?.commit()
        currentFragmentTag = SelectChapterFragment.TAG
    }

    private fun showTopicSelection() {
        transaction = supportFragmentManager.beginTransaction()
        transaction?.let {
            val fragment = SelectTopicFragment.newInstance(
                test, topics,
                selectedTopics, selectedTopic, topicQuery
            )
            it.replace(R.id.frame_layout, fragment, SelectTopicFragment.TAG)?.addToBackStack(SelectTopicFragment.TAG)
        }
        transaction?.commit()
        currentFragmentTag = SelectTopicFragment.TAG
    }

    private fun showTestTimings() {
        transaction = supportFragmentManager.beginTransaction()
        transaction?.let {
            // All five stored calendars are passed in, so returning to timings shows the values
            // picked earlier.
            val fragment = TestTimingsFragment.newInstance(batch, test, testDate, testTime, startTime, endTime, resultTime, false)
            it.replace(R.id.frame_layout, fragment, TestTimingsFragment.TAG)?.addToBackStack(TestTimingsFragment.TAG)
        }
        transaction?.commit()
        currentFragmentTag = TestTimingsFragment.TAG
    }

    private fun showPracticeUpload() {
        // The practice step uses a literal tag. countUploadedAttachments, onActivityResult, the
        // upload methods and navigateBack look it up by the same string, so all of them must stay
        // in step.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame_layout, PracticeTestQuestionUploadFragment.newInstance(batch), "PracticeTestQuestionPaperFragment")
            .addToBackStack("PracticeTestQuestionPaperFragment")
            .commit()
        currentFragmentTag = "PracticeTestQuestionPaperFragment"
    }

    private fun showClassTestSection() {
        transaction = supportFragmentManager.beginTransaction()
        // ClassTestSectionFragment's tag comes from its getTag function and not from a TAG
        // constant.
        transaction?.let { it.replace(R.id.frame_layout, ClassTestSectionFragment.newInstance(), ClassTestSectionFragment.getTag())?.addToBackStack(ClassTestSectionFragment.getTag()) }
        transaction?.commit()
        currentFragmentTag = ClassTestSectionFragment.getTag()
    }

    private fun showImportFragment(fragmentTag:String,itemId:String?,batchId:Int?){
        val organizationDetails = presenter.loadOrganizationDetails()
        // True only when organization details exist and their buildType is 6; the flag is passed
        // on to the import fragment.
        val buildType = organizationDetails != null && organizationDetails.buildType == 6
        // The plain import tag opens the picker with no item id. Any other tag, such as the CMS
        // tag from onImportTestSelected, opens it for the given item id and uses that tag on the
        // back stack.
        if (fragmentTag == ImportSelectionTestFragment.getTag()) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.frame_layout,
                    ImportSelectionTestFragment.newInstance(null,batchId,buildType),
                    fragmentTag
                )
                .addToBackStack(ImportSelectionTestFragment.getTag())
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.frame_layout,
                    ImportSelectionTestFragment.newInstance(itemId,batchId,buildType),
                    fragmentTag
                )
                .addToBackStack(fragmentTag)
                .commit()
        }
        currentFragmentTag = fragmentTag
    }

    /**
     * Called by initViews and by the test type step; the value is handed back to TestTypeFragment
     * whenever it is shown again.
     */
    override fun onBatchSelected(selectedBatch: BatchBaseModel) {
        this.selectedBatch = selectedBatch
    }

    /**
     * The timing step reports each pick here. saveTest later merges testDate with testTime and
     * formats startTime, endTime and resultTime.
     */
    override fun setTestDate(dateCalendar: Calendar) {
        testDate = dateCalendar
    }

    override fun setTestTime(timeCalendar: Calendar) {
        testTime = timeCalendar
    }

    override fun setStartTime(startTimeCalendar: Calendar) {
        startTime = startTimeCalendar
    }

    override fun setEndTime(endTimeCalendar: Calendar) {
        endTime = endTimeCalendar
    }

    override fun setResultDate(resultTimeCalendar: Calendar) {
        resultTime = resultTimeCalendar
    }

    /**
     * Called when the type step is done. Offline goes to timings, practice goes to upload, and
     * online goes to the import picker when the build type is 6, or else to subject or chapter
     * selection depending on how many subjects were loaded.
     */
    override fun onTestSubmitted(test: TestBaseModel) {
        this.test = test
        if (test.testType == TestMode.Offline.value) {
            setToolbarTitle(getString(R.string.select_test_time))
            showTestTimings()
        } else if (test.testType == TestMode.Practice.value) {
            setToolbarTitle(getString(R.string.upload_que_paper))
            showPracticeUpload()
        } else {
            val organizationDetails = presenter.loadOrganizationDetails()
            val buildType = organizationDetails != null && organizationDetails.buildType == 6
            if (buildType) {
                showImportFragment(ImportSelectionTestFragment.getTag(),null,test.batchId)
                setToolbarTitle(getString(R.string.select_test))
                // Returns early so the subject-count logic below is skipped on the import path.
                return
            }
            if (subjects.size > 0) {
                if (subjects.size == 1) {
                    val selectedSubject = subjects[0] as Selectable
                    this.selectedSubject = selectedSubject
                    // this.test was just set to the submitted test, so this compares the single
                    // subject with the submitted test's subjectId, which initViews seeded from the
                    // batch. A mismatch clears the chapter choice, as in showSubjectSelection.
                    val shouldReset = this.test?.subjectId == selectedSubject.getItemId().toInt()
                    test.subjectId = selectedSubject.getItemId().toInt()
                    test.subjectName = selectedSubject.getItemName()
                    if (!shouldReset) {
                        onChapterSelected(null)
                        onChaptersLoaded(null)
                    }
                    setToolbarTitle(getString(R.string.select_chapter))
                    showChapterSelection()
                } else {
                    setToolbarTitle(getString(R.string.select_subject))
                    showSubjectSelection()
                }
            } else {
                // Shown only when the batch has no subjects. Confirming opens the batch editor so
                // subjects can be added.
                val confirmDialog = ConfirmationDialog(
                    this, 4, R.drawable.ic_delete_dialog,
                    getString(R.string.missing_info),
                    getString(R.string.we_require_details_regarding_what_subjects),
                    getString(R.string.add_batch_details), object : ConfirmationDialog.ConfirmDialogListener {
                        override fun onConfirm(position: Int) {
                            val intent = Intent(this@CreateTestActivity, UpdateBatchActivity::class.java)
                            intent.putExtra("param_batch_details", batch)
                            intent.putExtra("OPEN_FROM_SETTINGS", false)
                            // The result is handled in onActivityResult, where request 9432 with
                            // result 12311 updates the batch code and fetches subjects again.
                            startActivityForResult(intent, 9432)
                        }

                        override fun onCancel(position: Int) {}
                    },
                    true, getString(R.string.cancel), true
                )

                // Only batch owners or qualifying co-owners get the dialog; anyone else gets the
                // faculty access error.
                if (isBatchOwner) {
                    confirmDialog.show()
                } else {
                    showError(R.string.faculty_access_error)
                }
            }
        }
    }

    override fun setSmsEnabled(enabled: Boolean) {
        test?.sendSMS = enabled
    }

    /**
     * Presenter callback after a successful assign; the created test, not the local model, is what
     * gets returned.
     */
    override fun showTestAssigned(createdTest: TestBaseModel, data: AppSharingData?) {
        finishWithTest(createdTest, data)
    }

    /**
     * Updates the type that the menu step label and saveTest branch on.
     */
    override fun onTestTypeChanged(type: Int) {
        test?.testType = type
        setToolbarTitle(getString(R.string.assign_test))
    }

    /**
     * Replaces the list in place and rebuilds the menu so the step label reflects the new subject
     * count.
     */
    override fun showSubjects(list: ArrayList<NameId>) {
        subjects.clear()
        subjects.addAll(list)
        invalidateOptionsMenu()
    }

    override fun onChaptersLoaded(list: ArrayList<NameId>?) {
        chapters = list
    }

    override fun onAllTopicsLoaded(list: ArrayList<Topic>?) {
        selectedTopics = list
    }

    override fun onTutorTopicsLoaded(list: ArrayList<Topic>?) {
        topics = list
    }

    override fun onBatchesReady(batches: ArrayList<BatchBaseModel>) {
        this.batches = batches
    }

    /**
     * The web view's result comes back under request code 101 and is handled in onActivityResult.
     */
    override fun showPracticeTest(webViewUrl: String, attempts: Int, questionCount: Int) {
        startActivityForResult(Intent(this, CMSWebviewActivity::class.java).apply {
            putExtra("PARAM_CMS_URL", webViewUrl)
        }, 101)
    }

    /**
     * A null typeOfTest falls back to CLP_CMS. Either CMS value makes saveTest take the branch
     * that copies start, end and result times and the attempt count.
     */
    override fun onCmsTestSelected(testFolderData: TestFolderListItem) {
        test?.cmsTestId = testFolderData.id
        test?.onlineTestType = testFolderData.typeOfTest ?: AppConstants.TestSource.CLP_CMS.value
        setToolbarTitle(getString(R.string.select_start_end_time))
        showTestTimings()
    }

    /**
     * Opens the picker again under the CMS tag, scoped to the chosen folder item.
     */
    override fun onImportTestSelected(item: TestFolderListItem) {
        showImportFragment(ImportSelectionTestFragment.getCmsTag(),item.id,test?.batchId)
    }

    override fun onTopicTypeChanged(s: String?) {
        topicQuery = s
    }

    override fun onTopicSelected(selectable: Selectable?) {
        selectedTopic = selectable
    }

    /**
     * Picks the toolbar title by online source, deadline for PRO_PROFS and start and end time
     * otherwise, then shows timings.
     */
    override fun onTestUpdated(test: TestBaseModel) {
        this.test = test
        if (test.onlineTestType == TestSource.PRO_PROFS.value) {
            setToolbarTitle(getString(R.string.select_deadline))
        } else {
            setToolbarTitle(getString(R.string.select_start_end_time))
        }
        showTestTimings()
    }

    override fun onChapterSelected(selectable: Selectable?) {
        selectedChapter = selectable
    }

    /**
     * Topic state is kept only when the old chapterName is not null and both the name and id match
     * the new model. For example, an old chapter 7 with the same name and id 7 keeps the topics. A
     * first selection, where the old name is null, or any change clears the topics, the selected
     * topic and the search query.
     */
    override fun onTestModelUpdated(test: TestBaseModel) {
        val shouldReset = this.test?.chapterName != null && this.test?.chapterName == test.chapterName
                && this.test?.chapterId == test.chapterId
        if (!shouldReset) {
            onAllTopicsLoaded(null)
            onTutorTopicsLoaded(null)
            onTopicSelected(null)
            onTopicTypeChanged(null)
        }
        this.test = test
        setToolbarTitle(getString(R.string.select_topic))
        showTopicSelection()
    }

    override fun onSectionsSubmitted(list: ArrayList<TestSections>?, totalMarks: String, flag: Boolean) {
        // Non-numeric totals become -1. For example "40" gives 40, while "" or "40.5" gives -1.
        presenter.assignTest(test, list, totalMarks.toIntOrNull() ?: -1)
    }

    override fun saveTest() {
        if (test?.testType == TestMode.Online.value &&
            (test?.onlineTestType == TestSource.CLP_CMS.value || test?.onlineTestType == TestSource.TB_CMS.value)
        ) {
            // CMS online tests carry their own start, end and result times
            startTime?.time?.time?.let { test?.startTime = DateUtils2.formatDateTime(it) }
            endTime?.time?.time?.let { test?.endTime = DateUtils2.formatDateTime(it) }
            // The result time is sent only when resultCheck is YES and a time was picked;
            // otherwise it is set to null so a value from an earlier pass is not sent.
            if (test?.resultCheck == AppConstants.TriState.YES.value && resultTime != null) {
                resultTime?.time?.time?.let { test?.resultTime = DateUtils2.formatDateTime(it) }
            } else {
                test?.resultTime = null
            }
            test?.numberOfAttempts = numberOfAttempts
        } else {
            // This merges into the stored testDate object itself, so the combined time persists if
            // timings are shown again. For example, a date held at 09:05 with a time of 14:30
            // becomes that date at 14:30, keeping the date's own seconds.
            val calendar = testDate
            if (calendar != null) {
                testTime?.let {
                    calendar.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                    calendar.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                }
            }
            calendar?.time?.time?.let {
                val formattedTime = DateUtils2.formatDateTime(it)
                // The merged time is the end time for non-CMS online tests and the start time for
                // every other type.
                if (test?.testType == TestMode.Online.value) {
                    test?.endTime = formattedTime
                } else {
                    test?.startTime = formattedTime
                }
            }
        }
        // Logged-in offline tests are not assigned here; they move on to the section step, and
        // onSectionsSubmitted assigns them with sections and total marks.
        if (presenter.isLoggedIn() && test?.testType == TestMode.Offline.value) {
            setToolbarTitle(getString(R.string.define_test))
            showClassTestSection()
            return
        }
        // Every other case assigns at once, with no sections and -1 for total marks.
        presenter.assignTest(test, null, -1)
    }

    /**
     * Sets the owner flag when any owner's id equals presenter.getQuestionCount(), the same value
     * initViews stored as the test's userId. It is also set when any co-owner setting's type
     * matches the text_batch_caps string, ignoring case.
     */
    override fun showBatchSettings(batchSettings: BatchSettingsModel.BatchSettings) {
        val owner = batchSettings.owner
        owner?.let {
            for (user in owner) {
                if (presenter.getQuestionCount() == user.id) {
                    isBatchOwner = true
                }
            }
        }
        val batchCoownerSettings = batchSettings.batchCoownerSettings
        batchCoownerSettings?.let {
            for (batchCoowner in batchCoownerSettings) {
                if (batchCoowner.type.equals(getString(R.string.text_batch_caps), ignoreCase = true)) {
                    isBatchOwner = true
                }
            }
        }
    }

    override fun setResultSms(enabled: Boolean) {
        // Stored as 1 or 0 rather than as a Boolean.
        if (enabled) {
            test?.resultSMS = 1
        } else {
            test?.resultSMS = 0
        }
    }

    override fun setResultCheck(check: Int) {
        test?.resultCheck = check
    }

    override fun setAttachments(attachments: ArrayList<Attachment>) {
        this.attachments = attachments
    }

    /**
     * Collects local paths when any step is current. It checks file sizes, then uploads through
     * the progress dialog. In the result, failures equal to the total show the all-failed message:
     * with 3 files, 3 flagged is all-failed and 1 flagged shows "1" plus the partial text. With
     * nothing pending, it submits the existing attachments directly.
     */
    override fun uploadAttachments() {
        val paths = ArrayList<String>()
        if (currentFragmentTag != null) {
            paths.addAll(getAttachmentPaths())
        }
        if (paths.size > 0) {
            if (areFilesValid(paths)) {
                val totalCount = paths.size
                UploadProgressDialog(this, paths, presenter.getDataManager(), object : UploadProgressDialog.UploadProgressListener {
                        override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                            val failedCount = countUploadedAttachments(attachmentsArray)
                            if (failedCount > 0) {
                                if (failedCount == totalCount) {
                                    showUploadFailedDialog(failedCount, true)
                                } else {
                                    showUploadFailedDialog(failedCount, false)
                                }
                            } else {
                                submitPracticeAttachments(attachmentsArray)
                            }
                        }

                        override fun onUploadCancelled() {
                            showMessage(R.string.attachment_upload_cancelled)
                        }
                    }).show()
            } else {
                showMessage(R.string.file_should_be_1kb_40mb)
            }
        } else {
            attachments?.let {
                submitPracticeAttachments(it)
            }
        }
    }

    private fun getAttachmentPaths(): ArrayList<String> {
        val paths = ArrayList<String>()
        attachments?.let {
            paths.addAll(getLocalPaths(it))
        }
        return paths
    }

    /**
     * An attachment whose url is blank after trimming counts as not yet uploaded, and its
     * localPath is collected. An empty or fully uploaded list gives no paths.
     */
    private fun getLocalPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val paths = ArrayList<String>()
        for (attachment in attachments) {
            if ((attachment.url).trim().isEmpty()) {
                paths.add(attachment.localPath)
            }
        }
        return paths
    }

    /**
     * Paths whose file does not exist are skipped rather than rejected. A single existing file
     * that fails FileUtils.isValidSize rejects the whole batch.
     */
    private fun areFilesValid(paths: java.util.ArrayList<String>): Boolean {
        for (path in paths) {
            val file = File(path)
            if (file.exists()) {
                if (!FileUtils.isValidSize(file)) {
                    return false
                }
            }
        }
        return true
    }

    private fun showUploadFailedDialog(failedCount: Int, allFailed: Boolean) {
        var message: String
        message = if (allFailed) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            // The failure count is put in front of the localized text.
            failedCount.toString() + " " + getString(R.string.x_files_failed_to_upload)
        }
        ConfirmationDialog(
            this, 3,
            R.drawable.ic_error, getString(R.string.failed_to_upload),
            message, getString(R.string.try_again_caps), object : ConfirmationDialog.ConfirmDialogListener {
                override fun onConfirm(position: Int) {
                    // The retry goes through uploadAttachmentsAndSubmit, which collects paths only
                    // when the practice step is current.
                    uploadAttachmentsAndSubmit()
                }

                override fun onCancel(position: Int) {}

            }, true, getString(R.string.dismiss), true
        ).show()
    }

    /**
     * This mirrors uploadAttachments but without the size check, and any failure count, even a
     * total one, shows the partial-failure dialog.
     */
    private fun uploadAttachmentsAndSubmit() {
        val paths = ArrayList<String>()
        if (currentFragmentTag == "PracticeTestQuestionPaperFragment") {
            paths.addAll(getAttachmentPaths())
        }
        if (paths.size > 0) {
            UploadProgressDialog(this, paths, presenter.getDataManager(), object : UploadProgressDialog.UploadProgressListener {
                override fun onUploadCancelled() {
                    showMessage(R.string.attachment_upload_cancelled)
                }

                override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                    val failedCount = countUploadedAttachments(attachmentsArray)
                    if (failedCount > 0) {
                        showUploadFailedDialog(failedCount, false)
                    } else {
                        submitPracticeAttachments(attachmentsArray)
                    }
                }

            }).show()
        } else {
            attachments?.let {
                submitPracticeAttachments(it)
            }
        }
    }

    /**
     * Returns how many attachments have isUploaded equal to 2, which both callers treat as the
     * failed count. On the way it also hands every attachment to the practice fragment when that
     * fragment is visible.
     */
    private fun countUploadedAttachments(attachments: ArrayList<Attachment>): Int {
        var count = 0
        for (attachment in attachments) {
            if (attachment.isUploaded == 2) {
                count++
            }
            val fragment = supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment")
            if (fragment is PracticeTestQuestionUploadFragment && fragment.isVisible) {
                fragment.addAttachment(attachment)
            }
        }
        return count
    }

    /**
     * Submits only while the practice step is current and the list is non-empty; an empty list
     * does nothing.
     */
    private fun submitPracticeAttachments(attachments: ArrayList<Attachment>) {
        if (currentFragmentTag == "PracticeTestQuestionPaperFragment" && attachments.size > 0) {
            submitTest(attachments)
        }
    }

    private fun submitTest(attachments:ArrayList<Attachment>) {
        // Skips creation without any message when any required marks value has not been reported
        // yet.
        if (correctMarks!=null && maxMarks!=null && numberOfQuestions!=null) {
            presenter.createPracticeTest(attachments, test, correctMarks!!, negativeMarks, maxMarks!!, numberOfQuestions!!)
        }
    }

    /**
     * Sends analytics only for tutors: online assigns report "Real Time" for TB_CMS and "Default"
     * otherwise, and offline assigns report without an environment. Tutor practice tests also fire
     * a referral event. The caller then receives the test and sharing data with RESULT_OK.
     */
    private fun finishWithTest(createdTest: TestBaseModel, data: AppSharingData?) {
        if (presenter.isTutor()) {
            if (createdTest.testType == TestMode.Online.value) {
                val environment = if (createdTest.onlineTestType == TestSource.TB_CMS.value) "Real Time" else "Default"
                trackEvent("batch_online_test_assign", batch, environment)

            } else if ((createdTest.testType == TestMode.Offline.value)) {
                trackEvent("batch_class_test_assign", batch = batch)
            }
        }
        if (createdTest.testType == TestMode.Practice.value && presenter.isTutor()) {
            ReferralTracker.track("DPP_assigned", HashMap(), this)
        }
        showMessage(getString(R.string.test_assigned_successfully))
        val intent = Intent()
        intent.putExtra("param_test", createdTest)
        intent.putExtra("PARAM_SHAREABILITY_DATA", data)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun trackEvent(
        eventName: String,
        batch: BatchBaseModel? = null,
        testEnvironment: String? = null
    ) {
        // Any exception while building or sending the event is logged and swallowed, so tracking
        // can never stop the activity from finishing.
        try {
            val params = HashMap<String, Any>().apply {
                batch?.let {
                    put("batch_id", it.batchId)
                    put("batch_name", it.name)
                    put("tutor_id", presenter.getDataManager().getTutorId())
                }
                testEnvironment?.let { put("test_environment_type", testEnvironment) }
            }
            Analytics.trackEvent(eventName, params, this)
        } catch (e: java.lang.Exception) {
            ErrorLogger.logException(e)
        }

    }

    override fun setNumberOfQuestions(count: Int) {
        numberOfQuestions = count
    }

    override fun setMaxMarks(d: Double) {
        maxMarks = d
    }

    override fun setNegativeMarks(d: Double) {
        negativeMarks = d
    }

    override fun setCorrectMarks(d: Double) {
        correctMarks = d
    }

    override fun setAttempts(w: Long) {
        numberOfAttempts = w
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed to the practice upload fragment whenever one is in the manager,
        // whatever the request code.
        val fragmentById = supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment")
        if (fragmentById != null) {
            fragmentById.onActivityResult(requestCode, resultCode, data)
        }
        // After the batch editor returns 12311, a non-empty batch code is copied to both batch and
        // test. Subjects are fetched again even when no data came back.
        if (requestCode == 9432 &&
            resultCode == 12311) {
            if (data != null) {
                val batchDetailsResponse = data
                    .getParcelableExtra<BatchBaseModel>("param_batch_details")
                if (batchDetailsResponse != null && ViewUtils.isNotEmpty(batchDetailsResponse.batchCode)) {
                    batch?.batchCode = batchDetailsResponse.batchCode
                    test?.batchCode = batchDetailsResponse.batchCode
                }
            }
            batch?.run { presenter.fetchSubjects(batchId, courseId) }
        }
        if (requestCode == 101) {
            // When the web view reports the test listing state, the activity finishes with the
            // current test and no sharing data.
            if (data != null && data.getStringExtra("PARAM_TEST_STATE") == AppConstants.TestScreen.TEST_LISTING_SCREEN.value) {
                test?.run {
                    finishWithTest(test!!, null)
                }
            }
        }
    }

    /**
     * super is not called, so the system back stack is never popped; navigateBack decides every
     * move.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Works out the step label from test type, login state and current tag. The framework calls
     * onPrepareOptionsMenu after this, and that method sets the title again, so its label is the
     * one shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val stepMenu = menu.findItem(R.id.option_1)
        val testType: Int? = test?.testType ?: null
        val isLoggedIn = presenter.isLoggedIn()
        val currentFragmentTag = currentFragmentTag
        // For example, an offline test seen by a logged-in user on the timings step shows
        // step_2_3, while a user who is not logged in sees step_2_2.
        val currentStepNumber = when {
            testType == TestMode.Offline.value -> {
                when (currentFragmentTag) {
                    TestTypeFragment.TAG -> {
                        if (isLoggedIn) getString(R.string.step_1_to_3) else getString(R.string.step_1_2)
                    }

                    TestTimingsFragment.TAG -> {
                        if (isLoggedIn) getString(R.string.step_2_3) else getString(R.string.step_2_2)
                    }

                    ClassTestSectionFragment.getTag()->{
                        getString(R.string.step_3_3)
                    }
                    else -> {
                        getString(R.string.step_2_2)
                    }
                }
            }

            testType == TestMode.Online.value && isLoggedIn -> {
                when (currentFragmentTag) {
                    ImportSelectionTestFragment.getTag(),ImportSelectionTestFragment.getCmsTag() -> {
                        getString(R.string.step_2_3)
                    }

                    TestTimingsFragment.TAG -> {
                        getString(R.string.step_3_3)
                    }
                    else -> {
                        getString(R.string.step_1_to_3)
                    }
                }
            }

            testType == TestMode.Practice.value -> {
                when (currentFragmentTag) {
                    TestTypeFragment.TAG -> {
                        getString(R.string.step_1_4)
                    }

                    else -> {
                        getString(R.string.step_2_4)
                    }
                }
            }

            else -> {
                // With one subject the subject list is skipped, so four steps are counted; more
                // subjects on an online test give five.
                if (subjects.size == 1) {
                    when (currentFragmentTag) {
                        TestTypeFragment.TAG -> {
                            getString(R.string.step_1_4)
                        }

                        SelectChapterFragment.TAG -> {
                            getString(R.string.step_2_4)
                        }

                        SelectTopicFragment.TAG -> {
                            getString(R.string.step_3_4)
                        }

                        TestTimingsFragment.TAG -> {
                            getString(R.string.step_4_4)
                        }

                        else -> {
                            ""
                        }
                    }
                } else if (testType == TestMode.Online.value) {
                    when (currentFragmentTag) {
                        TestTypeFragment.TAG -> {
                            getString(R.string.step_1_5)
                        }

                        SelectSingleItemFragment.TAG -> {
                            getString(R.string.step_2_5)
                        }

                        SelectChapterFragment.TAG -> {
                            getString(R.string.step_3_5)
                        }

                        SelectTopicFragment.TAG -> {
                            getString(R.string.step_4_5)
                        }

                        TestTimingsFragment.TAG -> {
                            getString(R.string.step_5_5)
                        }

                        else -> {
                            ""
                        }
                    }
                } else {
                    ""
                }
            }
        }
        stepMenu.title = currentStepNumber
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                navigateBack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Goes back by committing the earlier step as a new transaction instead of popping. From the
     * type step it finishes, from sections it goes to timings, and from the CMS picker it goes to
     * the import root. Chapter with several subjects leads to subjects, topic leads to chapter,
     * and practice leads to the type step.
     */
    private fun navigateBack() {
        if (currentFragmentTag == TestTypeFragment.TAG) {
            finish()
        } else if (currentFragmentTag == ClassTestSectionFragment.getTag()) {
            showTestTimings()
            // showTestTimings has already set this tag; assigning it again leaves the same value.
            currentFragmentTag = TestTimingsFragment.TAG
            setToolbarTitle(getString(R.string.select_start_end_time))
        } else if (currentFragmentTag == ImportSelectionTestFragment.getCmsTag()) {
            showImportFragment(ImportSelectionTestFragment.getTag(),null,test?.batchId)
            currentFragmentTag = ImportSelectionTestFragment.getTag()
            setToolbarTitle(getString(R.string.select_test))
        } else if (!(currentFragmentTag == ImportSelectionTestFragment.getTag() ||
                    currentFragmentTag == SelectSingleItemFragment.TAG ||
                    currentFragmentTag == SelectChapterFragment.TAG && subjects.size <= 1)
        ) {
            if (currentFragmentTag == SelectChapterFragment.TAG && subjects.size > 1) {
                setToolbarTitle(getString(R.string.select_subject))
                currentFragmentTag = SelectSingleItemFragment.TAG
                showSubjectSelection()
            } else if (currentFragmentTag == SelectTopicFragment.TAG) {
                showChapterSelection()
                currentFragmentTag = SelectChapterFragment.TAG
                setToolbarTitle(getString(R.string.select_chapter))
            } else if (currentFragmentTag == TestTimingsFragment.TAG) {
                // Timings go back to the type step for offline tests, to the import root for
                // online tests with build type 6, and otherwise to topic selection.
                if (test != null && test!!.testType == TestMode.Offline.value) {
                    showTestTypeSelection()
                    currentFragmentTag = TestTypeFragment.TAG
                    setToolbarTitle(getString(R.string.assign_test))
                }
                else if (presenter.loadOrganizationDetails()!=null && presenter.loadOrganizationDetails()!!.buildType == 6 && test != null && test?.testType == TestMode.Online.value) {
                    showImportFragment(ImportSelectionTestFragment.getTag(),null,test?.batchId)
                    currentFragmentTag = ImportSelectionTestFragment.getTag()
                    setToolbarTitle(getString(R.string.select_test))
                }else {
                    showTopicSelection()
                    currentFragmentTag = SelectTopicFragment.TAG
                    setToolbarTitle(getString(R.string.select_topic))
                }
            } else if (currentFragmentTag == "PracticeTestQuestionPaperFragment") {
                showTestTypeSelection()
                currentFragmentTag = TestTypeFragment.TAG
                setToolbarTitle(getString(R.string.assign_test))
            }
        } else {
            showTestTypeSelection()
            currentFragmentTag = TestTypeFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        }
    }

    /**
     * Called after onCreateOptionsMenu and again whenever the menu is invalidated, so the title
     * set here is the one shown. Any test type other than offline, online or practice gives an
     * empty label.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val stepMenu = menu.findItem(R.id.option_1)
        val testType: Int? = test?.testType ?: null
        val isLoggedIn = presenter.isLoggedIn()
        val currentFragmentTag = currentFragmentTag
        val currentStepNumber = when {
            testType == TestMode.Offline.value -> {
                when (currentFragmentTag) {
                    TestTypeFragment.TAG -> {
                        if (isLoggedIn) getString(R.string.step_1_to_3) else getString(R.string.step_1_2)
                    }

                    TestTimingsFragment.TAG -> {
                        if (isLoggedIn) getString(R.string.step_2_3) else getString(R.string.step_2_2)
                    }

                    ClassTestSectionFragment.getTag()->{
                        getString(R.string.step_3_3)
                    }
                    else -> {
                        getString(R.string.step_2_2)
                    }
                }
            }

            // Logged-in online tests use the three-step import flow. Otherwise the subject, chapter
            // and topic flow is labelled, with four steps when a single subject skips selection.
            testType == TestMode.Online.value -> {
                if (isLoggedIn) {
                    when (currentFragmentTag) {
                        ImportSelectionTestFragment.getTag(),ImportSelectionTestFragment.getCmsTag() -> {
                            getString(R.string.step_2_3)
                        }

                        TestTimingsFragment.TAG -> {
                            getString(R.string.step_3_3)
                        }
                        else -> {
                            getString(R.string.step_1_to_3)
                        }
                    }
                } else {
                    when (currentFragmentTag) {
                        TestTypeFragment.TAG -> {
                            // For example, a single loaded subject labels this step step_1_4,
                            // while two or more label it step_1_5.
                            if (subjects.size == 1) getString(R.string.step_1_4) else getString(R.string.step_1_5)
                        }

                        // The subject list is reached only with more than one subject, so only the
                        // five-step label applies here.
                        SelectSingleItemFragment.TAG -> {
                            getString(R.string.step_2_5)
                        }

                        SelectChapterFragment.TAG -> {
                            if (subjects.size == 1) getString(R.string.step_2_4) else getString(R.string.step_3_5)
                        }

                        SelectTopicFragment.TAG -> {
                            if (subjects.size == 1) getString(R.string.step_3_4) else getString(R.string.step_4_5)
                        }

                        TestTimingsFragment.TAG -> {
                            if (subjects.size == 1) getString(R.string.step_4_4) else getString(R.string.step_5_5)
                        }

                        else -> {
                            ""
                        }
                    }
                }
            }

            // The practice path has a fixed label: step 1 of 4 on the type step and step 2 of 4 on
            // any other step.
            testType == TestMode.Practice.value -> {
                when (currentFragmentTag) {
                    TestTypeFragment.TAG -> {
                        getString(R.string.step_1_4)
                    }

                    else -> {
                        getString(R.string.step_2_4)
                    }
                }
            }
            else -> ""
        }
        stepMenu.title = currentStepNumber
        return super.onPrepareOptionsMenu(menu)
    }
}
