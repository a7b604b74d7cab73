/*
 * Shows the results screen for one batch test. onCreate reads the test, batch and co-owner
 * settings from the intent and normalises the test's three time fields. It then injects the
 * presenter and asks it to load stats. onStatsLoaded stores the stats in batchStats and swaps
 * either the stats fragment or the edit-marks fragment into R.id.frame_layout, depending on the
 * test type and how many students appeared. The edit and delete menu items first pass
 * checkPremiumAccess and then hasEditPermission. Both read batchStats or the delete dialog, so
 * they rely on loadData and the first stats load having run.
 */
package co.valmera.app.ui.tutor.testdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment;
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.databinding.ActivityAddStudentFromContactsBinding;

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.ErrorLogger;
import co.valmera.app.utils.analytics.Analytics;

/**
 * Acts as the presenter's view and as the listener for both hosted fragments, so each fragment
 * callback ends up in a presenter call using the current test.
 */
public class TestPerformanceActivity extends BaseActivity implements TestPerformanceView, TestStatsFragment.OnFragmentInteractionListener,
        EditTestMarksFragment.MarksListener {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is always inflated; premium and permission checks happen only when an item is
        // tapped.
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in setupToolbar, closes the whole screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.option_edit) {
            if (checkPremiumAccess()) {
                // Only practice tests log an event. The event name depends on whether batchStats
                // still marks the test as editable (tri-state YES), so the menu tap needs stats to
                // be loaded.
                if (test.getTestType() == AppConstants.TestMode.Practice.getValue()) {
                    if (batchStats.getIsEditable() == AppConstants.TriState.YES.getValue()) {
                        trackEvent("batch_dpp_edit_click", batch);
                    } else {
                        trackEvent("batch_dpp_after_attempt_edit_click", batch);
                    }
                }
                openUpdateTest();
            }
            return true;
        }

        if (id == R.id.option_delete) {
            // Deleting needs premium access and then edit permission. The dialog only confirms;
            // the actual delete is sent from its onConfirm listener.
            if (checkPremiumAccess()) {
                if (hasEditPermission()) {
                    deleteDialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
                } else {
                    showError(R.string.faculty_access_error);
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly, so the fragment back-stack entries added in
        // showEditMarksFragment and showStatsFragment are never popped by the back key.
        finish();
    }

    @Override
    public void onRetry() {
        // Reloads with the same arguments loadData uses, so a retry repeats the first request.
        presenter.loadStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void reloadStats() {
        presenter.loadStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void saveSections(int questions, ArrayList<TestSections> sections, int positive) {
        presenter.saveSections(questions, sections, positive, test);
    }

    @Override
    public void saveMarks(int positiveMarks, int negativeMarks, ArrayList<StudentMarks> uploadArr, boolean isAbsent, HashSet<Integer> ranksArr) {
        presenter.saveMarks(positiveMarks, negativeMarks, uploadArr, isAbsent, ranksArr, test.getOnlineTestType());
    }

    /**
     * Online and practice tests always end on the stats fragment; offline tests with nobody
     * appeared open the marks editor. For example, an offline test with 0 appeared students goes
     * to showEditMarksFragment with the loaded stats so marks can be entered.
     */
    @Override
    public void onStatsLoaded(BatchStats stats) {
        batchStats = stats;
        if (test.getTestType()== AppConstants.TestMode.Online.getValue() || test.getTestType()== AppConstants.TestMode.Practice.getValue()){
            // Online and practice tests only show the stats screen
            if (batchStats.getAppearedStudents() > 0) {
                showStatsFragment(batchStats, true);
            } else {
                // Show stats fragment without stats
                showStatsFragment(null, false);
            }
        }else {
            if (batchStats.getAppearedStudents() > 0) {
                showStatsFragment(batchStats, false);
            } else {
                showEditMarksFragment(batchStats);
            }
        }
    }

    @Override
    public BatchStats getBatchStats() {
        return batchStats;
    }

    @Override
    public BatchStats getStoredBatchStats() {
        return getBatchStats();
    }

    @Override
    public boolean hasFacultyAccess() {
        // Fragments asking for faculty access may trigger the upgrade sheet or expiry alert as a
        // side effect of checkPremiumAccess.
        return checkPremiumAccess();
    }

    @Override
    public boolean canEditMarks() {
        return hasEditPermission();
    }

    @Override
    public void openEditMarks() {
        showEditMarks();
    }

    @Override
    public void onMarksUploaded(boolean isPartial) {
        showToast(R.string.marks_uploaded_successfully_exclamation);
        // Reloading after an upload lets onStatsLoaded pick the screen again; an offline test that
        // now has appeared students switches to the stats fragment.
        presenter.loadStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void showEditMarks() {
        showEditMarksFragment(batchStats);
    }

    @Override
    public void onTestDeleted() {
        // The dialog is dismissed again here because deletion finishes asynchronously after
        // onConfirm has already dismissed it.
        deleteDialog.dismiss();
        showToast(R.string.test_deletion_successful_exclamation);
        finishWithDeleteResult();
    }

    @Override
    public void onStatsError() {
        // Without stats the screen has nothing to show, so a failed load closes it after the
        // toast.
        showToast(R.string.error_fetching_stats_try_again);
        finish();
    }

    @Override
    public boolean checkPremiumAccess() {
        // Access is blocked only when the user is a tutor and the batch owner's premium status is
        // tri-state NO. The upgrade sheet appears if the owner can still purchase; otherwise an
        // expiry alert is shown. Both blocked cases return false, and every other user passes.
        if (presenter.isTutor() && batch.getOwnerPremiumStatus() == AppConstants.TriState.NO.getValue()) {
            if (presenter.canPurchasePremium(batch.getOwnerId())) {
                new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);
            } else {
                showAlert(R.string.premium_expired_purchase_again, false);
            }
            return false;
        }
        return true;
    }

    public final void finishWithDeleteResult() {
        // Result code 4544 with an empty intent tells the caller this test was deleted.
        setResult(4544, new Intent());
        finish();
    }

    @Inject
    public TestPerformancePresenter<TestPerformanceView> presenter;

    public ActivityAddStudentFromContactsBinding binding;
    public TestBaseModel test;
    public BatchBaseModel batch;
    public BatchCoownerSettings coownerSettings;
    public CommonMessageDialog deleteDialog;
    public FragmentTransaction fragmentTransaction;
    /**
     * Null until the first onStatsLoaded call; it is replaced on every reload.
     */
    public BatchStats batchStats;

    public final String formatDate(String date) {
        // Parses and re-emits the same ISO UTC pattern, so the value keeps its format; onCreate
        // applies it to the start, end and result times.
        return DateUtils2.INSTANCE.convertDateFormat(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAddStudentFromContactsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // All three parcelables must be non-null and the ongoing flag must be present; otherwise
        // the screen shows a toast and closes before any presenter work starts.
        if (getIntent() != null && getIntent().getParcelableExtra("param_test") != null && getIntent().getParcelableExtra("param_batch_details") != null
                && getIntent().getParcelableExtra("param_coowner_settings") != null && getIntent().hasExtra("param_is_ongoing")) {
            test = getIntent().getParcelableExtra("param_test");
            test.setStartTime(formatDate(test.getStartTime()));
            test.setEndTime(formatDate(test.getEndTime()));
            test.setResultTime(formatDate(test.getResultTime()));
            batch = getIntent().getParcelableExtra("param_batch_details");
            // Copies the batch id into the test so the test parcelled to later screens carries it.
            test.setBatchId(batch.getBatchId());
            coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
            getIntent().getBooleanExtra("param_is_ongoing", true);
            // Injection must come before loadData because loadData calls the presenter right away.
            injectDependencies();
            loadData();
        } else {
            showToast(R.string.error_showing_stats_exclamation_try_again);
            finish();
        }
    }

    @Override
    public boolean hasEditPermission() {
        // Edit is allowed when the presenter reports that the owner can purchase premium, or when
        // the co-owner settings grant test permission as tri-state YES.
        return presenter.canPurchasePremium(batch.getOwnerId()) || coownerSettings.getTestPermission() == AppConstants.TriState.YES.getValue();
    }

    public final void openUpdateTest() {
        if (hasEditPermission()) {
            // Copies isAllSelected from the stats into the test before the test is put into the
            // intent, so the update screen sees the current selection mode.
            syncAllSelected(batchStats, test);
            Intent intent = new Intent(this, UpdateTestActivity.class);
            intent.putExtra("param_batch_details", batch);

            intent.putExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", batchStats.getIsEditable());
            intent.putExtra("param_test", test);
            intent.putExtra("param_students_in_test", batchStats.getTotalStudents());
            intent.putIntegerArrayListExtra("param_selected_student_ids", batchStats.getSelectedStudentsIds());
            intent.putIntegerArrayListExtra("param_unselected_student_ids", batchStats.getUnselectedStudentsIds());

            // Practice-test question counts, marks and ids are sent only when the stats carry test
            // details with marks. Attachment URLs are added only when they are non-null.
            if (batchStats.getTestDetails() != null && batchStats.getTestDetails().getMarks() != null) {
                intent.putExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", batchStats.getTestDetails().getNumberOfQuestions());
                intent.putExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", batchStats.getTestDetails().getMarks().getPositive());
                intent.putExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", batchStats.getTestDetails().getMarks().getNegative());
                intent.putExtra(UpdateTestActivity.paramBatchId, batchStats.getTestDetails().getBatchId());
                intent.putExtra(UpdateTestActivity.paramTestId, batchStats.getTestDetails().getTestId());
                if (batchStats.getTestDetails().getPracticeTestUrls() != null) {
                    intent.putExtra(UpdateTestActivity.paramAttachmentUrls, batchStats.getTestDetails().getPracticeTestUrls());
                }
            }
            // Request code 1016 is the one onActivityResult checks for.
            startActivityForResult(intent, 1016);

        } else {
            showError(R.string.faculty_access_error);
        }
    }

    public final void syncAllSelected(BatchStats stats, TestBaseModel test) {
        test.setIsAllSelected(stats.getIsAllSelected());
    }

    public final void trackEvent(String eventName, BatchBaseModel batch) {
        // Any failure while building the properties or sending the event is logged and swallowed,
        // so analytics can never break the menu action that called it.
        try {
            HashMap<String, Object> propsMap = new HashMap<>();
            propsMap.put("batch_id", batch.getBatchId());
            propsMap.put("batch_name", batch.getName());
            if (presenter.isTutor()) {
                // The tutor id is added only for tutor users; other users send just the batch id
                // and name.
                propsMap.put("tutor_id", presenter.getUserInfo().getId());
            }
            Analytics.INSTANCE.trackEvent(eventName, propsMap, this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        // Attaching the view lets presenter callbacks such as onStatsLoaded reach this activity.
        presenter.attachView(this);
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above makes the support action bar available for the
        // title and up arrow.
        getSupportActionBar().setTitle(R.string.test_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void loadData() {
        // The delete dialog is built here, before any menu tap can show it. checkPremiumAccess
        // runs last so the upgrade prompt appears as soon as the screen opens.
        setupToolbar();
        setupDeleteDialog();
        presenter.loadStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
        checkPremiumAccess();
    }

    public final void showEditMarksFragment(BatchStats stats) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        EditTestMarksFragment editTestMarksFragment = EditTestMarksFragment.newInstance(test, stats);
        // Replacing keeps a single fragment in the frame. commitAllowingStateLoss lets the commit
        // go through even if stats arrive after the activity state was saved.
        fragmentTransaction.replace(R.id.frame_layout, editTestMarksFragment, EditTestMarksFragment.TAG);
        fragmentTransaction.addToBackStack(EditTestMarksFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public final void showStatsFragment(BatchStats stats, boolean statsAvailable) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The last argument is true only for online tests.
        TestStatsFragment statsFragment = TestStatsFragment.newInstance(stats, test, test.getTestType() == AppConstants.TestMode.Online.getValue());
        fragmentTransaction.replace(R.id.frame_layout, statsFragment, TestStatsFragment.TAG);
        fragmentTransaction.addToBackStack(TestStatsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public final void setupDeleteDialog() {
        // The dialog is created once and reused by every delete tap.
        deleteDialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.delete_test), getString(R.string.are_you_sure_you_want_to_delete_this_test), null);
        deleteDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // Deletion uses the batch test id, batch code and online test type; success
                // arrives later in onTestDeleted.
                presenter.deleteTest(test.getBatchTestId(), test.getBatchCode(), test.getOnlineTestType());
                deleteDialog.dismiss();
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Applies the edited test time and closes this screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1016) {
            // Only result 5022 from the update screen applies the returned time; any other result
            // leaves this screen open unchanged.
            if (resultCode == 5022) {
                String testTime = data.getStringExtra("param_test_time");
                updateTestTime(testTime);
                finish();
            }
        }
    }

    public final void updateTestTime(String testTime) {
        DateUtils2 dateUtils = DateUtils2.INSTANCE;
        // Converts from DateUtils2's date-time pattern to the ISO UTC pattern. Offline tests store
        // the value as their start time, and every other type stores it as the end time.
        testTime = dateUtils.convertDateFormat(testTime, dateUtils.getDateTimePattern(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (test.getTestType() == AppConstants.TestMode.Offline.getValue()) {
            test.setStartTime(testTime);
        } else {
            test.setEndTime(testTime);
        }
    }
}
