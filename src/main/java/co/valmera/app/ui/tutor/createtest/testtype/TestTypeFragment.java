/*
 * Lets a tutor pick a test's type (online, practice or offline), name an offline test and choose
 * which students get it, then hands the edited test back to the host activity. newInstance packs
 * the test, batch list, selected batch, edit flag, student count and the test's selected and
 * unselected id lists into the arguments. setUp restores these onto a clone of the test and draws
 * the starting state. Type changes, batch picks and the final submit go to the host through
 * TestTypeListener, which onAttach requires. Student and batch choices run through child
 * activities whose results come back in onActivityResult under request codes 103 and 123.
 */
package co.valmera.app.ui.tutor.createtest.testtype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.valmera.app.utils.ViewUtils;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity;
import co.valmera.app.ui.tutor.createtest.assignTest.AssignTestToStudentsActivity;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.databinding.TestTypeBinding;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.utils.analytics.Analytics;

public class TestTypeFragment extends BaseFragment implements MvpView {

    public static final String TAG = TestTypeFragment.class.getSimpleName();

    @Inject
    public MvpPresenter<MvpView> presenter;
    public TestTypeBinding binding;
    public TestBaseModel testModel;

    public ArrayList<BatchBaseModel> batches;
    public BatchBaseModel selectedBatch;
    public TestTypeListener listener;
    /**
     * Total students reported by the assign screen; it stays 0 until a 103 result arrives and is
     * read only once isStudentListEdited is true.
     */
    public int studentCount = 0;
    public boolean isEdit = false;
    /**
     * Number of students already on the test when editing, shown while the list is unedited; -1
     * when it was not passed.
     */
    public int studentsInTest = -1;
    /**
     * Switches updateStudentCount from the values passed in at creation to those returned by the
     * assign-students screen.
     */
    public boolean isStudentListEdited = false;

    /**
     * Calls test.getSelectedIds() and getUnselectedIds(), so test must be non-null; the id lists
     * are stored as separate arguments and copied back onto the cloned model in setUp.
     */
    public static TestTypeFragment newInstance(TestBaseModel test, ArrayList<BatchBaseModel> batches, BatchBaseModel selectedBatch, boolean isEdit, int studentsInTest) {
        TestTypeFragment fragment = new TestTypeFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_test", test);
        args.putParcelableArrayList("param_batches_list", batches);
        args.putParcelable("param_selected_batch", selectedBatch);
        args.putBoolean("PARAM_IS_EDIT", isEdit);
        args.putInt("param_students_in_test", studentsInTest);
        args.putIntegerArrayList("param_selected_student_ids", test.getSelectedIds());
        args.putIntegerArrayList("param_unselected_student_ids", test.getUnselectedIds());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = TestTypeBinding.inflate(inflater, container, false);
        setUpView(binding.getRoot());
        return binding.getRoot();
    }

    /**
     * Injects the presenter before attaching this view to it; the order matters because presenter
     * is null until inject runs.
     */
    public final void setUpView(View view) {
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setRootView((ViewGroup) view);
    }

