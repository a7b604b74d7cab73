/*
 * Screen for viewing, marking and updating a batch's attendance for one date, tied to a class
 * timing unless it is event attendance. onCreate reads the batch, co-owner settings, date and
 * flags from the intent, injects and attaches the presenter, then initViews builds the header,
 * search bar and AttendanceFragment and asks the presenter to fetch attendance. The presenter
 * answers through the AttendanceView callbacks, which fill the fragment and set pendingAction to
 * mark or update mode. The attendance button opens a summary bottom sheet whose save button calls
 * submitAttendance, which sends either the marked or the updated set according to pendingAction.
 */
package co.valmera.app.ui.tutor.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.attendance.AttendanceItem;
import co.valmera.app.data.model.attendance.AttendanceItemModel;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.batch.overview.Timing;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog;
import co.valmera.app.ui.tutor.attendance.viewmark.AttendanceFragment;
import co.valmera.app.utils.AppConstants;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.databinding.ActivityAttendanceBinding;

import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener;

import co.valmera.app.data.model.attendance.AttendanceSet;

import androidx.core.view.ViewCompat;

import co.valmera.app.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.DeeplinkNavigator;
import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.utils.analytics.Analytics;


public class AttendanceActivity extends BaseActivity implements AttendanceView, AttendanceFragment.Callback, View.OnClickListener {

    /**
     * Expected in yyyy-MM-dd form, since setTimingText and onMarkAttendanceClick convert from that
     * pattern; it is passed unchanged to every presenter call.
     */
    public String date;
    /**
     * Read from the PARAM_EVENT extra, then replaced by the subject of each loaded
     * AttendanceItemModel; dereferenced only on the non-event paths.
     */
    public Timing timing;
    public BatchBaseModel batch;
    public BatchCoownerSettings coownerSettings;
    public String topic;
    /**
     * Flipped by toggleDetails to show or hide the details block and rotate the arrow.
     */
    public Boolean isDetailsOpen = false;
    /**
     * Stays -1 unless the timing carries a nonzero class id; submitAttendance sends it, while
     * fetches and topic updates read the class id from timing directly.
     */
    public int classId = -1;
    /**
     * Set from the intent extra or forced true when the timing's class id is 0; when true, -1
     * replaces the class or timing id in every presenter call and fragment argument.
     */
    public Boolean isEventAttendance = false;
    // 90 while marking new attendance, 93 while updating already marked attendance
    public int pendingAction;

