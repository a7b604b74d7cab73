/*
 * Lets a tutor edit an existing test by walking through a sequence of fragments and then sending
 * the changes through the injected presenter. onCreate reads the test, the batch, the student id
 * lists, the marks and the attachments from intent extras, and parses the test's stored times into
 * Calendars. It then shows the test-type step first. When that step submits, the screen moves to
 * the timings step for non-practice tests, to the question-upload step for editable practice
 * tests, or straight to the presenter otherwise. Each fragment reports its choices through the
 * listener setters here, which write into shared fields. saveTest, uploadAttachments and
 * onSectionsSubmitted read those fields, and a successful update finishes the screen with result
 * code 5022.
 */
package co.valmera.app.ui.tutor.testdetails.testupdate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.tutor.createtest.practiceTest.PracticeTestQuestionUploadFragment;
import co.valmera.app.ui.tutor.createtest.section.ClassTestSectionFragment;
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment;
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.databinding.ActivityAddStudentFromContactsBinding;

import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.FileUtils;
import co.valmera.app.ui.common.utils.dialogs.UploadProgressDialog;

/**
 * Acts as the listener for all of its fragments, so the public fields below are the shared state.
 * Fragments overwrite them through the setters, and later calls build the update from whatever
 * values they hold at that moment.
 */