    @Override
    public void setUp(View view) {

        try {
            // Edits made on this screen go to the object returned by clone() rather than to the
            // one held in the arguments.
            testModel = (TestBaseModel) ((TestBaseModel) getArguments().getParcelable("param_test")).clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The organization's practice tag message is shown beside the practice option only when it
        // is non-empty; when organization details are null neither branch runs and the views keep
        // their layout visibility.
        if (presenter.loadOrganizationDetails() != null) {
            String practiceTestTagMsg = presenter.loadOrganizationDetails().getPracticeTestTagMsg();

            if (practiceTestTagMsg != null && !practiceTestTagMsg.isEmpty()) {

                binding.ivPracticeTag.setVisibility(View.VISIBLE);
                binding.llPracticeTag.setVisibility(View.VISIBLE);
                binding.tvPracticeTag.setText(practiceTestTagMsg);
            } else {

                binding.llPracticeTag.setVisibility(View.GONE);
                binding.ivPracticeTag.setVisibility(View.GONE);
            }
        }
        batches = getArguments().getParcelableArrayList("param_batches_list");
        selectedBatch = getArguments().getParcelable("param_selected_batch");
        isEdit = getArguments().getBoolean("PARAM_IS_EDIT");
        studentsInTest = getArguments().getInt("param_students_in_test", -1);
        ArrayList<Integer> selectedIds = getArguments().getIntegerArrayList("param_selected_student_ids");
        ArrayList<Integer> unselectedIds = getArguments().getIntegerArrayList("param_unselected_student_ids");
        testModel.setSelectedIds(selectedIds);
        testModel.setUnselectedIds(unselectedIds);
        // In edit mode editable is false, so the type buttons and the name field are locked to the
        // stored values.
        updateTypeSelection(!isEdit);
        setTestNameField(!isEdit);
        updateStudentCount();
        setButtonListeners();
    }

    public final void setButtonListeners() {
        binding.btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTest();
            }
        });
        binding.llAssignStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAssignStudents();
            }
        });
    }

    public void submitTest() {
        // Analytics fire only for new tests; the offline event also needs a name of at least four
        // characters, matching the check below, so an offline submit rejected for its name is not
        // tracked.
        if (!isEdit) {
            if (binding.rbPractice.isChecked()) {
                trackEvent("batch_dpp_assign_test");
            } else if (binding.rbOffline.isChecked() && binding.etTestName.getText().length() >= 4) {
                trackEvent("batch_class_test_create");
            } else if (binding.rbOnline.isChecked()) {
                trackEvent("batch_online_test_create");
            }
        }
        // Nothing checked means no type has been chosen (test type 0); the host is not called.
        if (!(binding.rbOffline.isChecked() || binding.rbOnline.isChecked() || binding.rbPractice.isChecked())) {
            showToast(getString(R.string.select_test_type_msg));
        } else {
            // Only offline tests take the typed name: 'Quiz' (4 characters) is stored and
            // submitted, while 'Abc' shows the alert and returns. Online and practice tests go to
            // the host with whatever name the model already has.
            if (testModel.getTestType() == AppConstants.TestMode.Offline.getValue()) {
                if (TextUtils.isEmpty(binding.etTestName.getText()) || String.valueOf(binding.etTestName.getText()).length() < 4) {
                    showToast(getString(R.string.enter_test_name_alert));
                    return;
                } else {
                    testModel.setTestName(String.valueOf(binding.etTestName.getText()));
                }
            }
            listener.onTestSubmitted(testModel);
        }
    }

    public final void updateTypeSelection(boolean editable) {

        if (testModel.getTestType() == AppConstants.TestMode.Online.getValue()) {
            binding.rbOnline.setChecked(true);
            setOfflineViewsVisible(false);

        } else if (testModel.getTestType() == AppConstants.TestMode.Practice.getValue()) {
            binding.rbPractice.setChecked(true);
            setOfflineViewsVisible(false);

        } else if (testModel.getTestType() == AppConstants.TestMode.Offline.getValue()) {
            binding.rbOffline.setChecked(true);
            setOfflineViewsVisible(true);
        } else if (testModel.getTestType() == 0) {
            testModel.setTestType(0);
            listener.onTestTypeChanged(0);
            setOfflineViewsVisible(false);
        }
        // Locks the options by disabling and dimming them; the click listeners below are still
        // set, but disabled views do not receive clicks.
        if (!editable) {

            binding.rbOnline.setEnabled(false);
            binding.rbPractice.setEnabled(false);

            binding.rbOffline.setEnabled(false);
            binding.rbOnline.setAlpha(0.5f);
            binding.llPractice.setAlpha(.5f);
            binding.rbOffline.setAlpha(.5f);
        }
        setTypeClickListeners();
    }

    public final void setTypeClickListeners() {

        binding.rbOnline.setOnClickListener(v -> onOnlineClick(v));

        binding.rbPractice.setOnClickListener(v -> onPracticeClick(v));

        binding.rbOffline.setOnClickListener(v -> onOfflineClick(v));
    }

    /**
     * Each click handler stores the type on the model, reports code 1, 3 or 2 (online, practice,
     * offline) to the host, and unchecks the other two buttons so only one stays checked.
     */
    private void onOnlineClick(View view) {
        testModel.setTestType(AppConstants.TestMode.Online.getValue());
        listener.onTestTypeChanged(1);
        setOfflineViewsVisible(false);
        binding.rbOffline.setChecked(false);
        binding.rbPractice.setChecked(false);
    }

    private void onPracticeClick(View view) {
        testModel.setTestType(AppConstants.TestMode.Practice.getValue());
        listener.onTestTypeChanged(3);
        setOfflineViewsVisible(false);
        binding.rbOffline.setChecked(false);
        binding.rbOnline.setChecked(false);
    }

    private void onOfflineClick(View view) {
        testModel.setTestType(AppConstants.TestMode.Offline.getValue());
        listener.onTestTypeChanged(2);
        setOfflineViewsVisible(true);
        binding.rbOnline.setChecked(false);
        binding.rbPractice.setChecked(false);
    }

    /**
     * The test name row and its divider appear only for offline tests, whose name submitTest
     * validates.
     */
    public final void setOfflineViewsVisible(boolean val) {
        if (val) {
            binding.llTestName.setVisibility(View.VISIBLE);
            binding.viewTestNameDivider.setVisibility(View.VISIBLE);

        } else {
            binding.llTestName.setVisibility(View.GONE);
            binding.viewTestNameDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summary each time the fragment resumes, including on return from the
        // assign screen.
        updateStudentCount();
    }

    /**
     * Picks the label from one of two sources. Before any edit on the assign screen, an edited
     * test shows its passed-in studentsInTest unless nobody is unselected, and a new test shows
     * all students. After an edit with all selected, 30 students and 5 unselected, it shows 25
     * students. With an explicit selection, a list whose size equals studentCount shows all
     * students; otherwise it shows the list's size.
     */
    public final void updateStudentCount() {
        binding.tvStudentCountHint.setVisibility(View.GONE);
        if (!isStudentListEdited) {
            if (isEdit) {
                if (testModel.getUnselectedIds().isEmpty()) {
                    binding.tvStudentCount.setText(R.string.all_students);
                } else {
                    binding.tvStudentCount.setText(getResources().getQuantityString(R.plurals.student, studentsInTest, studentsInTest));
                }
            } else { // new test
                binding.tvStudentCount.setText(R.string.all_students);
            }

        } else {
            if (ViewUtils.isTrue(testModel.getIsAllSelected())) {
                if (testModel.getUnselectedIds().isEmpty()) {
                    binding.tvStudentCount.setText(R.string.all_students);
                } else {
                    final int totalSelectedStudents = studentCount - testModel.getUnselectedIds().size();
                    binding.tvStudentCount.setText(getResources().getQuantityString(R.plurals.student, totalSelectedStudents, totalSelectedStudents));
                }
            } else {
                if (testModel.getSelectedIds().size() == studentCount)
                    binding.tvStudentCount.setText(R.string.all_students);
                else {
                    final int totalSelectedStudents = testModel.getSelectedIds().size();
                    binding.tvStudentCount.setText(getResources().getQuantityString(R.plurals.student, totalSelectedStudents, totalSelectedStudents));
                }
            }
        }
    }

    public void openAssignStudents() {
        // Sends the current selection so the assign screen can start from it; request code 103 is
        // matched in onActivityResult. selectedBatch must be set, since its batch code is read
        // here.
        Intent examResultIntent = new Intent(getActivity(), AssignTestToStudentsActivity.class);
        startActivityForResult(examResultIntent.putIntegerArrayListExtra("PARAM_SELECTED_IDS", testModel.getSelectedIds())
                .putIntegerArrayListExtra("PARAM_UNSELECTED_IDS", testModel.getUnselectedIds())
                .putExtra("PARAM_IS_ALL_SELECTED", testModel.getIsAllSelected())
                .putExtra("PARAM_BATCH_CODE", selectedBatch.getBatchCode()), 103);

    }

    @Override
    public void showProgress() {
        binding.layoutProgress.progressOverlay.setVisibility(View.VISIBLE);
        showLoading();
    }

    @Override
    public void hideProgress() {
        binding.layoutProgress.progressOverlay.setVisibility(View.GONE);
        hideLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("test", "test");
        // Result of openBatchSelector (request 123): the chosen batch replaces selectedBatch, and
        // its code and name are copied into the test before the host is told.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            selectedBatch = data.getParcelableExtra("param_selected_item");
            testModel.setBatchCode(selectedBatch.getBatchCode());
            testModel.setBatchName(selectedBatch.getName());

            listener.onBatchSelected(selectedBatch);
        }

        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            //updating test with students list
            isStudentListEdited = true;
            try {
                testModel.setFirstSelectedStudentName(data.getStringExtra("FIRST_SELECTED_STUDENT"));
                studentCount = data.getIntExtra("PARAM_STUDENT_COUNT", 0);
                testModel.setIsAllSelected(data.getIntExtra("PARAM_IS_ALL_SELECTED", 1));
                testModel.setSelectedIds(data.getIntegerArrayListExtra("PARAM_SELECTED_IDS"));
                testModel.setUnselectedIds(data.getIntegerArrayListExtra("PARAM_UNSELECTED_IDS"));
                updateStudentCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TestTypeListener; any other host fails at attach time
        // with a RuntimeException.
        if (context instanceof TestTypeListener) {
            listener = (TestTypeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public final void openBatchSelector() {
        Intent selectSubjectIntent = new Intent(getActivity(), SelectActivity.class);
        // Passes the cached batch list and preselects the current batch when one exists; the
        // result arrives under request code 123.
        selectSubjectIntent.putParcelableArrayListExtra("param_selectable_list", batches);
        if (selectedBatch != null) {
            selectSubjectIntent.putExtra("param_selected_item", selectedBatch);
        }
        startActivityForResult(selectSubjectIntent, 123);
    }

    @Override
    public void onBatchesLoaded(ArrayList<BatchBaseModel> response) {
        // Presenter callback: the new list is cached, shared with the host, and the selector opens
        // straight away.
        batches = response;
        listener.onBatchesReady(batches);
        openBatchSelector();
    }

    public final void setTestNameField(boolean editable) {
        // A null name leaves the field's text untouched; editable is false in edit mode.
        if (testModel.getTestName() != null) {
            binding.etTestName.setText(testModel.getTestName());
        }
        binding.etTestName.setEnabled(editable);
    }

    /**
     * Adds the batch id and name only when a batch is selected, and the tutor id only when the
     * presenter reports a tutor; any exception is logged and never reaches the caller.
     */
    public final void trackEvent(String eventName) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            if (selectedBatch != null) {
                map.put("batch_id", selectedBatch.getBatchId());
                map.put("batch_name", selectedBatch.getName());
            }
            if (presenter.isTutor())
                map.put("tutor_id", presenter.getDataManager().getUserId());
            Analytics.INSTANCE.trackEvent(eventName, map, requireContext());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a host that has been detached.
        listener = null;
    }

    @Override
    public void onDestroy() {
        // presenter is null if the view was never created, since injection happens in setUpView.
        if (presenter != null) {
            presenter.onDetach();
        }
        listener = null;
        super.onDestroy();
    }

    /**
     * Callbacks to the host activity. The type codes this fragment sends are 0 (none chosen), 1
     * online, 2 offline and 3 practice.
     */
    public interface TestTypeListener {
        void onTestTypeChanged(int type);

        void onBatchSelected(BatchBaseModel batch);

        void onBatchesReady(ArrayList<BatchBaseModel> batchBaseModels);

        void onTestSubmitted(TestBaseModel testNameBaseResponse);
    }
}
