/*
 * Shows a batch's or an online course's student list as one tab of a parent screen: the current
 * list, inactive students or pending join requests, chosen by the fragment arguments. setUp reads
 * the arguments, builds the adapter and the paging scroll listener, and loads through the
 * presenter, which answers through the StudentsView callbacks such as showStudents and
 * onStudentsDataUpdated. A bottom sheet and confirmation dialogs let an editor remove a student or
 * flip their active state, while the adapter's action listener accepts or declines join requests.
 * The host activity must implement StudentsInteractionListener, which gates editing and receives
 * refresh and count updates.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.utils.ViewUtils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.studentlist.StudentListModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.databinding.FragmentStudentsBinding;

import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.utils.analytics.Analytics;

import co.valmera.app.events.BatchRefreshEvent;
import co.valmera.app.events.BatchUpdatedEvent;
import co.valmera.app.events.StudentsAddedEvent;

public class StudentsFragment extends BaseFragment implements StudentsView, StudentsAdapter.StudentRemoveListener {

    public static final String TAG = StudentsFragment.class.getSimpleName();
    /** The batch tab this page is, as links and notifications name it. */
    public static final String TAB_KEY = "STUDENTS";
    /**
     * Bundle keys shared by the two factory methods and setUp; the co-owner settings use an inline
     * key that must match in all three places.
     */
    private static final String PARAM_BATCH_NAME = "PARAM_BATCH_NAME";
    private static final String PARAM_BATCH_CODE = "PARAM_BATCH_CODE";
    private static final String PARAM_BATCH_SHARE_MESSAGE = "PARAM_BATCH_SHARE_MESSAGE";
    private static final String PARAM_BATCH_ID = "PARAM_BATCH_ID";
    private static final String PARAM_BATCH_OWNER_ID = "PARAM_BATCH_OWNER_ID";
    private static final String PARAM_IS_ONLINE_BATCH = "PARAM_IS_ONLINE_BATCH";
    private static final String PARAM_IS_ONLINE_COURSE = "PARAM_IS_ONLINE_COURSE";
    private static final String PARAM_COURSE_ID = "PARAM_COURSE_ID";
    private static final String PARAM_STUDENTS_TYPE = "PARAM_STUDENTS_TYPE";
    private static final String PARAM_IS_BATCH_JOIN_REQUEST = "PARAM_IS_BATCH_JOIN_REQUEST";
    private static final String PARAM_IS_ACTIVE = "PARAM_IS_ACTIVE";
    private static final String PARAM_PERFORM_API = "PARAM_PERFORM_API";
    /**
     * Filled from the arguments in setUp, before the adapter is built; batchCode and batchOwnerId
     * can be replaced later through setBatchCodeAndOwner or updateBatchCode.
     */
    public String batchCode, batchName, batchShareMessage;
    public int batchId, batchOwnerId, courseId;
    public boolean isOnlineBatch = false, isOnlineCourse = false, isBatchJoinRequest = false;


    @Inject
    public StudentsMvpPresenter<StudentsView> presenter;
    public StudentsAdapter adapter;
    public StudentsInteractionListener listener;
    public final Handler handler = new Handler();
    /**
     * Holds the default until setUp reads the argument; setupAdapter and populateStudents compare
     * it against the CURRENT value to pick the list's mode.
     */
    public String studentsType = AppConstants.RequestState.CURRENT.getValue();
    public FragmentStudentsBinding binding;
    public BatchCoownerSettings coownerSettings;

    public StudentsFragment() {
    }

    /**
     * Implemented by the host activity, not the parent fragment; onAttach enforces this.
     */
    public interface StudentsInteractionListener {
        void onBackPressedFromStudents();

        void updateStudentCount(int count);

        void setRefreshEnabled(boolean z);

        boolean canEditBatch();
    }

    /**
     * Stores isActive as 1 or 0 rather than a boolean, because isActive() reads it back with
     * getInt and a default of 1. performApi, isActive and isBatchJoinRequest are unboxed while
     * being stored.
     */
    public static StudentsFragment newBatchInstance(String shareMessage, String batchCode, String batchName,
                                                    int batchId, int batchOwnerId, boolean isOnlineBatch,
                                                    String studentsType, BatchCoownerSettings coownerSettings,
                                                    Boolean performApi, Boolean isActive, Boolean isBatchJoinRequest) {
        Bundle args = new Bundle();
        StudentsFragment fragment = new StudentsFragment();
        args.putString(PARAM_BATCH_SHARE_MESSAGE, shareMessage);
        args.putString(PARAM_BATCH_CODE, batchCode);
        args.putString(PARAM_BATCH_NAME, batchName);
        args.putInt(PARAM_BATCH_ID, batchId);
        args.putInt(PARAM_BATCH_OWNER_ID, batchOwnerId);
        args.putBoolean(PARAM_IS_ONLINE_BATCH, isOnlineBatch);
        args.putString(PARAM_STUDENTS_TYPE, studentsType);
        args.putBoolean(PARAM_PERFORM_API, performApi);
        args.putBoolean(PARAM_IS_BATCH_JOIN_REQUEST, isBatchJoinRequest);
        args.putInt(PARAM_IS_ACTIVE, isActive ? 1 : 0);
        args.putParcelable("param_coowner_settings", coownerSettings);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Course mode puts no batch code, name, owner or share message, so setUp leaves batchCode null
     * and owner id -1; loads then go through courseId instead of the batch code.
     */
    public static StudentsFragment newCourseInstance(boolean isOnlineCourse, int courseId, String studentsType
            , BatchCoownerSettings coownerSettings, Boolean performApi, Boolean isActive) {

        Bundle args = new Bundle();
        StudentsFragment fragment = new StudentsFragment();
        args.putInt(PARAM_COURSE_ID, courseId);
        args.putBoolean(PARAM_IS_ONLINE_COURSE, isOnlineCourse);
        args.putString(PARAM_STUDENTS_TYPE, studentsType);
        args.putParcelable("param_coowner_settings", coownerSettings);
        args.putBoolean(PARAM_PERFORM_API, performApi);
        args.putInt(PARAM_IS_ACTIVE, isActive ? 1 : 0);

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The bottom sheet stays open behind this dialog and closes only on confirm, so cancelling
     * returns the user to the sheet.
     */
    private void showRemoveStudentDialog(BottomSheetDialog bottomSheet, StudentBaseModel model, View v) {
        Dialog confirmDialog = new ConfirmationDialog(
                requireContext(),
                3,
                R.drawable.ic_delete_dialog,
                getString(R.string.remove_confirmation),
                getString(R.string.remove_this_student),
                getString(R.string.yes_remove),
                new ConfirmationDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(int enteredInt) {
                        bottomSheet.dismiss();
                        // The removal is requested first; the analytics block after it is wrapped
                        // in try, so a failure while building or sending the event is only logged
                        // and does not affect the request already made.
                        presenter.deleteStudent(model.getStudentId(), batchCode);
                        if (presenter.shouldLogEvents()) {
                            try {
                                HashMap<String, Object> properties = new HashMap<>();
                                properties.put("batch_id", batchId);
                                properties.put("batch_name", batchName);
                                properties.put("tutor_id", presenter.getCurrentUserModel().getId());

                                Analytics.INSTANCE.trackEvent("batch_add_students_student_removed_from_batch", properties, requireContext());
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    }

                    @Override
                    public void onCancel(int enteredInt) {
                    }
                }, true,
                getString(R.string.cancel),
                true
        );
        confirmDialog.show();
    }

    /**
     * The icon, title and message are each chosen from the student's current state: an active
     * student gets the make-inactive wording, anything else the make-active wording.
     */
    private void showToggleActiveDialog(StudentBaseModel model, BottomSheetDialog bottomSheet, View v) {
        Dialog confirmDialog = new ConfirmationDialog(
                requireContext(),
                1,
                model.getIsStudentActive() == AppConstants.TriState.YES.getValue() ? R.drawable.ic_unpublish_course : R.drawable.ic_publish_course,
                getString(model.getIsStudentActive() == AppConstants.TriState.YES.getValue() ? R.string.make_inactive : R.string.make_active),
                model.getIsStudentActive() == AppConstants.TriState.YES.getValue() ? getString(R.string.are_you_sure_you_want_to_make) + " " + model.getName() + " " + getString(R.string.inactive_in_batch) : getString(R.string.are_you_sure_you_want_to_make) + " " + model.getName() + " " + getString(R.string.active_in_batch),
                getString(R.string.okay),
                new ConfirmationDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(int enteredInt) {
                        // Sends the opposite state: a student whose status is 1 is sent 0, any
                        // other value sends 1. The event name below is picked with the same test,
                        // so a student at 1 logs the inactive event.
                        presenter.updateStudentActiveStatus(model.getStudentId(), batchCode, (model.getIsStudentActive() == 1) ? 0 : 1);
                        if (presenter.shouldLogEvents()) {
                            try {
                                HashMap<String, Object> properties = new HashMap<>();
                                properties.put("batch_id", batchId);
                                properties.put("batch_name", batchName);
                                properties.put("tutor_id", presenter.getCurrentUserModel().getId());

                                String event = (model.getIsStudentActive() == 1) ? "batch_add_students_student_inactive_from_batch" : "batch_add_students_student_active_from_batch";
                                Analytics.INSTANCE.trackEvent(event, properties, requireContext());
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    }

                    @Override
                    public void onCancel(int enteredInt) {
                    }
                }, false,
                "",
                true
        );
        confirmDialog.show();
        // Unlike the remove flow, the sheet closes as soon as the dialog is shown, so cancelling
        // returns to the list rather than to the sheet.
        bottomSheet.dismiss();
    }

    public static void dismissBottomSheet(BottomSheetDialog bottomSheet, View v) {
        bottomSheet.dismiss();
    }

    /**
     * Stops the pull-to-refresh spinner before reloading from the first page with the current list
     * type.
     */
    private void refreshStudents() {
        binding.swipeRefreshLayout.setRefreshing(false);
        loadStudents(true, studentsType);
    }

    /**
     * With false the adapter keeps its rows and the presenter keeps its offset, so the result is
     * appended as the next page; the scroll listener calls it this way. Course mode always uses
     * loadMoreStudents keyed by courseId, batch mode loadStudents keyed by batchCode.
     */
    public void loadStudents(boolean shouldShowProgress, String type) {
        // A fresh load clears the list and restarts paging
        if (shouldShowProgress) {
            adapter.clearStudents();
            presenter.resetOffset();
            presenter.setHasMore(true);
        }
        if (isOnlineCourse) {
            presenter.loadMoreStudents(courseId, type);
        } else {
            presenter.loadStudents(batchCode, type);
        }
    }

    // Batch owners, batches without an owner and co-owners with the student permission may manage students
    public final boolean canManageStudents() {
        // The checks run in order, so the presenter is only asked about the owner when an owner id
        // was given and co-owner settings exist. Example: owner id 42, settings present, current
        // user not 42, permission not YES → false.
        return batchOwnerId == -1 ||
                coownerSettings == null ||
                presenter.isCurrentUser(batchOwnerId) ||
                coownerSettings.getStudentManagementPermission() == AppConstants.TriState.YES.getValue();
    }

    @Override
    public void onRetryLoad() {
        // Marks the data as loaded so setUp does not start a second load for the same instance.
        loadStudents(true, studentsType);
        setDataLoaded(true);
    }


    @Override
    public void onRemoveClick(final StudentBaseModel model) {
        // Nothing is shown when the host refuses editing; the sheet is rebuilt on each tap, bound
        // to the tapped model.
        if (this.listener.canEditBatch()) {
            final BottomSheetDialog bottomSheet = new BottomSheetDialog(requireContext());
            final View sheetView = getLayoutInflater().inflate(R.layout.layout_bottomsheet_2_option_new, null);

            final TextView option1 = sheetView.findViewById(R.id.tv_option_1);
            final TextView option2 = sheetView.findViewById(R.id.tv_option_2);
            final TextView option3 = sheetView.findViewById(R.id.tv_cancel);
            LinearLayout llHeader = sheetView.findViewById(R.id.ll_header);

            option1.setText(getString(R.string.remove_from_batch));

            // Only a status of exactly 1 counts as active here, matching the value flipped in
            // showToggleActiveDialog.
            if (model.getIsStudentActive() == 1) {
                option2.setText(getString(R.string.make_inactive_in_batch));
                option2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unpublish_course, 0, 0, 0);

            } else {
                option2.setText(getString(R.string.make_active_in_batch));
                option2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_make_active, 0, 0, 0);
            }

            option1.setVisibility(View.VISIBLE);
            option2.setVisibility(View.VISIBLE);
            llHeader.setVisibility(View.GONE);

            option1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);

            option1.setOnClickListener(v -> {
                showRemoveStudentDialog(bottomSheet, model, v);
            });

            option2.setOnClickListener(v -> {
                showToggleActiveDialog(model, bottomSheet, v);
            });

            option3.setOnClickListener(v -> {
                dismissBottomSheet(bottomSheet, v);
            });

            bottomSheet.setContentView(sheetView);
            bottomSheet.show();
        }
    }

    @Override
    public void onStudentsDataUpdated(boolean isEmpty, boolean isResetData) {
        try {
            // Runs on a reset or when the adapter ends up empty; the count sent to the host is
            // read after clearing, so it is the adapter's current size, 0 when nothing is left.
            // The try also catches a listener already cleared in onDestroy.
            if (isResetData || adapter.getItemCount() == 0) {
                listener.setRefreshEnabled(false);
                binding.shareCodeButton.setVisibility(View.GONE);
                listener.updateStudentCount(adapter.getItemCount());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void showStudents(StudentListModel.StudentList body) {
        // The list is filled before the tab titles are updated, so if the parent is not a
        // BatchStudentFragment or is null, the cast or call fails into the catch and the rows are
        // still shown.
        populateStudents(body);
        try {
            ((BatchStudentFragment) getParentFragment()).updateTabTitles(body.getActiveStudentsCount(), body.getInactiveStudentsCount());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void setUp(View view) {
        // The order matters: studentsType, isOnlineCourse, batchOwnerId and coownerSettings must
        // be read before setupAdapter, which uses them. Missing ids default to -1, and a -1 owner
        // lets canManageStudents return true.
        batchCode = getArguments().getString(PARAM_BATCH_CODE);
        batchName = getArguments().getString(PARAM_BATCH_NAME);
        batchShareMessage = getArguments().getString(PARAM_BATCH_SHARE_MESSAGE);
        batchId = getArguments().getInt(PARAM_BATCH_ID, -1);
        batchOwnerId = getArguments().getInt(PARAM_BATCH_OWNER_ID, -1);
        isOnlineBatch = getArguments().getBoolean(PARAM_IS_ONLINE_BATCH, false);
        coownerSettings = getArguments().getParcelable("param_coowner_settings");
        studentsType = getArguments().getString(PARAM_STUDENTS_TYPE, AppConstants.RequestState.CURRENT.getValue());
        isBatchJoinRequest = getArguments().getBoolean(PARAM_IS_BATCH_JOIN_REQUEST, false);


        // Read without a default, so a batch instance gets courseId 0.
        courseId = getArguments().getInt(PARAM_COURSE_ID);
        isOnlineCourse = getArguments().getBoolean(PARAM_IS_ONLINE_COURSE, false);

        if (isOnlineBatch || isOnlineCourse) {
            binding.tvEmptyTitle.setText(getString(R.string.no_students_in_course));
            binding.tvEmptySubtitle.setText(getString(R.string.no_purchase_done_yet));
        }

        // The inactive or join-request tab overrides the online wording above and hides the
        // subtitle; populateStudents may show it again once a load comes back empty.
        if (isActive() == 0) {
            if (isBatchJoinRequest) {
                binding.tvEmptyTitle.setText(getString(R.string.no_student_has_sent_join_request));
            } else {
                binding.tvEmptyTitle.setText(getString(R.string.no_inactive_students_in_batch));
            }

            binding.tvEmptySubtitle.setVisibility(View.GONE);
            binding.tvEmptySubtitle.setText(getString(R.string.no_purchase_done_yet));
        }

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setupAdapter();
        binding.swipeRefreshLayout.setOnRefreshListener(() -> refreshStudents());

        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // Assumes the LinearLayoutManager set just above, which the cast needs.
                LinearLayoutManager layoutManager = (LinearLayoutManager)
                        recyclerView.getLayoutManager();

                // Loads the next page once the last item is visible
                if (layoutManager.findLastVisibleItemPosition() + 1 == layoutManager.getItemCount()) {
                    // Both guards stop repeat requests while one is in flight or after the last
                    // page. Example: 20 rows with row 19 visible gives 19 + 1 == 20, so the next
                    // page loads once.
                    if (!presenter.isLoading() && presenter.isHasMore()) {
                        loadStudents(false, StudentsFragment.this.studentsType);
                    }
                }
            }
        });

        // Loads here only when the creator asked for it and nothing was loaded yet; otherwise
        // onScreenOpened starts the load.
        if (getArguments().getBoolean(PARAM_PERFORM_API, false)) {
            if (!isDataLoaded()) {
                onRetryLoad();
            }
        }

        setupClickListeners();

    }

    /**
     * Only later loads and requests use the new values; the adapter's action visibility, set once
     * from canManageStudents in setupAdapter, is not recomputed.
     */
    public void setBatchCodeAndOwner(String batchCode, int batchOwnerId) {
        this.batchCode = batchCode;
        this.batchOwnerId = batchOwnerId;
    }

    @Override
    public void showLoading() {
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    public void updateBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    @Override
    public Integer isActive() {
        // Defaults to 1, so a fragment created without the argument behaves as the active tab.
        return getArguments().getInt(PARAM_IS_ACTIVE, 1);
    }

    /**
     * Does nothing when there is no share message, as in course mode, where it is never set.
     */
    public void shareBatchCode() {
        if (!TextUtils.isEmpty(batchShareMessage)) {
            AppUtils.Companion.getInstance().shareText(batchShareMessage, requireContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes reload from the first page on success; 123 is the code this fragment
        // uses when opening a student's profile.
        switch (requestCode) {
            case 1554:
                if (resultCode == Activity.RESULT_OK) {
                    loadStudents(true, studentsType);
                }
                break;
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    loadStudents(true, studentsType);
                }
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so the listener calls elsewhere can assume a host that
        // implements the interface until onDestroy clears it.
        if (context instanceof StudentsInteractionListener) {
            this.listener = (StudentsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentStudentsBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        // The binding is assigned first, so setUp and the rest of the code can use it once the
        // view is created.
        injectAndBind(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Detaching the presenter stops further view callbacks; pending handler messages are
        // dropped so none run after the fragment is gone.
        if (presenter != null) {
            presenter.onDetach();
        }
        listener = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(StudentBaseModel student) {
        // Opens the profile with request code 123 so that a successful return reloads the list in
        // onActivityResult.
        if (this.listener.canEditBatch()) {
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            intent.putExtra("EXTRA_USER_ID", String.valueOf(student.getId()));
            intent.putExtra("EXTRA_OPENED_BATCH_CODE", batchCode);
            startActivityForResult(intent, 123);
        }
    }

    public void shareBatchMessage() {
        if (!TextUtils.isEmpty(batchShareMessage)) {
            AppUtils.Companion.getInstance().shareText(batchShareMessage, requireContext());
        }
    }

    /**
     * Rows are appended, not replaced; callers clear the adapter beforehand through
     * loadStudents(true, …) when a fresh list is wanted.
     */
    public final void populateStudents(StudentListModel.StudentList studentList) {
        adapter.setRemoveListener(this);
        adapter.addStudents(studentList.getStudents());
        if (adapter.getItemCount() > 0) {
            // For a non-empty list whose type is not CURRENT, the share button is shown, refresh
            // is enabled and the host gets the row count; a CURRENT list leaves these as they are.
            if (!studentsType.equals(AppConstants.RequestState.CURRENT.getValue())) {
                binding.shareCodeButton.setVisibility(View.VISIBLE);
                listener.setRefreshEnabled(true);
                listener.updateStudentCount(adapter.getItemCount());
            }
            binding.layoutEmpty.setVisibility(View.GONE);
        } else {
            binding.layoutEmpty.setVisibility(View.VISIBLE);
            // Which empty text is shown depends on the presenter's batch code: without one the
            // text follows the tab and mode, and with one a generic no-results text is shown with
            // the subtitle hidden.
            if (presenter.getBatchCode() == null) {
                binding.tvEmptySubtitle.setVisibility(View.VISIBLE);
                if (isActive() == 0) {
                    if (isBatchJoinRequest) {
                        binding.tvEmptyTitle.setText(getString(R.string.no_new_requests));
                        binding.tvEmptySubtitle.setVisibility(View.VISIBLE);
                        // The escaped &lt; and &gt; render as literal angle brackets around the
                        // bold batch code.
                        binding.tvEmptySubtitle.setText(Html.fromHtml(getString(R.string.share_batch_code) + " &lt;<b>" + batchCode + "</b>&gt; " + getString(R.string.with_your_students_to_join_the_batch)));
                        binding.tvShareTitle.setText(ViewUtils.formatText(getString(R.string.share_batch_code)));

                        // The WhatsApp button is only ever made visible here, and only for join
                        // requests when organization details exist with the flag set to YES.
                        if (presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getIsWhatsAppEnabled() == AppConstants.TriState.YES.getValue()) {
                            binding.whatsappShareButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        binding.tvEmptyTitle.setText(getString(R.string.no_inactive_students_in_batch));
                        binding.tvEmptySubtitle.setVisibility(View.GONE);
                    }
                } else {
                    binding.tvEmptySubtitle.setVisibility(View.VISIBLE);
                    if (isOnlineCourse || isOnlineBatch) {
                        binding.tvEmptyTitle.setText(getString(R.string.no_students_in_course));
                    } else {
                        binding.tvEmptyTitle.setText(getString(R.string.add_your_students));
                    }

                }
            } else {
                binding.tvEmptyTitle.setText(getString(R.string.no_results_found));
                binding.tvEmptySubtitle.setVisibility(View.GONE);
            }
        }
    }

    public final void setupAdapter() {
        // Starts with an empty list that loads append to; the third argument is 98 for the CURRENT
        // type and 99 otherwise. Action visibility is taken from canManageStudents once, at this
        // point.
        adapter = new StudentsAdapter(getActivity(), new ArrayList<>(),
                studentsType.equals(AppConstants.RequestState.CURRENT.getValue()) ? 98 : 99);
        adapter.setHideStatus(isOnlineCourse);
        binding.recyclerView.setAdapter(adapter);
        adapter.setShowActions(canManageStudents());
        adapter.setRemoveListener(this);
        adapter.setClickListener(new StudentsAdapter.StudentItemListener() {
            @Override
            public void onActionClick(StudentBaseModel student) {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("EXTRA_USER_ID", String.valueOf(student.getId()));
                intent.putExtra("EXTRA_OPENED_BATCH_CODE", batchCode);
                startActivityForResult(intent, 123);
            }
        });

        adapter.setActionListener(new StudentsAdapter.StudentActionListener() {
            @Override
            public void onAccept(StudentBaseModel model) {
                if (listener.canEditBatch()) {
                    // Accepts one student for the batch; this event is sent without checking
                    // shouldLogEvents, unlike the decline and remove events.
                    presenter.acceptOrRejectStudent(batchCode, model.getStudentId(), true, false);

                    try {
                        HashMap<String, Object> properties = new HashMap<>();
                        properties.put("batch_id", batchId);
                        properties.put("batch_name", batchName);
                        properties.put("tutor_id", presenter.getCurrentUserModel().getId());
                        properties.put("screen_name", "batch");

                        Analytics.INSTANCE.trackEvent("batch_add_students_join_request_accepted", properties, requireContext());
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }

            @Override
            public void onRemove(StudentBaseModel model) {
                if (listener.canEditBatch()) {
                    // Same call as accept with the third flag false, which declines the request.
                    presenter.acceptOrRejectStudent(batchCode, model.getStudentId(), false, false);

                    if (presenter.shouldLogEvents()) {
                        try {
                            HashMap<String, Object> properties = new HashMap<>();
                            properties.put("batch_id", batchId);
                            properties.put("batch_name", batchName);
                            properties.put("tutor_id", presenter.getCurrentUserModel().getId());
                            properties.put("screen_name", "batch");
                            Analytics.INSTANCE.trackEvent("batch_add_students_join_request_declined", properties, requireContext());
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            }
        });
    }

    public void reloadStudents() {
        if (this.listener.canEditBatch()) {
            // Only when the host allows editing; asks the presenter with student id -1 and the
            // last two flags true, instead of naming one student.
            presenter.acceptOrRejectStudent(batchCode, -1, true, true);
        }
    }

    public final void setupClickListeners() {

        binding.whatsappShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBatchMessage();
            }
        });

        binding.shareCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBatchCode();
            }
        });
    }

    public final void injectAndBind(View view) {
        // Injection must come before attachView, because presenter is only set once the component
        // injects this fragment.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setRootView((ViewGroup) view);
    }

    @Override
    public void onScreenOpened() {
        // Reloads from the first page, then tells other screens through the application event bus
        // to refresh; the BatchRefreshEvent flag is true only for the active tab.
        loadStudents(true, studentsType);
        ((ValmeraApplication) requireContext().getApplicationContext()).getEventBus().send(new BatchRefreshEvent(isActive() == 1));
        ((ValmeraApplication) requireContext().getApplicationContext()).getEventBus().send(new StudentsAddedEvent());
        ((ValmeraApplication) requireContext().getApplicationContext()).getEventBus().send(new BatchUpdatedEvent());
    }

    @Override
    public void onStudentsUpdated() {
        // Any student change reported by the presenter reloads the whole list from the first page
        // rather than patching single rows.
        loadStudents(true, studentsType);
    }

    /** An accepted request makes an active student, so the batch's active list reloads too. */
    @Override
    public void onJoinRequestsUpdated(boolean isAccepted, boolean isAllStudents) {
        if (isAccepted) {
            ((ValmeraApplication) requireContext().getApplicationContext()).getEventBus().send(new BatchRefreshEvent(true));
        }
    }

    @Override
    public void hideRefresh() {
        // Only stops the spinner; the list and paging state stay as they are.
        binding.swipeRefreshLayout.setRefreshing(false);
    }
}
