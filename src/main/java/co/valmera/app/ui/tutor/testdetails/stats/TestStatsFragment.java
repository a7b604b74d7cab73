/*
 * Shows a tutor the batch-level results of one test: a header, summary figures, a grade chart, a
 * paged and sortable student list, and a bottom sheet for each student. setUp reads the arguments
 * written by newInstance. If those stats are missing or report no appeared students, it falls back
 * to the host activity's stored stats before binding the header, summary, chart and list. The
 * presenter is injected and attached in onCreateView. Student pages come back through
 * onBatchStatsLoaded, and each sort tap refetches from the first page. The host activity must
 * implement OnFragmentInteractionListener, which supplies access checks, the edit-marks screen and
 * the stored stats.
 */
package co.valmera.app.ui.tutor.testdetails.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.student.TestLinkModel;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.data.model.tests.stats.TestGrades;
import co.valmera.app.data.model.tests.student.StudentTestStatsv2;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.ImageUtils;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.databinding.FragmentTestStatsBinding;

import co.valmera.app.ui.adapters.StudentMarksAdapter;
import co.valmera.app.ui.adapters.TestSectionsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.utils.analytics.Analytics;

import co.valmera.app.ui.custom.charts.GradeChartRenderer;

import co.valmera.app.utils.ViewUtils;

