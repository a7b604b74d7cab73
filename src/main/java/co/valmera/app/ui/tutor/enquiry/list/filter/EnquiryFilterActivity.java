/*
 * Lets the user choose enquiry filters from seven lists (status, follow-up, date, activity status,
 * source, assignee, class/subject) and returns the choices to the caller. onCreate seeds each list
 * from intent extras or built-in defaults. setupViews binds each list to a FilterAdapter tagged
 * with a numeric id. fetchFilterData then asks the injected presenter for any source, assignee or
 * class/subject list the intent lacked, and the results arrive through the on...Loaded callbacks.
 * Selection callbacks keep counters for the toolbar title and section headings. Done returns every
 * adapter's items under the keys onCreate reads, so the caller can reopen the screen unchanged.
 */
package co.valmera.app.ui.tutor.enquiry.list.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.enquiry.EnquiryDate;
import co.valmera.app.data.model.enquiry.EnquiryFollowup;
import co.valmera.app.data.model.enquiry.EnquiryStatus;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;

import co.valmera.app.databinding.ActivityEnquiryFilterBinding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;


import co.valmera.app.utils.DateUtils2;


/**
 * Acts as the presenter's view, as the listener for every FilterAdapter it creates, and as the
 * click handler for the done and view-more controls; the numeric ids 12, 15, 18, 19, 22, 23 and 24
 * passed to the adapters are what arrive as filterId in the selection callbacks.
 */
public class EnquiryFilterActivity extends BaseActivity implements EnquiryFilterView, FilterAdapter.OnFilterChangeListener, View.OnClickListener {

    /**
     * Inflated at the start of onCreate; every view lookup except the toolbar goes through it, so
     * nothing may touch it before setContentView has run.
     */
    public ActivityEnquiryFilterBinding binding;

    /**
     * Injected in injectDependencies and attached to this view there; detached again in onDestroy.
     */
    @Inject
    public MvpPresenter<EnquiryFilterView> presenter;

    /**
     * All seven are created in setupViews, so hasAnySelection, applyFilters and the loaded
     * callbacks need setupViews to have run first.
     */
    public FilterAdapter statusAdapter, followupAdapter, dateAdapter, activityStatusAdapter, assigneeAdapter,
            sourceAdapter, classSubAdapter;
    /**
     * Both hold the item lists the status and follow-up adapters are built from; each comes from
     * the intent when the extra is non-empty, else from the model's default list.
     */
    public ArrayList<EnquiryStatus> statuses;
    /**
     * Start empty so setupViews can build adapters before the presenter delivers data; each is
     * replaced whole by its on...Loaded callback or by the intent extra.
     */
    public ArrayList<NameId> sources = new ArrayList<>(), assignees = new ArrayList<>(),
            classSubjects = new ArrayList<>();
    /**
     * activityStatuses reuses EnquiryDate as its item type; selectedDates is the list handed to
     * dateAdapter and scanned for presets in onFilterSelectionChanged.
     */
    public ArrayList<EnquiryDate> activityStatuses = new ArrayList<>(), selectedDates;
    /**
     * The same model list is read from "param_followups" and written back under that key by
     * applyFilters.
     */
    public ArrayList<EnquiryFollowup> followups;

    /**
     * Formatted with dateFormat when set and left null for "alldays", after a clear, and when the
     * screen opens without a "param_date" extra; they are sent back exactly as stored.
     */
    public String startDate = null, endDate = null;
    /**
     * The three ...Selected flags mean the list is already present (from the intent, or covered by
     * fetchAllFilters), so fetchFilterData skips that fetch; ...Expandable is true when a list has
     * more than five entries; ...Expanded tracks the view-more toggle.
     */
    public boolean sourcesSelected = false, assigneesSelected = false, classSubjectsSelected = false, classSubExpandable = false,
            assigneeExpandable = false, assigneeExpanded = false, classSubExpanded = false;
    /**
     * Counters only ever go down to zero, never below: a deselect arriving when the count is
     * already 0 leaves it at 0.
     */
    public int classSubCount = 0, filterCount = 0, assigneeCount = 0;