public class UpdateTestActivity extends BaseActivity implements UpdateTestView, TestTimingsFragment.TestTimingsListener,
        TestTypeFragment.TestTypeListener, PracticeTestQuestionUploadFragment.UploadListener,
        ClassTestSectionFragment.ClassTestListener {

    /**
     * Intent extra keys; paramAttachmentUrls is also the key that onCreate reads the attachment
     * list from.
     */
    public static String paramTestId = "PARAM_PRACTICE_TEST_ID";
    public static String paramBatchId = "PARAM_PRACTICE_TEST_BATCH_ID";
    public static String paramAttachmentUrls = "PARAM_PRACTICE_TEST_ATTACHMENT_URLS";


    public ActivityAddStudentFromContactsBinding binding;
    /**
     * Stays -1 when the caller sends no count, and is passed unchanged to TestTypeFragment.
     */
    public int studentsInTest;
    public BatchBaseModel batchDetails;
    public TestBaseModel test;
    /**
     * Seeded from the test in onCreate and replaced by setAttempts, but saveTest writes it back to
     * the test only for CMS online tests.
     */
    public long numberOfAttempts;
    /**
     * Used for non-CMS online tests and for offline tests: timingStart supplies the date and
     * timingEnd supplies the hour and minute when saveTest builds the time.
     */
    public Calendar timingStart;
    public Calendar timingEnd;
    /**
     * Used only for CMS-sourced online tests (CLP_CMS or TB_CMS), both when they are parsed and
     * when saveTest formats them.
     */
    public Calendar cmsStartCalendar;
    public Calendar endCalendar;
    public Calendar resultCalendar;
    public FragmentTransaction fragmentTransaction;
    /**
     * Holds YES until onCreate reads the extra, which also defaults to 1 when absent.
     */
    public int isEditable = AppConstants.TriState.YES.getValue();
    public ArrayList<Attachment> attachments;
    /**
     * Read with getFloatExtra and widened to double, so a missing extra shows up as -1.0.
     */
    public double correctMarks;
    public double incorrectMarks;
    /**
     * Never read from the intent, so it stays 0.0 until setMaxMarks stores a value.
     */
    public double skippedMarks;
    public int totalQuestions;
    public int testId;
    public int batchId;

    /**
     * Null until injectAndAttach runs; every presenter call in this class depends on that having
     * happened.
     */
    @Inject
    public UpdateTestPresenter<UpdateTestView> presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAddStudentFromContactsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Both id lists are required: if either is missing, the check below aborts the screen.
        ArrayList<Integer> selectedIds = getIntent().getIntegerArrayListExtra("param_selected_student_ids");
        ArrayList<Integer> unselectedIds = getIntent().getIntegerArrayListExtra("param_unselected_student_ids");
        studentsInTest = getIntent().getIntExtra("param_students_in_test", -1);
        // If any required extra is missing, the screen shows an error and closes; the return stops
        // the rest of onCreate, which would otherwise dereference the missing test or batch.
        if (getIntent() == null || getIntent().getParcelableExtra("param_batch_details") == null ||
                getIntent().getParcelableExtra("param_test") == null ||
                selectedIds == null || unselectedIds == null) {
            showToast(R.string.error_updating_test_try_again);
            finish();
            return;
        }
        batchDetails = getIntent().getParcelableExtra("param_batch_details");
        test = getIntent().getParcelableExtra("param_test");
        // The id lists are stored on the test itself, so they reach the fragments and the
        // presenter along with it.
        test.setUnselectedIds(unselectedIds);
        test.setSelectedIds(selectedIds);
        numberOfAttempts = test.getNumberOfAttempts();
        isEditable = getIntent().getIntExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", 1);
        attachments = getIntent().getParcelableArrayListExtra(paramAttachmentUrls);
        correctMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", -1);
        incorrectMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", -1);
        totalQuestions = getIntent().getIntExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", 0);
        batchId = getIntent().getIntExtra(paramBatchId, 0);
        testId = getIntent().getIntExtra(paramTestId, 0);
        // Overwrites any batch id the parcelled test carried with the id of the batch that was
        // passed in.
        if (batchDetails != null) {
            test.setBatchId(batchDetails.getBatchId());
        }
        // Injection must run before any fragment callback can reach the presenter, so it comes
        // before the first fragment is shown.
        injectAndAttach();
        loadTestTimings();
    }

    public final void injectAndAttach() {
        // Order matters: presenter is null until inject fills it, so attachView cannot come first.
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Called again at each step to retitle the same toolbar.
     */
    public final void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Picks which Calendars to fill from the test's ISO-style UTC strings. A CMS online test fills
     * the start, end and result calendars; any other online test uses its end time; an offline
     * test uses its start time. A practice test fills none of them.
     */
    public final void loadTestTimings() {
        setupToolbar(getString(R.string.edit_test));
        if (test.getTestType() == AppConstants.TestMode.Online.getValue()) {
            if (test.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue() ||
                    test.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue()) {
                cmsStartCalendar = DateUtils2.INSTANCE.parseCalendar(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                endCalendar = DateUtils2.INSTANCE.parseCalendar(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                resultCalendar = DateUtils2.INSTANCE.parseCalendar(test.getResultTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            } else {
                // Both fields point at one Calendar object until setTestDate or setTestTime
                // replaces one of them.
                timingStart = timingEnd = DateUtils2.INSTANCE.parseCalendar(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            }
        } else if (test.getTestType() == AppConstants.TestMode.Offline.getValue()) {
            timingStart = timingEnd = DateUtils2.INSTANCE.parseCalendar(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        showTestTypeFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, the same way onBackPressed does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These three callbacks are left empty: this screen ignores batch list, batch selection and
     * test type change events.
     */
    @Override
    public void onBatchesReady(ArrayList<BatchBaseModel> batchList) {
    }

    @Override
    public void onBatchSelected(BatchBaseModel batch) {
    }

    @Override
    public void onTestTypeChanged(int testType) {
    }

    @Override
    public void saveTest() {
        String startTime = null;
        String endTime;
        if (test.getTestType() == AppConstants.TestMode.Online.getValue() &&
                (test.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue() ||
                        test.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue())) {
            test.setStartTime(DateUtils2.INSTANCE.formatDateTime(cmsStartCalendar.getTime().getTime()));
            test.setEndTime(DateUtils2.INSTANCE.formatDateTime(endCalendar.getTime().getTime()));
            // The result time is sent only when result checking is YES and a result calendar
            // exists; otherwise it is cleared to null.
            if (test.getResultCheck() == AppConstants.TriState.YES.getValue() && resultCalendar != null) {
                test.setResultTime(DateUtils2.INSTANCE.formatDateTime(resultCalendar.getTime().getTime()));
            } else {
                test.setResultTime(null);
            }
            endTime = test.getEndTime();
            test.setNumberOfAttempts(numberOfAttempts);
            startTime = test.getStartTime();
        } else {
            // Combine the chosen date with the chosen time of day
            Calendar calendar = timingStart;
            calendar.set(Calendar.HOUR_OF_DAY, timingEnd.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, timingEnd.get(Calendar.MINUTE));
            endTime = DateUtils2.INSTANCE.formatDateTime(calendar.getTime().getTime());
            // One combined value is stored as the end time for online tests and as the start time
            // for offline tests.
            if (test.getTestType() == AppConstants.TestMode.Online.getValue()) {
                test.setEndTime(endTime);
            } else {
                test.setStartTime(endTime);
            }
        }
        // startTime is still null here unless the CMS branch ran.
        presenter.updateTest(test, endTime, startTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded to the question-upload fragment, found by the tag used in
        // showPracticeQuestionFragment, when that fragment is present.
        PracticeTestQuestionUploadFragment questionUploadFragment = (PracticeTestQuestionUploadFragment)
                getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment");
        if (questionUploadFragment != null) {
            questionUploadFragment.onActivityResult(requestCode, resultCode, data);
        }
        // 101 is the request code used by openCmsUrl; if the web view reports the test-listing
        // state, this closes with the same result code 5022 that onTestUpdated uses.
        if (requestCode == 101) {
            if (data != null && data.getStringExtra("PARAM_TEST_STATE").equals(AppConstants.TestScreen.TEST_LISTING_SCREEN.getValue())) {
                Intent intent = new Intent();
                setResult(5022, intent);
                finish();
            }
        }
    }

    @Override
    public void openCmsUrl(String url) {
        startActivityForResult(new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", url)
                , 101);
    }

    @Override
    public void setTestDate(Calendar calendar) {
        // Each of these setters replaces the stored instance, which breaks the aliasing that
        // loadTestTimings set up between timingStart and timingEnd.
        timingStart = calendar;
    }

    @Override
    public void setTestTime(Calendar calendar) {
        timingEnd = calendar;
    }

    @Override
    public void onTestSubmitted(TestBaseModel modifiedTest) {
        test = modifiedTest;
        if (modifiedTest.getTestType() != AppConstants.TestMode.Practice.getValue()) {
            setupToolbar(getString(R.string.edit_test_timings));
            showTestTimingsFragment();
        } else {
            if (isEditable == AppConstants.TriState.NO.getValue()) {
                // A non-editable practice test skips the upload step and is updated right away
                // with null attachments.
                presenter.updatePracticeTest(null, modifiedTest, correctMarks, incorrectMarks,
                        skippedMarks, totalQuestions, modifiedTest.getBatchTestId(),testId,batchId);
            } else {
                showPracticeQuestionFragment();
                setupToolbar(getString(R.string.upload_que_paper));
            }
        }
    }

    @Override
    public void onTestUpdated(String duration) {
        test.getTestType();
        AppConstants.TestMode.Offline.getValue();
        Intent intent = new Intent();
        intent.putExtra("param_test_time", duration);
        setResult(5022, intent);
        finish();
    }

    @Override
    public void setStartTime(Calendar calendar) {
        cmsStartCalendar = calendar;
    }

    @Override
    public void setEndTime(Calendar calendar) {
        endCalendar = calendar;
    }

    @Override
    public void setResultDate(Calendar calendar) {
        resultCalendar = calendar;
    }

    @Override
    public void setSmsEnabled(boolean enabled) {
        // Unlike the calendar setters, the SMS and result flags are written straight into the test
        // object.
        test.setSendSMS(enabled);
    }

    @Override
    public void setResultCheck(int checked) {
        test.setResultCheck(checked);
    }

    @Override
    public void setResultSms(boolean enabled) {
        // The boolean is stored as 1 or 0.
        test.setResultSMS(enabled ? 1 : 0);
    }

    @Override
    public void setAttempts(long attempts) {
        this.numberOfAttempts = attempts;
    }

    public final void showTestTimingsFragment() {
        // This step is pushed onto the back stack, while the test-type step below is not.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, TestTimingsFragment.newInstance(
                batchDetails, test, timingStart, timingEnd, cmsStartCalendar, endCalendar, resultCalendar, true),
                TestTimingsFragment.TAG).addToBackStack(TestTimingsFragment.TAG);
        fragmentTransaction.commit();
    }

    public final void showTestTypeFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, TestTypeFragment
                        .newInstance(test, null, batchDetails, true, studentsInTest),
                TestTypeFragment.TAG);
        fragmentTransaction.commit();
    }

    public final void showPracticeQuestionFragment() {
        // The tag here must match the findFragmentByTag lookups in onActivityResult and
        // countFailedUploads.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, PracticeTestQuestionUploadFragment.newInstance(batchDetails
                , test, true, isEditable, attachments,
                correctMarks, incorrectMarks, totalQuestions), "PracticeTestQuestionPaperFragment").addToBackStack("PracticeTestQuestionPaperFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void uploadAttachments() {
        ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
        final ArrayList<String> localPaths = getPendingAttachmentPaths();
        if (localPaths.size() > 0) {
            if (areFilesValid(localPaths).booleanValue()) {
                // Captured as final so the listener can tell whether every file failed. For
                // example, 3 pending with 3 failed gives the all-failed message, while 1 failed
                // gives the partial one.
                final int totalFiles = localPaths.size();
                new UploadProgressDialog(this, localPaths, presenter.getDataManager(), new UploadProgressDialog.UploadProgressListener() {
                    @Override
                    public void onUploadCancelled() {
                        showToast(R.string.attachment_upload_cancelled);
                    }

                    @Override
                    public void onUploadComplete(ArrayList<Attachment> completeAttachments) {
                        int failedCount = countFailedUploads(completeAttachments);
                        if (failedCount > 0) {
                            if (failedCount == totalFiles) {
                                showUploadFailureDialog(failedCount, true);
                            } else {
                                showUploadFailureDialog(failedCount, false);
                            }
                        } else {
                            submitTest(attachments);
                        }
                    }
                }, false).show();
            } else {
                showToast(R.string.file_should_be_1kb_40mb);
            }
        } else {
            presenter.updatePracticeTest(attachments, test, correctMarks, incorrectMarks,
                    skippedMarks, totalQuestions, test.getBatchTestId(),testId,batchId);
        }
    }

    public final ArrayList<String> getPendingAttachmentPaths() {
        // Returns an empty list when attachments is null, which sends callers down their no-upload
        // branch.
        ArrayList<String> localPaths = new ArrayList<>();
        if (attachments != null) {
            localPaths.addAll(getLocalPathsWithoutUrl(attachments));
        }
        return localPaths;
    }

    public final Boolean areFilesValid(ArrayList<String> localPaths) {
        // Paths whose files do not exist are skipped rather than rejected; the first existing file
        // that fails FileUtils.isValidSize makes the whole batch invalid.
        for (String localPath : localPaths) {
            File file = new File(localPath);
            if (file.exists() && !FileUtils.isValidSize(file)) {
                return false;
            }
        }
        return true;
    }

    public final void showUploadFailureDialog(int count, boolean all) {
        // The partial message prefixes the count to the string, so 2 failures gives "2" followed
        // by the resource text.
        String msg = (all) ? getString(R.string.selected_files_failed_to_upload) :
                (count + getString(R.string.x_files_failed_to_upload));
        ConfirmationDialog dialog = new ConfirmationDialog(this, 3,
                R.drawable.ic_error, getString(R.string.failed_to_upload),
                msg, getString(R.string.try_again_caps), new ConfirmationDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(int type) {
                // Confirming retries the upload, while dismissing leaves the test unsaved.
                uploadAttachmentsThenSubmit();
            }

            @Override
            public void onCancel(int type) {

            }
        }, true, getString(R.string.dismiss), true);
        dialog.show();
    }

    public final int countFailedUploads(ArrayList<Attachment> completeAttachments) {
        // Besides counting failures, each returned attachment is handed to the upload fragment, so
        // that fragment must exist under its tag.
        int count = 0;
        for (Attachment attachment : completeAttachments) {
            if (attachment.getIsUploaded() == AppConstants.UploadStatus.UPLOAD_FAILED.getValue()) {
                count++;
            }
            PracticeTestQuestionUploadFragment questionUploadFragment = (PracticeTestQuestionUploadFragment)
                    getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment");
            questionUploadFragment.addAttachment(attachment);
        }
        return count;
    }

    public final ArrayList<String> getLocalPathsWithoutUrl(ArrayList<Attachment> attachmentArrayList) {
        ArrayList<String> localPaths = new ArrayList<>();
        for (Attachment attachment : attachmentArrayList) {
            // Trimming first means a URL made only of spaces also counts as not yet uploaded.
            if (TextUtils.isEmpty(attachment.getUrl().trim())) {
                localPaths.add(attachment.getLocalPath());
            }
        }
        return localPaths;
    }

    /**
     * Retry path: unlike uploadAttachments, it skips the size check and always shows the
     * partial-failure message.
     */
    public final void uploadAttachmentsThenSubmit() {
        getPendingAttachmentPaths();
        ArrayList<String> localPaths = getPendingAttachmentPaths();
        if (localPaths.size() > 0) {
            new UploadProgressDialog(this, localPaths, presenter.getDataManager(),
                    new UploadProgressDialog.UploadProgressListener() {
                        @Override
                        public void onUploadCancelled() {
                            showToast(R.string.attachment_upload_cancelled);
                        }

                        @Override
                        public void onUploadComplete(ArrayList<Attachment> completeAttachments) {
                            int failedCount = countFailedUploads(completeAttachments);
                            if (failedCount > 0) {
                                showUploadFailureDialog(failedCount, false);
                            } else {
                                submitTest(attachments);
                            }
                        }
                    }, false).show();

        } else {
            // submit Test
            submitTest(attachments);
        }
    }

    public final void submitTest(ArrayList<Attachment> list) {
        // The list is sent together with the current marks, question count and ids held in the
        // fields.
        presenter.updatePracticeTest(list, test, correctMarks, incorrectMarks,
                skippedMarks, totalQuestions, test.getBatchTestId(),testId,batchId);
    }

    /**
     * These setters store the upload fragment's marking values, which submitTest and the other
     * update calls read later.
     */
    @Override
    public void setCorrectMarks(double obtainedMarksPerQ) {
        correctMarks = obtainedMarksPerQ;
    }

    @Override
    public void setNegativeMarks(double negativeObtainMarks) {
        incorrectMarks = negativeObtainMarks;
    }

    @Override
    public void setNumberOfQuestions(int correctMarks) {
        totalQuestions = correctMarks;
    }

    @Override
    public void setAttachments(ArrayList<Attachment> attachmentList) {
        this.attachments = attachmentList;
    }

    @Override
    public void setMaxMarks(double skippedMarks) {
        this.skippedMarks = skippedMarks;
    }

    @Override
    public void onSectionsSubmitted(ArrayList<TestSections> sectionList, String totalQuestion, boolean hasSection) {
        int count = Integer.parseInt(totalQuestion);
        presenter.updateTestSections(test, sectionList, count);
    }
}