public class TestStatsFragment extends BaseFragment implements TestPerformanceView, StudentMarksAdapter.OnStudentSelectedListener,
        TestSectionsAdapter.OnSectionsToggleListener, View.OnClickListener {

    public static final String TAG = TestStatsFragment.class.getSimpleName();

    /**
     * Injected and attached in initComponent and detached in onDestroy; bindTestHeader,
     * setupStudentList and the sort methods all call it.
     */
    @Inject
    public TestPerformancePresenter<TestPerformanceView> presenter;

    /**
     * Set in onAttach and cleared in onDetach, so setUp and onEditMarksClick must only run while
     * the fragment is attached.
     */
    public OnFragmentInteractionListener listener;
    public TestBaseModel testBaseModel;
    public boolean isOnlineTest;
    public BatchStats batchStats;
    public StudentMarksAdapter studentsAdapter;

    /**
     * Null until the first sort tap; every fetch, including scroll-triggered pages, passes this
     * field and sortOrder so later pages keep the chosen order.
     */
    public String sortBy;
    public Boolean sortOrder = true;

    /**
     * Each column keeps its own direction, flipped after each request: the first score tap asks
     * for ascending (true), the second for descending.
     */
    public boolean sortByNameAscending = true;
    public boolean sortByScoreAscending = true;

    public FragmentTestStatsBinding binding;

    /**
     * The argument keys here must match the ones setUp reads back.
     */
    public static TestStatsFragment newInstance(BatchStats batchStats, TestBaseModel testBaseModel, boolean isOnlineTest) {
        TestStatsFragment fragment = new TestStatsFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_test", testBaseModel);
        args.putParcelable("PARAM_TEST_STATS", batchStats);
        args.putBoolean("param_is_online_test", isOnlineTest);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setUp(View rootView) {
        // Assumes the fragment was built through newInstance; without arguments, getArguments()
        // returns null and this line throws.
        testBaseModel = getArguments().getParcelable("param_test");
        batchStats = getArguments().getParcelable("PARAM_TEST_STATS");
        isOnlineTest = getArguments().getBoolean("param_is_online_test");

        bindTestHeader();
        // A zero appeared count is treated like missing stats, so a test nobody sat for falls
        // through to the stored-stats fallback.
        if (batchStats != null && batchStats.getAppearedStudents() > 0) {
            bindStats();
            bindGradeChart();
            setupStudentList();

            binding.statsSummaryLayout.setVisibility(View.VISIBLE);
            binding.statsLayout.setVisibility(View.VISIBLE);
            binding.noStatsView.setVisibility(View.GONE);
            binding.editMarksButton.setVisibility(View.VISIBLE);

            // Online tests hide the edit-marks button; both branches show the bottom actions bar.
            if (isOnlineTest) {
                binding.editMarksButton.setVisibility(View.GONE);
                binding.bottomActionsLayout.setVisibility(View.VISIBLE);
            } else {
                binding.bottomActionsLayout.setVisibility(View.VISIBLE);
                binding.editMarksButton.setText(R.string.edit_marks);
            }
        } else {
            // Replaces the field itself, so bindStats, bindGradeChart, setupStudentList and
            // openLeaderBoard all read the listener's stored copy from here on.
            batchStats = listener.getStoredBatchStats();
            if (batchStats != null && batchStats.getAppearedStudents() > 0) {
                bindStats();
                bindGradeChart();
                setupStudentList();

                binding.statsSummaryLayout.setVisibility(View.VISIBLE);
                binding.statsLayout.setVisibility(View.VISIBLE);
                binding.noStatsView.setVisibility(View.GONE);
                binding.editMarksButton.setVisibility(View.VISIBLE);

                if (isOnlineTest) {
                    binding.editMarksButton.setVisibility(View.GONE);
                    binding.bottomActionsLayout.setVisibility(View.VISIBLE);
                } else {
                    binding.bottomActionsLayout.setVisibility(View.VISIBLE);
                    binding.editMarksButton.setText(R.string.edit_marks);
                }
            } else {
                // Neither source has appeared students, so only the empty-stats view is shown; the
                // bottom actions bar keeps whatever visibility the layout gives it.
                binding.statsSummaryLayout.setVisibility(View.GONE);
                binding.statsLayout.setVisibility(View.GONE);
                binding.editMarksButton.setVisibility(View.GONE);
                binding.noStatsView.setVisibility(View.VISIBLE);
            }
        }

        // Click listeners are set in every branch, including the empty-stats case.
        setClickListeners();
    }

    public final void setClickListeners() {
        binding.editMarksButton.setOnClickListener(this);
        binding.leaderboardButton.setOnClickListener(this);
        binding.studentsSortLayout.setOnClickListener(this);
        binding.scoreSortLayout.setOnClickListener(this);
    }

    /**
     * Injection must happen before any presenter use, because bindTestHeader formats dates through
     * the presenter.
     */
    public final void initComponent(View view) {
        getActivityComponent().inject(this);
        presenter.attachView(this);
        attachViewGroup((ViewGroup) view);
    }

    public final void bindTestHeader() {
        binding.testHeader.testNameText.setText(testBaseModel.getTestName());
        binding.testHeader.tutorNameText.setText(getString(R.string.by_person, testBaseModel.getTutorName()));
        binding.testHeader.extraInfoView.setVisibility(View.GONE);
        // Each of the three mode layouts is visible only when the test type equals its mode value.
        binding.testHeader.onlineTestLayout.setVisibility(ViewUtils.toVisibility(testBaseModel.getTestType() == AppConstants.TestMode.Online.getValue()));
        binding.testHeader.offlineTestLayout.setVisibility(ViewUtils.toVisibility(testBaseModel.getTestType() == AppConstants.TestMode.Offline.getValue()));
        binding.testHeader.practiceTestLayout.setVisibility(ViewUtils.toVisibility(testBaseModel.getTestType() == AppConstants.TestMode.Practice.getValue()));

        // Online and practice tests from the two CMS sources show a start–end range, or only the
        // start when the end is null; other online or practice sources show "ends at". Offline
        // tests show "starts at". When the needed time is null, testTimeText is left as it was.
        if (testBaseModel.getTestType() == AppConstants.TestMode.Online.getValue() || testBaseModel.getTestType() == AppConstants.TestMode.Practice.getValue()) {
            if (testBaseModel.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue() || testBaseModel.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue()) {
                if (testBaseModel.getStartTime() != null && testBaseModel.getEndTime() != null) {
                    binding.testHeader.testTimeText.setText(String.format(Locale.getDefault(), "%s - %s", presenter.formatDate(testBaseModel.getStartTime()), presenter.formatDate(testBaseModel.getEndTime())));
                } else if (testBaseModel.getStartTime() != null && testBaseModel.getEndTime() == null) {
                    binding.testHeader.testTimeText.setText(String.format(Locale.getDefault(), "%s", presenter.formatDate(testBaseModel.getStartTime())));
                }
            } else {
                if (testBaseModel.getEndTime() != null) {
                    binding.testHeader.testTimeText.setText(getString(R.string.label_ends_at_xs, presenter.formatDate(testBaseModel.getEndTime())));
                }
            }
        } else {
            if (testBaseModel.getStartTime() != null) {
                binding.testHeader.testTimeText.setText(getString(R.string.label_starts_at_xs, presenter.formatDate(testBaseModel.getStartTime())));
            }
        }
        binding.testHeader.actionsLayout.actionsView.setVisibility(View.GONE);

    }

    public final void bindStats() {
        binding.appearedStudentsText.setText(String.valueOf(batchStats.getAppearedStudents()));
        binding.totalStudentsText.setText(getString(R.string.slash_with_integer, batchStats.getTotalStudents()));

        // Online tests show average time taken: whole minutes when DateUtils2.getMinutes gives at
        // least 1, otherwise the seconds value with a "sec" unit.
        if (isOnlineTest) {
            binding.statUnitText.setVisibility(View.VISIBLE);
            binding.statLabelText.setText(R.string.avg_time_taken);
            if (DateUtils2.getMinutes(batchStats.getAvgTimeTaken()) > 0) {
                binding.statValueText.setText(String.valueOf(DateUtils2.getMinutes(batchStats.getAvgTimeTaken())));
                binding.statUnitText.setText(R.string.mins);
            } else {
                binding.statValueText.setText(String.valueOf(DateUtils2.getSeconds(batchStats.getAvgTimeTaken())));
                binding.statUnitText.setText(R.string.sec);
            }
        } else {
            binding.statUnitText.setVisibility(View.GONE);
            binding.statLabelText.setText(R.string.max_marks);
            // Offline tests show max marks with two decimals in the default locale, e.g. 50
            // becomes "50.00", or "50,00" in a comma-decimal locale.
            binding.statValueText.setText(String.format(Locale.getDefault(), "%.2f", batchStats.getMaxMarks()));
        }

        binding.avgMarksText.setText(String.format(Locale.getDefault(), "%.2f", batchStats.getAvgMarks()));
        // The leading space and slash put the max beside the average, e.g. average 32.5 and max 50
        // read "32.50" and " /50.00".
        binding.maxMarksText.setText(String.format(Locale.getDefault(), " /%.2f", batchStats.getMaxMarks()));
        // The average-grade row is hidden when the batch has no average grade.
        if (ViewUtils.isNotEmpty(batchStats.getAvgGrade())) {
            binding.avgGradeLayout.setVisibility(View.VISIBLE);
            binding.avgGradeText.setText(batchStats.getAvgGrade());
        } else {
            binding.avgGradeLayout.setVisibility(View.GONE);
        }
    }

    public final void bindGradeChart() {
        // TB_CMS tests hide the chart layout, but the chart is still drawn below whenever grades
        // exist.
        binding.gradeChartLayout.setVisibility(ViewUtils.toVisibility(testBaseModel.getOnlineTestType() != AppConstants.TestSource.TB_CMS.getValue()));
        if (batchStats.getGrades() == null)
            return;

        // getGradeLabels returns six labels, A to F, which are paired in order with the values
        // from TestGrades.getGradeValues.
        new GradeChartRenderer()
                .drawChart(binding.gradeChart, TestGrades.getGradeValues(batchStats.getGrades()), getGradeLabels());
    }

    public final void setupStudentList() {
        // The leaderboard button appears only when the source is not TB_CMS, four or more students
        // appeared, and the result check is YES. It is never hidden here, so otherwise it keeps
        // its layout default.
        if (testBaseModel.getOnlineTestType() != AppConstants.TestSource.TB_CMS.getValue()
                && batchStats.getAppearedStudents() > 3
                && testBaseModel.getResultCheck() == AppConstants.TriState.YES.getValue()) {
            binding.leaderboardButton.setVisibility(View.VISIBLE);
        }

        // The adapter starts with the students already in batchStats; the last argument is true
        // only when sections are enabled for the batch.
        studentsAdapter = new StudentMarksAdapter(getActivity(), batchStats.getStudents(),
                batchStats.getMaxMarks(), this, false,
                batchStats.getIsSectionsEnabled() == AppConstants.TriState.YES.getValue());

        studentsAdapter.setOnlineTest(testBaseModel.getTestType() == AppConstants.TestMode.Online.getValue());
        binding.studentsRecyclerView.setHasFixedSize(true);

        binding.studentsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.studentsRecyclerView.setAdapter(studentsAdapter);

        // First-page request (true) with the current sort, which is still null on first setup.
        presenter.fetchBatchStats(true, testBaseModel.getBatchTestId(), sortBy, sortOrder, testBaseModel.getOnlineTestType());

        binding.studentsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Any exception in the paging check, for example a null adapter, is printed and
                // ignored so scrolling continues.
                try {
                    // Load the next page once the last item is visible
                    if (llManager.findLastVisibleItemPosition() + 1 == recyclerView.getAdapter().getItemCount()
                            && !presenter.isLoading() && presenter.hasMoreItems()) {
                        presenter.fetchBatchStats(false, testBaseModel.getBatchTestId(), sortBy, sortOrder, testBaseModel.getOnlineTestType());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBatchStatsLoaded(BatchStats batchStats, boolean isEmpty) {
        // A response with no students leaves the current rows untouched; otherwise the adapter
        // gets the new rows together with the isEmpty flag.
        if (!batchStats.getStudents().isEmpty()) {
            studentsAdapter.setStudents(batchStats.getStudents(), isEmpty);
        }
    }

    @Override
    public void onEmptyState() {

    }

    @Override
    public void onStatsLoaded(StudentTestStatsv2 stats) {

    }

    @Override
    public void onStudentSelected(StudentMarks studentMarks, boolean isClickable) {
        showStudentSheet(studentMarks, isClickable);
    }

    @Override
    public void onSectionsToggled(boolean z) {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onLinkSelected(TestLinkModel.TestLink testLink, TestBaseModel testBaseModel) {

    }

    /**
     * Without faculty access the tap does nothing; with access but no edit permission, a toast
     * explains why.
     */
    public void onEditMarksClick() {
        if (listener.hasFacultyAccess()) {
            if (listener.canEditMarks()) {
                listener.openEditMarks();
            } else {
                showToast(R.string.faculty_access_error);
            }
        }
    }

    /**
     * The request uses the toggle's current value before flipping it; sortBy and sortOrder are
     * stored so scroll paging continues in the same order. If the presenter is null, nothing is
     * fetched and the toggle stays as it is.
     */
    public void sortByScore() {
        if (presenter != null) {
            presenter.fetchBatchStats(true, testBaseModel.getBatchTestId(), "scoredMarks", sortByScoreAscending, testBaseModel.getOnlineTestType());
            sortBy = "scoredMarks";
            sortOrder = sortByScoreAscending;
            sortByScoreAscending = !sortByScoreAscending;
        }
    }

    /**
     * Works like sortByScore but with its own toggle, so switching columns does not reset the
     * other column's direction.
     */
    public void sortByName() {
        if (presenter != null) {
            presenter.fetchBatchStats(true, testBaseModel.getBatchTestId(), "name", sortByNameAscending, testBaseModel.getOnlineTestType());
            sortBy = "name";
            sortOrder = sortByNameAscending;
            sortByNameAscending = !sortByNameAscending;
        }
    }

    /**
     * Online tests log an event and open the leaderboard in TYPE_BOTH mode. All other tests open
     * it in TYPE_BATCH_ONLY mode, with an event logged only for practice tests. Both branches read
     * the test id from batchStats.getTestDetails().
     */
    public void openLeaderBoard() {
        if (isOnlineTest) {
            trackEvent("batch_online_test_leaderboard_click", testBaseModel);
            startActivity(new Intent(getActivity(), LeaderBoardActivity.class)
                    .putExtra("PARAM_BATCH_TEST_ID", testBaseModel.getBatchTestId())
                    .putExtra("PARAM_TEST_ID", batchStats.getTestDetails().getTestId()).putExtra("PARAM_TYPE", "TYPE_BOTH"));
        } else {
            if (testBaseModel.getTestType() == AppConstants.TestMode.Practice.getValue()) {
                trackEvent("batch_dpp_leaderboard_click", testBaseModel);
            }
            startActivity(new Intent(getActivity(), LeaderBoardActivity.class)
                    .putExtra("PARAM_BATCH_TEST_ID", testBaseModel.getBatchTestId())
                    .putExtra("PARAM_TEST_ID", batchStats.getTestDetails().getTestId()).putExtra("PARAM_TYPE", "TYPE_BATCH_ONLY"));
        }
    }

    /**
     * Any exception is logged rather than thrown, so a tracking failure cannot stop
     * openLeaderBoard from starting the activity. tutor_id is added only when the presenter
     * reports a logged-in user.
     */
    public final void trackEvent(String eventName, TestBaseModel testBaseModel) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("batch_id", testBaseModel.getBatchId());
            map.put("batch_name", testBaseModel.getBatchName());
            map.put("test_name", testBaseModel.getTestName());
            if (presenter != null && presenter.isLoggedIn()) {
                map.put("tutor_id", presenter.getDataManager().getUserId());
            }
            Analytics.trackEvent(eventName, map, requireContext());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void showFetchError() {
        showError(R.string.error_fetching_stats_try_again);
    }

    /**
     * The order A to F must match the order of the grade values given to the chart.
     */
    public final ArrayList<String> getGradeLabels() {
        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.grade_a));
        labels.add(getString(R.string.grade_b));
        labels.add(getString(R.string.grade_c));
        labels.add(getString(R.string.grade_d));
        labels.add(getString(R.string.grade_e));
        labels.add(getString(R.string.grade_f));
        return labels;
    }

    /**
     * A host that does not implement the listener fails with a RuntimeException at attach time
     * instead of later at the first listener call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Opens the student's solution URL in CMSWebviewActivity, started from the fragment's context;
     * the sheet stays open behind it.
     */
    private void openSolutionUrl(StudentMarks studentMarks, View doneBtn) {
        requireContext().startActivity(new Intent(requireContext(), CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", studentMarks.getSolutionUrl()));
    }

    private static void dismissSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * Builds a new sheet on every student tap. Null marks show N/A for both score and grade. The
     * sections list is only bound when non-null. The action button opens the report when the row
     * is clickable and otherwise just dismisses the sheet.
     */
    public final void showStudentSheet(StudentMarks student, boolean isClickable) {
        final BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        final View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_test_stats, null);
        CircularImageView imgProfile = sheetView.findViewById(R.id.iv_student_image);
        TextView tvStudentName = sheetView.findViewById(R.id.tv_student_name);
        TextView tvScore = sheetView.findViewById(R.id.tv_score);
        TextView tvGrade = sheetView.findViewById(R.id.tv_grade);
        RecyclerView rvSections = sheetView.findViewById(R.id.rv_sections);
        final TextView tvPositive = sheetView.findViewById(R.id.tv_done);

        ImageUtils.loadImage(imgProfile, student.getImageUrl(), student.getName());
        tvStudentName.setText(student.getName());

        if (student.getMarks() == null) {
            tvScore.setText(R.string.n_a);
            tvGrade.setText(R.string.n_a);
        } else {
            tvScore.setText(getString(R.string.total_score_two_floating_points, student.getMarks()));
            tvGrade.setText(getString(R.string.grade_string, student.getGrade()));
        }

        if (student.getSectionsList() != null) {
            rvSections.setAdapter(new TestSectionsAdapter(requireContext(),
                    student.getSectionsList(), false, true, this));
        }

        if (isClickable) {
            tvPositive.setText(R.string.view_report);
            tvPositive.setOnClickListener((view) -> openSolutionUrl(student, tvPositive));
        } else {
            tvPositive.setText(R.string.done);
            tvPositive.setOnClickListener((view) -> dismissSheet(sheet, tvPositive));
        }

        sheet.setContentView(sheetView);
        sheet.show();
    }

    @Override
    public void onClick(View v) {
        // Routes taps by view id; the four cases match the views registered in setClickListeners.
        switch (v.getId()) {
            case R.id.edit_marks_button:
                onEditMarksClick();
                break;
            case R.id.students_sort_layout:
                sortByName();
                break;
            case R.id.score_sort_layout:
                sortByScore();
                break;
            case R.id.leaderboard_button:
                openLeaderBoard();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is created here, so setUp, which writes to binding, must run after
        // onCreateView.
        binding = FragmentTestStatsBinding.inflate(inflater, container, false);
        initComponent(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before injection ran.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host activity; it supplies faculty and edit permissions, opens the
     * edit-marks screen, and provides the stats setUp falls back to.
     */
    public interface OnFragmentInteractionListener {

        boolean hasFacultyAccess();

        void openEditMarks();

        boolean canEditMarks();

        BatchStats getStoredBatchStats();
    }
}