    /**
     * Built in setupViews with the pattern DateUtils2.DATE_FORMAT and the device locale.
     */
    public SimpleDateFormat dateFormat;
    /**
     * Kept as fields so a custom start date chosen in one picker is still available when the end
     * picker finishes.
     */
    public Calendar startCalendar, endCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEnquiryFilterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must come before fetchFilterData, which calls the presenter that this step injects and
        // attaches.
        injectDependencies();

        // An empty list in the extra is treated the same as a missing one, so the defaults are
        // used.
        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_statuses") != null &&
                getIntent().getParcelableArrayListExtra("param_statuses").size() > 0) {
            statuses = getIntent().getParcelableArrayListExtra("param_statuses");
        } else {
            statuses = EnquiryStatus.getEnquiryStatuses(this);
        }

        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_followups") != null &&
                getIntent().getParcelableArrayListExtra("param_followups").size() > 0) {
            followups = getIntent().getParcelableArrayListExtra("param_followups");
        } else {
            followups = EnquiryFollowup.getEnquiryFollowups(this);
        }

        // The saved start and end strings are restored only together with a non-empty date list;
        // without one they stay null.
        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_date") != null &&
                getIntent().getParcelableArrayListExtra("param_date").size() > 0) {
            selectedDates = getIntent().getParcelableArrayListExtra("param_date");
            startDate = getIntent().getStringExtra("param_start_date");
            endDate = getIntent().getStringExtra("param_end_date");
        } else {
            selectedDates = EnquiryDate.getEnquiryDates(this);
            // Marks the first default entry as chosen without calling applyDatePreset, so
            // startDate and endDate remain null until the user picks a preset.
            selectedDates.get(0).setIsSelected(true);
        }

        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_activity_status") != null &&
                getIntent().getParcelableArrayListExtra("param_activity_status").size() > 0) {
            activityStatuses = getIntent().getParcelableArrayListExtra("param_activity_status");
        } else {
            activityStatuses = createActivityStatuses();
        }

        // Unlike the lists above, sources, assignees and class/subjects have no local defaults; a
        // supplied list only sets the flag that stops fetchFilterData from requesting it.
        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_sources") != null &&
                getIntent().getParcelableArrayListExtra("param_sources").size() > 0) {
            sources = getIntent().getParcelableArrayListExtra("param_sources");
            sourcesSelected = true;
        }

        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_assignee") != null &&
                getIntent().getParcelableArrayListExtra("param_assignee").size() > 0) {
            assignees = getIntent().getParcelableArrayListExtra("param_assignee");
            assigneesSelected = true;
        }

        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_class_sub") != null &&
                getIntent().getParcelableArrayListExtra("param_class_sub").size() > 0) {
            classSubjects = getIntent().getParcelableArrayListExtra("param_class_sub");
            classSubjectsSelected = true;
        }

        // setupViews must precede fetchFilterData because the loaded callbacks call setItems on
        // adapters that setupViews creates.
        setupViews();
        fetchFilterData();
    }

    /**
     * Builds the three default activity-status entries from fixed values ("done", "missed",
     * "created") with their labels and icons; used only when "param_activity_status" is absent or
     * empty.
     */
    public final ArrayList<EnquiryDate> createActivityStatuses() {
        ArrayList<EnquiryDate> activityStatuses = new ArrayList<>();
        activityStatuses.add(new EnquiryDate("done", getString(R.string.event_completed), R.drawable.ic_done_tick_green));
        activityStatuses.add(new EnquiryDate("missed", getString(R.string.missed), R.drawable.ic_close_cross_red));
        activityStatuses.add(new EnquiryDate("created", getString(R.string.upcoming), R.drawable.ic_clock_time_blue));
        return activityStatuses;
    }

    /**
     * Walks the seven adapters in a fixed order and returns true at the first selected item, so
     * the cost stops at the first hit; false only after every list has been checked. Its result is
     * sent back as "param_is_any_set".
     */
    public final boolean hasAnySelection() {
        for (Selectable selectable : statusAdapter.getItems()) {
            if (selectable.isSelected()) return true;
        }

        for (Selectable selectable : followupAdapter.getItems()) {
            if (selectable.isSelected()) return true;
        }

        for (Selectable selectable : dateAdapter.getItems()) {
            if (selectable.isSelected()) return true;
        }

        for (Selectable selectable : activityStatusAdapter.getItems()) {
            if (selectable.isSelected()) return true;
        }

        for (Selectable selectable : assigneeAdapter.getItems()) {
            if (selectable.isSelected()) return true;
        }

        for (Selectable selectable : sourceAdapter.getItems()) {
            if (selectable.isSelected()) return true;
        }

        for (Selectable selectable : classSubAdapter.getItems()) {
            if (selectable.isSelected()) return true;
        }

        return false;
    }

    /**
     * Does nothing unless the list has more than five entries. setCollapsed receives the expanded
     * flag before it flips, which is the new collapsed state: when expanded is true the list
     * collapses and the label reads "view more"; when false it expands and reads "view less".
     */
    public void toggleAssigneeExpand() {
        if (assigneeExpandable) {
            if (assigneeExpanded) {
                binding.tvViewMoreAssigned.setText(getString(R.string.view_more_non_caps));
                assigneeAdapter.setCollapsed(assigneeExpanded);
                assigneeExpanded = !assigneeExpanded;
            } else {
                binding.tvViewMoreAssigned.setText(getString(R.string.view_less_non_caps));
                assigneeAdapter.setCollapsed(assigneeExpanded);
                assigneeExpanded = !assigneeExpanded;
            }
        }
    }

    /**
     * Sends back each adapter's full item list, not just the chosen items, under the same keys
     * onCreate reads, together with the date strings and the selection flag, then closes with
     * RESULT_OK.
     */
    public void applyFilters() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("param_statuses", statusAdapter.getItems());
        intent.putParcelableArrayListExtra("param_followups", followupAdapter.getItems());
        intent.putParcelableArrayListExtra("param_date", dateAdapter.getItems());
        intent.putParcelableArrayListExtra("param_activity_status", activityStatusAdapter.getItems());
        intent.putParcelableArrayListExtra("param_assignee", assigneeAdapter.getItems());
        intent.putParcelableArrayListExtra("param_sources", sourceAdapter.getItems());
        intent.putParcelableArrayListExtra("param_class_sub", classSubAdapter.getItems());
        intent.putExtra("param_start_date", startDate);
        intent.putExtra("param_end_date", endDate);
        intent.putExtra("param_is_any_set", hasAnySelection());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Mirrors toggleAssigneeExpand for the class/subject list and its own view-more label: the old
     * expanded value is passed as the new collapsed state before it flips.
     */
    public void toggleClassSubExpand() {
        if (classSubExpandable) {
            if (classSubExpanded) {
                binding.tvViewMore.setText(getString(R.string.view_more_non_caps));
                classSubAdapter.setCollapsed(classSubExpanded);
                classSubExpanded = !classSubExpanded;
            } else {
                binding.tvViewMore.setText(R.string.view_less_non_caps);
                classSubAdapter.setCollapsed(classSubExpanded);
                classSubExpanded = !classSubExpanded;
            }
        }
    }

    /**
     * Turns a date entry's value into the startDate/endDate strings. Each "last N" preset ends
     * today and starts N days back, e.g. on the 20th, "last7days" gives the 13th to the 20th.
     * Unknown values change nothing.
     */
    public void applyDatePreset(EnquiryDate date) {
        switch (date.getValue()) {
            case "last7days":
                startCalendar.setTimeInMillis(System.currentTimeMillis());
                startCalendar.add(Calendar.DAY_OF_YEAR, -7);
                endCalendar.setTimeInMillis(System.currentTimeMillis());
                startDate = dateFormat.format(startCalendar.getTime());
                endDate = dateFormat.format(endCalendar.getTime());
                break;
            case "last14days":
                startCalendar.setTimeInMillis(System.currentTimeMillis());
                startCalendar.add(Calendar.DAY_OF_YEAR, -14);
                endCalendar.setTimeInMillis(System.currentTimeMillis());
                startDate = dateFormat.format(startCalendar.getTime());
                endDate = dateFormat.format(endCalendar.getTime());
                break;
            case "lastmonth":
                startCalendar.setTimeInMillis(System.currentTimeMillis());
                // "lastmonth" is a fixed 30-day window rather than a calendar month.
                startCalendar.add(Calendar.DAY_OF_YEAR, -30);
                endCalendar.setTimeInMillis(System.currentTimeMillis());
                startDate = dateFormat.format(startCalendar.getTime());
                endDate = dateFormat.format(endCalendar.getTime());
                break;
            case "alldays":
                // Nulls mean no date bound is sent back.
                startDate = null;
                endDate = null;
                break;
            case "custom":
                // Only opens the first picker; the range fields change later, when setEndDate runs
                // after both pickers are answered.
                showStartDatePicker();
                break;
        }
    }

    @Override
    public void onFilterSelectionChanged(boolean isSelected, int filterId, String filterTitle) {
        // 18 is the date list: a picked preset sets the date range sent back.
        if (filterId == 18 && isSelected) for (EnquiryDate date : selectedDates) if (date.isSelected()) applyDatePreset(date);
        // Every selection or deselection from any adapter moves the shared counter that the
        // toolbar title shows.
        if (isSelected) filterCount++;
        else {
            if (filterCount != 0) filterCount--;
        }

        // With three active filters the title becomes the filters_no string formatted with 3; at
        // zero it reverts to the plain title.
        if (filterCount != 0) getSupportActionBar().setTitle(String.format(getString(R.string.filters_no), filterCount));
        else getSupportActionBar().setTitle(getString(R.string.filters));

        // 23 is the assignee adapter; its own counter drives the "assigned to" heading.
        if (filterId == 23) {
            if (isSelected) assigneeCount++;
            else {
                if (assigneeCount != 0) assigneeCount--;
            }

            if (assigneeCount != 0) binding.tvAssignedTo.setText(String.format(getString(R.string.assigned_to_count), assigneeCount));
            else binding.tvAssignedTo.setText(getString(R.string.assigned_to));
        }
    }

    /**
     * Updates both the shared filter count and the class/subject count, then refreshes the toolbar
     * title and the class/subject heading from them.
     */
    @Override
    public void onClassSubSelectionChanged(boolean isSelected, String filterTitle) {
        if (isSelected) {
            classSubCount++;
            filterCount++;
        } else {
            if (classSubCount != 0) classSubCount--;
            if (filterCount != 0) filterCount--;
        }

        if (filterCount != 0) getSupportActionBar().setTitle(String.format(getString(R.string.filters_no), filterCount));
        else getSupportActionBar().setTitle(getString(R.string.filters));

        if (classSubCount != 0) binding.tvClassSubject.setText(String.format(getString(R.string.class_subject_count), classSubCount));
        else binding.tvClassSubject.setText(getString(R.string.class_and_subject));
    }

    /**
     * Only moves the shared filter count; sources have no heading counter.
     */
    @Override
    public void onSourceSelectionChanged(boolean isSelected, String filterTitle) {
        if (isSelected) filterCount++;
        else {
            if (filterCount != 0) filterCount--;
        }

        if (filterCount != 0) getSupportActionBar().setTitle(String.format(getString(R.string.filters_no), filterCount));
        else getSupportActionBar().setTitle(getString(R.string.filters));
    }

    @Override
    public void onClick(View v) {
        // The view ids are the three controls wired in bindClickListeners.
        switch (v.getId()) {
            case R.id.b_done:
                applyFilters();
                break;
            case R.id.tv_view_more:
                toggleClassSubExpand();
                break;
            case R.id.tv_view_more_assigned:
                toggleAssigneeExpand();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Null-checked because onDestroy can run without a successful injection.
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar close icon leaves through back navigation without calling setResult, so no
        // filters are returned on this path.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // The single menu item is the "clear" option set in onCreateOptionsMenu; it resets every
        // list, the date range, the counters, the headings and the title, but keeps the screen
        // open.
        if (item.getItemId() == R.id.option_1) {
            // Clear selection
            statusAdapter.clearSelection();
            followupAdapter.clearSelection();
            dateAdapter.clearSelection();
            startDate = null;
            endDate = null;
            activityStatusAdapter.clearSelection();
            // The source, assignee and class/subject adapters are null-checked here while the
            // other four are not.
            if (classSubAdapter != null) {
                classSubAdapter.clearSelection();
                classSubCount = 0;
                binding.tvClassSubject.setText(getString(R.string.class_and_subject));
            }

            if (sourceAdapter != null) sourceAdapter.clearSelection();
            if (assigneeAdapter != null) {
                assigneeAdapter.clearSelection();
                assigneeCount = 0;
                binding.tvAssignedTo.setText(getString(R.string.assigned_to));
            }

            filterCount = 0;
            getSupportActionBar().setTitle(getString(R.string.filters));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a one-item menu layout and relabels its only entry, which onOptionsItemSelected
        // handles as clear.
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        menu.findItem(R.id.option_1).setTitle(R.string.clear_non_caps);
        return true;
    }

    /**
     * Called at the end of setupViews, after the views exist, and routes all three taps to
     * onClick.
     */
    public final void bindClickListeners() {
        binding.bDone.setOnClickListener(this);
        binding.tvViewMore.setOnClickListener(this);
        binding.tvViewMoreAssigned.setOnClickListener(this);
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);

        // Attaching here lets presenter callbacks reach this activity before fetchFilterData runs.
        presenter.attachView(this);
    }

    /**
     * Example: if only sources came with the intent, class/subjects and assignees are fetched
     * separately and sources are not fetched at all.
     */
    public final void fetchFilterData() {
        // None of the lists came with the intent: load them all in one go
        if (!classSubjectsSelected && !sourcesSelected && !assigneesSelected) {
            presenter.fetchAllFilters();
            // Setting the flags after the combined request stops the three single fetches below
            // from running as well.
            classSubjectsSelected = true;
            assigneesSelected = true;
            sourcesSelected = true;
        }
        if (!classSubjectsSelected) presenter.fetchClassSubjects();
        if (!sourcesSelected) presenter.fetchSources();
        if (!assigneesSelected) presenter.fetchAssignees();
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The close icon shown in place of the up arrow is handled as android.R.id.home in
        // onOptionsItemSelected.
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.filters));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds every list once, with whatever data onCreate supplied; lists that arrive later are
     * swapped in by the loaded callbacks, which reapply the same more-than-five rule.
     */
    public final void setupViews() {
        setupToolbar();
        // Turning off nested scrolling on the lists and the outer scroll view lets the stacked
        // lists scroll as one page.
        ViewCompat.setNestedScrollingEnabled(binding.rvFollowups, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvStatuses, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvDates, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvSources, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvAssignees, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvClassSubjects, false);
        ViewCompat.setNestedScrollingEnabled(binding.nestedScrollView, false);

        // The formatter and both calendars must exist before applyDatePreset or the date pickers
        // run, because both read them.
        dateFormat = new SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.getDefault());
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        binding.rvStatuses.setHasFixedSize(true);
        binding.rvStatuses.setLayoutManager(new LinearLayoutManager(this));
        // The third argument is the id later reported as filterId; 18 (dates) and 23 (assignees)
        // get special handling in onFilterSelectionChanged.
        statusAdapter = new FilterAdapter(this, statuses, 15, this);
        binding.rvStatuses.setAdapter(statusAdapter);

        // Follow-ups are laid out three per row, unlike the other single-column lists.
        binding.rvFollowups.setLayoutManager(new GridLayoutManager(this, 3));
        followupAdapter = new FilterAdapter(this, followups, 12, this);
        binding.rvFollowups.setAdapter(followupAdapter);

        binding.rvDates.setHasFixedSize(true);
        binding.rvDates.setLayoutManager(new LinearLayoutManager(this));
        dateAdapter = new FilterAdapter(this, selectedDates, 18, this);
        binding.rvDates.setAdapter(dateAdapter);

        binding.rvActivityStatus.setHasFixedSize(true);
        binding.rvActivityStatus.setLayoutManager(new LinearLayoutManager(this));
        activityStatusAdapter = new FilterAdapter(this, activityStatuses, 19, this);
        binding.rvActivityStatus.setAdapter(activityStatusAdapter);

        binding.rvSources.setLayoutManager(new LinearLayoutManager(this));
        sourceAdapter = new FilterAdapter(this, sources, 24, this);
        binding.rvSources.setAdapter(sourceAdapter);

        binding.rvAssignees.setLayoutManager(new LinearLayoutManager(this));
        assigneeAdapter = new FilterAdapter(this, assignees, 23, this);
        binding.rvAssignees.setAdapter(assigneeAdapter);

        binding.rvClassSubjects.setLayoutManager(new LinearLayoutManager(this));
        classSubAdapter = new FilterAdapter(this, classSubjects, 22, this);
        binding.rvClassSubjects.setAdapter(classSubAdapter);

        // Lists longer than five start collapsed behind a "view more" label: six entries show the
        // label, five hide it.
        if (classSubjects.size() > 5) {
            classSubExpandable = true;
            binding.tvViewMore.setVisibility(View.VISIBLE);
            classSubAdapter.setCollapsed(true);
        } else {
            classSubExpandable = false;
            binding.tvViewMore.setVisibility(View.GONE);
            classSubAdapter.setCollapsed(false);
        }

        if (assignees.size() > 5) {
            assigneeExpandable = true;
            binding.tvViewMoreAssigned.setVisibility(View.VISIBLE);
            assigneeAdapter.setCollapsed(true);
        } else {
            assigneeExpandable = false;
            binding.tvViewMoreAssigned.setVisibility(View.GONE);
            assigneeAdapter.setCollapsed(false);
        }

        bindClickListeners();
    }

    /**
     * Only year, month and day are overwritten, so the time of day left from the last use of
     * startCalendar is kept; the end picker follows straight away.
     */
    private void setStartDate(int year, int monthOfYear, int dayOfMonth) {
        startCalendar.set(Calendar.YEAR, year);
        startCalendar.set(Calendar.MONTH, monthOfYear);
        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        showEndDatePicker();
    }

    /**
     * The range is written only here, once both pickers are answered; dismissing either picker
     * leaves the previous strings in place.
     */
    private void setEndDate(int year, int monthOfYear, int dayOfMonth) {
        endCalendar.set(Calendar.YEAR, year);
        endCalendar.set(Calendar.MONTH, monthOfYear);
        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        startDate = dateFormat.format(startCalendar.getTime());
        endDate = dateFormat.format(endCalendar.getTime());
    }

    /**
     * Opens on today's date and limits the choice to dates from the epoch (0L) up to now, so no
     * future end date can be chosen.
     */
    public final void showEndDatePicker() {
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setTitle(getString(R.string.end_date));
        Calendar calendar = Calendar.getInstance();
        datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialogFragment.setMinDate(0L);
        datePickerDialogFragment.setMaxDate(System.currentTimeMillis());
        // The chosen date goes to setEndDate, which finishes the custom range.
        datePickerDialogFragment.setOnDateSetListener((year, monthOfYear, dayOfMonth) ->
                setEndDate(year, monthOfYear, dayOfMonth));
        datePickerDialogFragment.show(getSupportFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * Same bounds as the end picker; its result feeds setStartDate, which then opens the end
     * picker.
     */
    public void showStartDatePicker() {
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setTitle(getString(R.string.start_date));
        Calendar calendar = Calendar.getInstance();
        datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialogFragment.setMinDate(0L);
        datePickerDialogFragment.setMaxDate(System.currentTimeMillis());
        datePickerDialogFragment.setOnDateSetListener((year, monthOfYear, dayOfMonth) ->
                setStartDate(year, monthOfYear, dayOfMonth));
        datePickerDialogFragment.show(getSupportFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * Replaces the list, reapplies the more-than-five collapse rule and makes the heading and list
     * visible, undoing any earlier hideClassSubViews.
     */
    @Override
    public void onClassSubjectsLoaded(ArrayList<NameId> classSubjects) {
        this.classSubjects = classSubjects;

        if (classSubjects.size() > 5) {
            classSubExpandable = true;
            binding.tvViewMore.setVisibility(View.VISIBLE);
            classSubAdapter.setItems(this.classSubjects);
            classSubAdapter.setCollapsed(true);
        } else {
            classSubAdapter.setItems(classSubjects);
            classSubExpandable = false;
            binding.tvViewMore.setVisibility(View.GONE);
            classSubAdapter.setCollapsed(false);
        }

        binding.tvClassSubject.setVisibility(View.VISIBLE);
        binding.rvClassSubjects.setVisibility(View.VISIBLE);
    }

    /**
     * Sources have no collapse rule; the new list is shown in full and the section is made
     * visible.
     */
    @Override
    public void onSourcesLoaded(ArrayList<NameId> sources) {
        this.sources = sources;
        sourceAdapter.setItems(sources);

        binding.tvSources.setVisibility(View.VISIBLE);
        binding.rvSources.setVisibility(View.VISIBLE);
    }

    /**
     * Accepts a null list: the size check is null-guarded, so null falls to the short-list branch
     * and the adapter receives null.
     */
    @Override
    public void onAssigneesLoaded(ArrayList<NameId> assignees) {
        this.assignees = assignees;

        if (assignees != null && assignees.size() > 5) {
            assigneeExpandable = true;
            binding.tvViewMoreAssigned.setVisibility(View.VISIBLE);
            assigneeAdapter.setItems(this.assignees);
            assigneeAdapter.setCollapsed(true);
        } else {
            assigneeAdapter.setItems(assignees);
            assigneeExpandable = false;
            binding.tvViewMoreAssigned.setVisibility(View.GONE);
            assigneeAdapter.setCollapsed(false);
        }

        binding.tvAssignedTo.setVisibility(View.VISIBLE);
        binding.rvAssignees.setVisibility(View.VISIBLE);
    }

    /**
     * Each hide method also hides the related heading and, where there is one, its view-more
     * label.
     */
    @Override
    public void hideSourceViews() {
        binding.tvSources.setVisibility(View.GONE);
        binding.rvSources.setVisibility(View.GONE);
    }

    @Override
    public void hideClassSubViews() {
        binding.tvClassSubject.setVisibility(View.GONE);
        binding.tvViewMore.setVisibility(View.GONE);
        binding.rvClassSubjects.setVisibility(View.GONE);
    }

    @Override
    public void hideAssigneeViews() {
        binding.tvAssignedTo.setVisibility(View.GONE);
        binding.rvAssignees.setVisibility(View.GONE);
        binding.tvViewMoreAssigned.setVisibility(View.GONE);
    }

    /**
     * Hides each presenter-loaded section whose list is empty, so a loaded but empty list does not
     * leave an empty heading on screen.
     */
    @Override
    public void hideEmptyFilters() {
        if (assignees.size() <= 0) hideAssigneeViews();
        if (classSubjects.size() <= 0) hideClassSubViews();
        if (sources.size() <= 0) hideSourceViews();
    }
}