    @Inject
    public MvpPresenter<AttendanceView> presenter;
    /**
     * First mark-attendance help video found by setupHelpVideo; it stays null when none matches,
     * which keeps the help layout hidden.
     */
    public HelpVideoData helpVideo = null;
    /**
     * Created in showAttendanceFragment; the search listener, load callbacks and submit all
     * dereference it, so initViews must have run before any of them.
     */
    public AttendanceFragment attendanceFragment;
    public ActivityAttendanceBinding binding;
    /**
     * One of the three grants checked by canEditAttendance.
     */
    public Boolean canTakeAttendance = false;
    /**
     * TriState value passed through to fetchAttendance; defaults to NO when the extra is absent.
     */
    public int oneTimeClassType = AppConstants.TriState.NO.getValue();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAttendanceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Both batch and co-owner extras are required because initViews dereferences batch and
        // canEditAttendance dereferences coownerSettings; if either is missing the screen shows an
        // error and finishes without injecting the presenter.
        if (getIntent() != null && getIntent().getParcelableExtra("param_batch_details") != null && getIntent().getParcelableExtra("param_coowner_settings") != null) {
            isEventAttendance = getIntent().getBooleanExtra("PARAM_NO_EVENT_ATTENDANCE", false);
            coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
            batch = getIntent().getParcelableExtra("param_batch_details");
            date = getIntent().getStringExtra("PARAM_DATE");
            canTakeAttendance = getIntent().getBooleanExtra("PARAM_CAN_TAKE_ATTENDANCE", false);
            oneTimeClassType = getIntent().getIntExtra("PARAM_IS_ONE_TIME_CLASS", AppConstants.TriState.NO.getValue());

            // Non-event attendance needs a PARAM_EVENT timing; without it the screen finishes and
            // the return skips presenter setup.
            if (!isEventAttendance) {
                if (getIntent().getParcelableExtra("PARAM_EVENT") == null) {
                    showToast(getString(R.string.error_in_displaying_attendance));
                    finish();
                    return;
                }
                timing = getIntent().getParcelableExtra("PARAM_EVENT");
                // A timing with class id 0 is handled as event attendance: isEventAttendance
                // becomes true, classId stays -1 and later calls send -1.
                if (timing.getClassId() == 0)
                    isEventAttendance = true;
                else
                    classId = timing.getClassId();
            }

            // Injection must come before initViews, which calls the presenter for fetching,
            // permissions and help videos.
            initPresenter();
            initViews();
        } else {
            showMessage(R.string.error_in_displaying_attendance);
            finish();
        }
    }

    public final void initPresenter() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public final void initViews() {
        setupToolbar();

        // The timing header is only filled for timing-backed attendance; for events the expand
        // arrow is hidden, matching toggleDetails doing nothing.
        if (!isEventAttendance) {
            showTimingHeader();
        } else {
            binding.ivArrow.setVisibility(View.GONE);
        }

        setupSearch();

        // The fragment is created before the fetch request because every load callback writes into
        // attendanceFragment.
        showAttendanceFragment();

        ViewCompat.setNestedScrollingEnabled(binding.frameLayout, false);

        presenter.fetchAttendance(batch.getBatchId(), date, isEventAttendance ? -1 : timing.getClassId(), oneTimeClassType);

        // The fragment already got the edit flag at creation; this only warns up front, and
        // onMarkAttendanceClick checks again.
        if (!canEditAttendance()) {
            showError(R.string.faculty_access_error);
        }

        setupHelpVideo();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        binding.tvAddTopic.setOnClickListener(this);
        binding.llTopic.setOnClickListener(this);
        binding.llTopName.setOnClickListener(this);
        binding.buttonAttendance.setOnClickListener(this);
        binding.searchBar.layoutSearch.setOnClickListener(this);
    }

    public final void showTimingHeader() {
        binding.ivArrow.setVisibility(View.VISIBLE);
        TextView topicTv = findViewById(R.id.tv_subject);
        topicTv.setText(timing.getSubjectName());

        TextView facultyTv = findViewById(R.id.tv_faculty);
        facultyTv.setText(timing.getFacultyName());

        setTimingText();
    }

    public final void setTimingText() {

        // The date is converted from yyyy-MM-dd to DATE_FORMAT and prefixed to each time; a
        // missing start or end leaves that side empty, so a timing with only a start shows
        // "date,start - ".
        String dateString = DateUtils2.convertDateFormat(date, "yyyy-MM-dd", DateUtils2.DATE_FORMAT);

        String startTime = timing.getStart() != null ? dateString + "," + co.valmera.app.utils.DateUtils2.formatTime(timing.getStart()): "";
        String endTime = timing.getEnd() != null ? dateString + "," + co.valmera.app.utils.DateUtils2.formatTime(timing.getEnd()): "";

        TextView timingTv = findViewById(R.id.id_tv_timimgs);
        timingTv.setText(startTime + " - " + endTime);
    }

    public final void setupToolbar() {
        // Installs the layout toolbar as the action bar before its title and up arrow are set.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.class_attendance);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with RESULT_OK, the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setupSearch() {
        // Gives the search plate a white background.
        binding.searchBar.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        binding.searchBar.searchView.setOnSearchClickListener(this::onSearchOpenClick);

        binding.searchBar.searchView.setOnCloseListener(this::onSearchCloseClick);

        binding.searchBar.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change re-filters the fragment's adapter, and returning true marks the
                // change as handled; clearSearch's empty query comes through here too, resetting
                // the filter.
                if (TextUtils.isEmpty(newText))
                    attendanceFragment.getAdapter().getFilter().filter("");
                else
                    attendanceFragment.getAdapter().getFilter().filter(newText);
                return true;
            }
        });
    }

    public final void setupHelpVideo() {
        // Runs only when the presenter has help videos; the first non-null item whose type matches
        // the mark-attendance permission is chosen, and the layout is shown only to tutors.
        if (presenter.getHelpVideos() != null) {
            for (HelpVideoData item : presenter.getHelpVideos()) {
                if (item != null && item.getType().equals(AppConstants.TutorPermission.MARK_ATTENDANCE.getValue())) {
                    helpVideo = item;
                    break;
                }
            }
            if (helpVideo != null && presenter.isTutor()) {
                binding.helpVideoLayout.getRoot().setVisibility(View.VISIBLE);
                binding.helpVideoLayout.tvHelpVideo.setText(helpVideo.getButtonText());
            } else {
                binding.helpVideoLayout.getRoot().setVisibility(View.GONE);
            }

            // The click listener is attached even when the layout is hidden.
            binding.helpVideoLayout.getRoot().setOnClickListener(this::onHelpVideoClick);
        }
    }

    private void onHelpVideoClick(View view) {
        DeeplinkNavigator.INSTANCE.openHelpVideo(this, helpVideo);
    }

    private void onSearchOpenClick(View view) {
        // Hides the title so the expanded search field has the bar to itself.
        binding.searchBar.tvSearchTitle.setVisibility(View.GONE);
    }

    private boolean onSearchCloseClick() {
        binding.searchBar.tvSearchTitle.setVisibility(View.VISIBLE);
        // Returning false lets SearchView carry out its default close after the title is restored.
        return false;
    }

    public final void showAttendanceFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment receives the edit permission, the batch id and the timing id rather than
        // the class id, or -1 for events; it replaces the frame content and is added to the back
        // stack.
        attendanceFragment = AttendanceFragment.newInstance(canEditAttendance(), batch.getBatchId(), isEventAttendance ? -1 : timing.getId());
        ft.replace(R.id.frame_layout, attendanceFragment, AttendanceFragment.TAG).addToBackStack(AttendanceFragment.TAG);
        ft.commit();
    }

    public void toggleDetails() {
        // Has no effect for event attendance, which has no timing details to expand.
        if (!isEventAttendance) {
            isDetailsOpen = !isDetailsOpen;
            if (isDetailsOpen) {
                binding.llDetails.setVisibility(View.VISIBLE);
                binding.ivArrow.setRotation(180);
            } else {
                binding.llDetails.setVisibility(View.GONE);
                binding.ivArrow.setRotation(0);
            }
        }
    }

    @Override
    public void onTopicSaved() {
        updateTopicView(topic);
    }

    public final void saveTopic(String topic) {
        this.topic = topic;
        // In mark mode the topic is only kept locally and shown, and later travels with
        // markAttendance; in update mode it goes straight to the presenter, and onTopicSaved
        // refreshes the view when called back. Before any load pendingAction is 0, so the topic is
        // stored but not shown.
        if (pendingAction == 90)
            onTopicSaved();
        else if (pendingAction == 93)
            presenter.updateTopic(batch.getBatchId(), date, topic, isEventAttendance ? -1 : timing.getClassId());
    }

    public final void updateTopicView(String topic) {
        this.topic = topic;
        // A null topic brings back the add-topic prompt instead of the topic row.
        if (topic == null) {
            binding.tvAddTopic.setVisibility(View.VISIBLE);
            binding.llTopic.setVisibility(View.GONE);
        } else {
            binding.tvAddTopic.setVisibility(View.GONE);
            binding.llTopic.setVisibility(View.VISIBLE);
            binding.tvTopic.setText(topic);
        }
    }

    @Override
    public void onAttendanceSaved() {
        // Refetches so counts and mode reflect the server, then drops the fragment's pending
        // edits.
        refreshAttendance();
        attendanceFragment.clearChanges();
    }

    @Override
    public void onAttendanceUpdated() {
        // Once attendance is saved the screen switches to update mode, so the next submit sends
        // only changed entries.
        binding.buttonAttendance.setText(R.string.update_attendance);
        pendingAction = 93;
        refreshAttendance();
        attendanceFragment.clearChanges();
    }

    @Override
    public void onAttendanceMarked(boolean sendSms) {
        // Analytics are sent only for tutors; any exception while building or sending the event is
        // logged and swallowed so tracking cannot break the flow.
        if (presenter.isTutor()) {
            try {
                HashMap<String, Object> props = new HashMap<>();

                props.put("batch_id", batch.getBatchId());
                props.put("batch_name", batch.getName());
                props.put("tutor_id", presenter.getDataManager().getUserId());

                Analytics.INSTANCE.trackEvent("batch_attendance_marked", props, this);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    @Override
    public void onAttendanceEmpty() {
        attendanceFragment.setAttendanceItems(new ArrayList<>(), false);
        clearSearch();
    }

    @Override
    public void onAttendanceLoaded(AttendanceItemModel attendance) {
        binding.tvBatchName.setText(attendance.getBatchName());
        binding.tvTotalStudents.setText(String.valueOf(attendance.getTotalStudents()));
        binding.tvPresentCount.setText(String.valueOf(attendance.getPresentCount()));

        topic = attendance.getTopicName();
        // Taking the timing from the loaded data keeps the header and later class ids in line with
        // the server response.
        timing = attendance.getSubject();

        setTimingText();

        updateTopicView(topic);

        // A null average rating hides the rating row; otherwise it shows with one decimal, so 4.25
        // displays as 4.3 in most locales.
        if (attendance.getAverageRating() == null) {
            binding.tvRating.setText(R.string.not_updated);
            binding.llRating.setVisibility(View.GONE);
        } else {
            binding.tvRating.setText(String.format(Locale.getDefault(), "%.1f", attendance.getAverageRating()));
            binding.llRating.setVisibility(View.VISIBLE);
        }

        if (attendance.getAttendanceItems() != null && attendance.getAttendanceItems().size() > 0) {
            // The mode is decided from the first item only: isMarked YES there means update mode
            // with the flag false, anything else means mark mode with the flag true.
            boolean isMarked = attendance.getAttendanceItems().get(0).getIsMarked() == AppConstants.TriState.YES.getValue();

            if (isMarked) {
                showUpdateAttendance(attendance.getAttendanceItems());
            } else {
                showMarkMode(attendance.getAttendanceItems());
            }
            binding.buttonAttendance.setVisibility(View.VISIBLE);
        } else {
            // With no items the list is emptied and the button hidden, leaving pendingAction as it
            // was.
            attendanceFragment.setAttendanceItems(new ArrayList<>(), false);
            binding.buttonAttendance.setVisibility(View.GONE);
        }

        // Clearing after each load stops a stale query from filtering the new list.
        clearSearch();
    }

    @Override
    public void refreshAttendance() {
        presenter.fetchAttendance(batch.getBatchId(), date, isEventAttendance ? -1 : timing.getClassId(), oneTimeClassType);
    }

    public final boolean canEditAttendance() {
        // Any one grant suffices: the intent flag, the current user owning the batch, or a
        // co-owner attendance permission of YES.
        return canTakeAttendance || presenter.isCurrentUser(batch.getOwnerId()) || coownerSettings.getAttendancePermission() == AppConstants.TriState.YES.getValue();
    }

    public final void showMarkMode(ArrayList<AttendanceItem> attendanceItems) {
        attendanceFragment.setAttendanceItems(attendanceItems, true);
        binding.buttonAttendance.setText(R.string.mark_attendance);
        pendingAction = 90;
    }

    public final void showUpdateAttendance(ArrayList<AttendanceItem> attendanceItems) {
        attendanceFragment.setAttendanceItems(attendanceItems, false);
        binding.buttonAttendance.setText(R.string.update_attendance);
        pendingAction = 93;
    }

    public final void showTopicDialog() {
        // The dialog is prefilled with the current topic, which may be null.
        CommonInputDialog dialog = CommonInputDialog.newInstance(getString(R.string.topic_for_today_class), getString(R.string.cancel), getString(R.string.done), getString(R.string.enter_the_topic), false, topic);
        dialog.setListener(new CommonInputDialogListener() {
            @Override
            public void onCancel(String s) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(String s) {
                // Empty input only shows a toast and leaves the dialog open.
                if (TextUtils.isEmpty(s))
                    showToast(getString(R.string.empty_topic_name));
                else {
                    dialog.dismiss();
                    hideKeyboard();
                    // Only tutors save topics; entering the same topic again shows the updated
                    // toast without a request.
                    if (presenter.isTutor()) {
                        if (topic != null && topic.equals(s))
                            showToast(getString(R.string.topic_updated));
                        else
                            saveTopic(s);
                    }
                }
            }
        });
        dialog.show(getSupportFragmentManager(), CommonInputDialog.TAG);
    }

    public final void showOverviewSheet(String date, int presentCount, int absentCount, String topic) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(AttendanceActivity.this);
        View bottomSheetLayout = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_attendance_overview, null);
        TextView dateText = bottomSheetLayout.findViewById(R.id.tv_bottom_sheet_date);
        CheckBox smsCb = bottomSheetLayout.findViewById(R.id.cb_send_sms);
        // The SMS checkbox starts from the stored send-SMS setting; its state at save time is
        // passed to submitAttendance.
        smsCb.setChecked(ViewUtils.isTrue(presenter.getDataManager().getSendSmsSetting()));
        TextView presentTv = bottomSheetLayout.findViewById(R.id.tv_num_present);
        TextView absentTv = bottomSheetLayout.findViewById(R.id.tv_num_absent);
        TextView topicText = bottomSheetLayout.findViewById(R.id.tv_bottom_sheet_topic);
        Button saveButton = bottomSheetLayout.findViewById(R.id.btn_bottom_sheet_save);
        View closeButton = bottomSheetLayout.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(view -> bottomSheetDialog.dismiss());
        dateText.setText(date);
        presentTv.setText(String.valueOf(presentCount));
        absentTv.setText(String.valueOf(absentCount));
        // A null topic is shown as the not-available text.
        if (topic == null)
            topicText.setText(R.string.n_a);
        else
            topicText.setText(topic);
        saveButton.setOnClickListener(v -> {
            submitAttendance(smsCb.isChecked());
            bottomSheetDialog.dismiss();
        });
        bottomSheetDialog.setContentView(bottomSheetLayout);
        bottomSheetDialog.show();
        // The Material sheet container is looked up after show and forced to expanded so the whole
        // summary is visible without dragging.
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public final void submitAttendance(boolean sendSms) {
        // Mark mode sends the fragment's marked set together with the topic and classId; update
        // mode sends only changed entries and no topic, since topics go through updateTopic there.
        // An empty set shows an error, and any other pendingAction value sends nothing.
        if (pendingAction == 90) {
            AttendanceSet attendanceSet = attendanceFragment.getMarkedAttendance();
            if (attendanceSet.size() > 0)
                presenter.markAttendance(batch.getBatchId(), date, attendanceSet, sendSms, isEventAttendance ? -1 : classId, topic);
             else
                showError(getString(R.string.error_marking_attendance));
        } else if (pendingAction == 93) {
            AttendanceSet attendanceSet = attendanceFragment.getUpdatedAttendance();
            if (attendanceSet.size() > 0)
                presenter.updateAttendance(batch.getBatchId(), date, attendanceSet, sendSms, isEventAttendance ? -1 : classId);
            else
                showError(getString(R.string.update_at_least_one_attendance));
        }
    }

    public final void clearSearch() {
        // Resets the query without submitting, drops focus and collapses the view to its icon.
        binding.searchBar.searchView.setQuery("", false);
        binding.searchBar.searchView.clearFocus();
        binding.searchBar.searchView.setIconified(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The search is cleared on every pause, so returning to the screen shows the unfiltered
        // list.
        clearSearch();
    }

    @Override
    public void onDestroy() {
        // The presenter can be null when onCreate finished early, before injection.
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    public final void finishWithResult() {
        // Back and up both return RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onClick(View view) {
        // The add-topic label and the topic row both open the topic dialog; the name row toggles
        // the details.
        switch (view.getId()) {
            case R.id.layout_search:
                onSearchClick();
                break;
            case R.id.tv_add_topic:
                onTopicClick();
                break;
            case R.id.ll_topic:
                onTopicClick();
                break;
            case R.id.ll_top_name:
                toggleDetails();
                break;
            case R.id.button_attendance:
                onMarkAttendanceClick();
                break;
        }
    }

    public void onSearchClick() {
        // Acts only while collapsed, expanding the view and hiding the title as onSearchOpenClick
        // does.
        if (binding.searchBar.searchView.isIconified()) {
            binding.searchBar.tvSearchTitle.setVisibility(View.GONE);
            binding.searchBar.searchView.setIconified(false);
        }
    }

    public void onTopicClick() {
        showTopicDialog();
    }

    public void onMarkAttendanceClick() {
        // Permission is checked again because the button stays clickable for users who lack edit
        // rights.
        if (!canEditAttendance()) {
            showError(R.string.faculty_access_error);
            return;
        }
        // The summary needs the fragment's items, so nothing opens until attendance has loaded.
        if (attendanceFragment.isAttendanceLoaded()) {
            int presentCount = 0;
            int absentCount = 0;
            // Any item not marked YES counts as absent: 30 items with 24 YES give 24 present and 6
            // absent.
            for (AttendanceItem item : attendanceFragment.getAttendanceItems()) {
                if (item.getIsPresent() == AppConstants.TriState.YES.getValue())
                    presentCount++;
                else
                    absentCount++;
            }

            // The localized pattern is filled with the weekday pattern EEEE and DATE_FORMAT, and
            // the yyyy-MM-dd date is then converted into that combined format for the sheet.
            String dayName = String.format(Locale.getDefault(), ValmeraApplication.context.getString(R.string.comma_separated_full_day_full_date), "EEEE", DateUtils2.DATE_FORMAT);
            String dateString = DateUtils2.convertDateFormat(date, "yyyy-MM-dd", dayName);

            showOverviewSheet(dateString, presentCount, absentCount, topic);
            // The mark-click analytics event is sent only in mark mode and only for tutors, with
            // failures logged and swallowed.
            if (pendingAction == 90) {
                if (presenter.isTutor()) {
                    try {
                        HashMap<String, Object> props = new HashMap<>();

                        props.put("batch_id", batch.getBatchId());
                        props.put("batch_name", batch.getName());
                        props.put("tutor_id", presenter.getDataManager().getUserId());

                        Analytics.INSTANCE.trackEvent("batch_attendance_mark_click", props, this);

                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            } else if (pendingAction == 93) {
                presenter.isTutor();
            }
        } else {
            // Shown when the fragment reports that attendance has not loaded yet.
            showError(getString(R.string.refresh_attendance_first));
        }
    }
}
