/*
 * Shows a user's upcoming fee instalments as a paged, filterable list with a total amount, and
 * opens a bottom sheet of actions for the tapped instalment. Every reload goes through
 * fetchTransactions, which asks the injected presenter for both the summary and one page of
 * transactions using the shared startDate, endDate and selectedBatchIds; the results come back
 * through the UpcomingView callbacks. The filter sheet edits dates and batches, but only Apply,
 * the custom date pickers, search or a refresh change what is fetched. Search input is debounced
 * on a Timer and handed back to the main thread through mainHandler. The host activity must
 * implement UpcomingListener, and the isStudentParent flag picks which of two detail-sheet layouts
 * is bound.
 */
package co.valmera.app.ui.tutor.feemanagement.upcoming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.data.model.payments.transactions.UpcomingSummaryModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.ui.student.payfee.PayFeeActivity;
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity;
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity;
import co.valmera.app.utils.AppConstants.TriState;
import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.CurrencyFormatter;

import co.valmera.app.databinding.FragmentUpcomingBinding;


import androidx.core.view.ViewCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.ui.adapters.BatchFilterAdapter;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Acts as the presenter's view and as the list adapter's listener, so row taps and selection
 * changes arrive in onTransactionClicked and onSelectionChanged.
 */
public class UpcomingFragment extends BaseFragment implements UpcomingView, UpcomingAdapter.Listener {

    /**
     * Distinct request codes route onActivityResult: installment and record-payment results
     * trigger a delayed full refresh, and a payment result refreshes the host's paid tab.
     */
    private static final int REQUEST_CODE_INSTALLMENT = 13222;
    private static final int REQUEST_CODE_PAYMENT = 776;
    private static final int REQUEST_CODE_RECORD_PAYMENT = 4521;

    @Inject
    public UpcomingPresenter<UpcomingView> presenter;

    public UpcomingListener listener;
    public FragmentUpcomingBinding binding;

    public boolean isStudentParent;

    public UpcomingAdapter upcomingAdapter;
    public BatchFilterAdapter batchAdapter;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; debounced search work is posted here to leave the Timer thread, and onDestroy
     * clears it.
     */
    public final Handler mainHandler = new Handler();

    public BottomSheetDialog detailsSheet;
    public BottomSheetDialog filterSheet;
    public SimpleDateFormat dateFormat;
    public Calendar startCalendar;
    public Calendar endCalendar;
    public RadioButton allRadio;
    /**
     * The applied date range as yyyy-MM-dd strings, with both null for the All option. They
     * persist between pages, so scrolling loads further pages of the same range.
     */
    public String startDate = null;
    public String endDate = null;
    /**
     * Batch ids actually sent with fetches. The filter adapter holds a separate in-sheet selection
     * that lands here only on Apply or Custom date, and the adapter is reset from this set each
     * time the sheet opens.
     */
    public HashSet<Integer> selectedBatchIds = new HashSet<>();
    /**
     * Mirrors whether the adapter has every batch selected; it decides whether the Select all
     * label acts as select or deselect on the next tap.
     */
    public boolean selectAllFlag = false;
    public TextView viewMoreText;

    public TextView nameText;
    public View editLayout;
    public TextView installmentText;
    public TextView dateText;
    public TextView amountText;
    public TextView dueDateText;
    public TextView notesText;
    public TextView recordPaymentText;
    public TextView sendReminderText;
    public TextView payFeesText;
    public LinearLayout ezCredLayout;

    /**
     * Parses due dates in the ISO-like form with a trailing literal Z as GMT, so the relative-day
     * text in the tutor sheet comes from the UTC instant.
     */
    public SimpleDateFormat isoDateFormat;
    public Timer searchTimer;

    public RecyclerView batchesRecycler;
    /**
     * Id of the last applied date radio; the sheet re-checks it on show and on dismiss, so a radio
     * change that was never applied is undone.
     */
    public int checkedRadioId;

    /**
     * Stores the role flag in the arguments bundle, which setUp reads back; arguments survive the
     * system recreating the fragment, unlike constructor fields.
     */
    public static UpcomingFragment newInstance(boolean isStudentParent) {
        UpcomingFragment fragment = new UpcomingFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("param_is_student_parent", isStudentParent);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews injects the presenter and attaches this view here, so the presenter is ready
        // before any later setup calls it.
        binding = FragmentUpcomingBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        bindViews(view);
        return view;
    }

    @Override
    public void setUp(View view) {
        // Arguments are read without a null check, so the fragment must be created through
        // newInstance.
        isStudentParent = getArguments().getBoolean("param_is_student_parent");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // The pattern quotes Z as literal text, so the zone is not read from the string;
        // setTimeZone below fixes it to GMT.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        setupSearch();
        binding.tvTitle.setText(R.string.upcoming_payment);
        // The adapter starts empty; pages are appended later by onTransactionsFetched.
        upcomingAdapter = new UpcomingAdapter(getContext(), new ArrayList<>(), this, false, isStudentParent, presenter);
        binding.rvUnpaidUpcoming.setAdapter(upcomingAdapter);
        binding.rvUnpaidUpcoming.setLayoutManager(new LinearLayoutManager(getContext()));
        // Paging is driven by the outer NestedScrollView, because nested scrolling on the list is
        // turned off below and the whole list scrolls inside that outer view.
        binding.nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(this::onListScrolled);
        ViewCompat.setNestedScrollingEnabled(binding.rvUnpaidUpcoming, false);
        batchAdapter = new BatchFilterAdapter();
        // Must run before the next line, which reads allRadio assigned inside it, and before
        // fetchBatches, whose callback uses viewMoreText.
        setupFilterSheet();
        checkedRadioId = allRadio.getId();
        // First load with no dates and an empty applied batch set; no reset is needed since the
        // adapter is new.
        fetchTransactions(null, null, false);
        setupDetailsSheet();
        binding.swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
        // Timer that the query listener cancels and replaces on each non-empty keystroke.
        searchTimer = new Timer();
        binding.tvFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_color_primary_14dp, 0);
        presenter.fetchBatches(presenter.getUserId());
        setupClickListeners();
    }

    public final void setupClickListeners() {
        binding.tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterSheet();
            }
        });
        binding.layoutSearch.llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               expandSearch();
            }
        });
    }

    public void showFilterSheet(){
        if(filterSheet != null) filterSheet.show();
    }

    /**
     * Hides the hint text and expands the SearchView only while it is collapsed, so tapping an
     * expanded bar changes nothing.
     */
    public void expandSearch(){
        if(binding.layoutSearch.searchView.isIconified()) {
            binding.layoutSearch.tvSearch.setVisibility(View.GONE);
            binding.layoutSearch.searchView.setIconified(false); //expand
        }
    }

    public void dismissDetails() {
        if (detailsSheet != null) detailsSheet.dismiss();
    }

    @Override
    public void showLoading() {
        if (!binding.swipeRefreshLayout.isRefreshing()) binding.swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideLoading() {
        if (binding.swipeRefreshLayout.isRefreshing()) binding.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onSummaryFetched(UpcomingSummaryModel upcomingSummaryModel) {
        // The summary amount is turned into a string and formatted with zero decimal places.
        binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithDecimals(String.valueOf(upcomingSummaryModel.getUpcomingSummary().getAmount()),0));
    }

    @Override
    public void onTransactionsFetched(ArrayList<FeeTransaction> arrayList) {
        // addTransactions appends, so the empty state depends on the total after appending: an
        // empty later page keeps earlier rows visible, while an empty first page after a reset
        // shows the no-data layout.
        upcomingAdapter.addTransactions(arrayList);
        if (upcomingAdapter.getItemCount() < 1) {
            binding.layoutNoData.setVisibility(View.VISIBLE);
            binding.contentLayout.setVisibility(View.GONE);
        } else {
            binding.layoutNoData.setVisibility(View.GONE);
            binding.contentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBatchesFetched(List<? extends BatchList> list) {
        batchAdapter.updateBatches(list);
        // The toggle appears only for more than five batches; six shows it, five hides it.
        viewMoreText.setVisibility(list.size() > 5 ? View.VISIBLE : View.GONE);
        viewMoreText.setText(R.string.view_more);
    }

    @Override
    public void onTransactionClicked(FeeTransaction feeTransaction) {
        // The sheet is bound before showing; if the due date fails to parse, the trace is printed
        // and the sheet still shows with whatever fields were set before the failure.
        if (detailsSheet != null) {
            try {
                if (!isStudentParent) bindTutorDetails(feeTransaction);
                else bindParentDetails(feeTransaction);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            detailsSheet.show();
        }
    }

    @Override
    public void onSelectionChanged(boolean enabled) {
        // Forwards the adapter's selection state so the host can enable or disable its pay action.
        listener.setPayEnabled(enabled);
    }

    @Override
    public void onFeeDataChanged() {
        // The summary is fetched without dates, and checking All below moves the date filter back
        // to no range through the radio listener.
        UpcomingPresenter<UpcomingView> presenter = this.presenter;
        presenter.fetchUpcomingSummary(null, null, presenter.getUserId(), selectedBatchIds);
        allRadio.setChecked(true);
        setDataChanged(true);
    }

    /**
     * Reloads from page one: optionally refetches the summary without dates, returns the date
     * filter to All, marks All as applied, disables pay in the host and clears row selections.
     * Search passes false, while pull-to-refresh and successful activity results pass true;
     * fetchTransactions also requests the summary itself.
     */
    public void refreshData(boolean batchStatus) {
        if (batchStatus) {
            UpcomingPresenter<UpcomingView> presenter = this.presenter;
            presenter.fetchUpcomingSummary(null, null, presenter.getUserId(), selectedBatchIds);
        }
        // When All is already checked, clear the dates and reload from page one. Otherwise
        // checking All goes through onDateFilterChanged, which sets both dates to null before
        // the reload.
        if (allRadio.isChecked()) {
            startDate = null;
            endDate = null;
            fetchTransactions(startDate, endDate, true);
        } else {
            allRadio.setChecked(true);
            fetchTransactions(startDate, endDate, true);
        }
        // Recorded as applied so the next opening or dismissal of the sheet re-checks All instead
        // of an older choice.
        checkedRadioId = allRadio.getId();
        // Row selections are cleared just below, so the host's pay action is disabled to match.
        listener.setPayEnabled(false);
        refreshAdapter();
    }

    /**
     * With reset true, pagination is reset and loaded rows dropped, so the response replaces the
     * list; with false, rows and pagination stay and the response is appended as the next page.
     * Both requests share the same range and applied batches, keeping the total and the list
     * consistent.
     */
    public final void fetchTransactions(String startDate, String endDate, boolean reset) {
        if(reset) {
            presenter.resetPagination();
            upcomingAdapter.clearTransactions();
        }
        UpcomingPresenter<UpcomingView> presenter = this.presenter;
        presenter.fetchUpcomingSummary(startDate, endDate, presenter.getUserId(), selectedBatchIds);
        UpcomingPresenter<UpcomingView> presenter2 = this.presenter;
        presenter2.fetchUpcomingTransactions(startDate, endDate, presenter2.getUserId(), selectedBatchIds);
    }

    public void refreshAdapter() {
        upcomingAdapter.resetSelection();
        // Rebinds every row so the cleared selection shows on screen.
        upcomingAdapter.notifyDataSetChanged();
    }

    public final void bindViews(View view) {
        // Injection comes first because presenter is null until then; attachView lets the
        // presenter's callbacks reach this fragment.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setRootView((ViewGroup) view);
    }

    public final void setupSearch() {
        binding.layoutSearch.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        // Only tutors get the hint mentioning names.
        if (presenter.isTutor()) binding.layoutSearch.tvSearch.setText(R.string.search_by_course_or_name);
        else binding.layoutSearch.tvSearch.setText(R.string.search_by_course);
        binding.layoutSearch.searchView.setOnSearchClickListener(this::onSearchClicked);
        binding.layoutSearch.searchView.setOnCloseListener(this::onSearchClosed);
        binding.layoutSearch.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                if (TextUtils.isEmpty(query)) {
                    // Clearing the text drops a pending task and any search already posted to
                    // mainHandler. The query is reset and the list reloaded only while the
                    // SearchView has a nonzero width, so a change while it has zero width triggers
                    // no reload.
                    searchTimer.cancel();
                    mainHandler.removeCallbacksAndMessages(null);
                    if (binding.layoutSearch.searchView.getWidth() > 0) {
                        presenter.setSearchQuery(null);
                        UpcomingFragment.this.refreshData(false);
                    }
                } else {
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's background thread, so the presenter
                            // call and the view refresh are posted to the main handler.
                            mainHandler.post(() -> {
                                presenter.setSearchQuery(query);
                                refreshData(false);
                            });
                        }
                    }, 500L);
                }
                // Returning true marks the change as handled by this listener.
                return true;
            }
        });
    }

    public final void setupFilterSheet() {
        filterSheet = new BottomSheetDialog(getContext());
        View view = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_payment_filters, null);

        TextView tvHeading = view.findViewById(R.id.tv_heading);
        TextView tvBatchesCount = view.findViewById(R.id.tv_batches_count);
        TextView tvApplyPaymentFilter = view.findViewById(R.id.btn_apply_payment_filter);
        TextView tvSelectAll = view.findViewById(R.id.tv_select_all);
        TextView tvClearAll = view.findViewById(R.id.tv_clear_all);
        RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        ImageView closeIcon = view.findViewById(R.id.iv_close);
        LinearLayout llBatchesFilter = view.findViewById(R.id.ll_batches_filter);

        // Students and parents see only the date options; the batch filter is hidden for them.
        if(presenter.isStudent() || presenter.isParent()) llBatchesFilter.setVisibility(View.GONE);
        else llBatchesFilter.setVisibility(View.VISIBLE);

        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter change is posted to run after this click returns, while the label
                // and flag change at once.
                if (selectAllFlag) {
                    new Handler().post(() -> batchAdapter.deselectAll());
                    tvSelectAll.setText(R.string.select_all_caps);
                    selectAllFlag = false;
                } else {
                    new Handler().post(() -> batchAdapter.selectAll());
                    tvSelectAll.setText(R.string.deselect_all_caps);
                    selectAllFlag = true;
                }
            }
        });
        // Clear all resets only the in-sheet batch selection and the date radio; nothing is
        // fetched until Apply.
        tvClearAll.setOnClickListener(v -> onClearAllClicked(radioGroup, v));
        // Keeps the label and flag in step when individual batches are toggled so that all, or not
        // all, end up selected, and updates the count text.
        batchAdapter.setSelectionListener(new BatchFilterAdapter.BatchSelectionListener() {
            @Override
            public void onSelectAllChanged(boolean isSelectAll) {
                selectAllFlag = isSelectAll;
                if (isSelectAll) {
                    tvSelectAll.setText(R.string.deselect_all_caps);
                } else {
                    tvSelectAll.setText(R.string.select_all_caps);
                }
            }

            @Override
            public void onCountChanged(int count) {
                tvBatchesCount.setText(CommonUtils.getBatchesCountText(requireContext(), count));
            }
        });
        batchesRecycler = view.findViewById(R.id.rv_batches);
        batchesRecycler.setNestedScrollingEnabled(false);
        batchesRecycler.setAdapter(batchAdapter);
        viewMoreText = (TextView) view.findViewById(R.id.tv_view_more_less);
        viewMoreText.setOnClickListener(v-> onViewMoreClicked(v));
        // Radio ids used by onDateFilterChanged: zero is All, one the last 7 days, two the last 14
        // days, three the custom range.
        allRadio = (RadioButton) view.findViewById(R.id.radio_btn_zero);
        RadioButton sevenDaysRadio = (RadioButton) view.findViewById(R.id.radio_btn_one);
        RadioButton fifteenRadio = (RadioButton) view.findViewById(R.id.radio_btn_two);
        RadioButton customRadio = (RadioButton) view.findViewById(R.id.radio_btn_three);
        tvHeading.setText(R.string.filter);
        allRadio.setText(R.string.all);
        sevenDaysRadio.setText(R.string.last_7_days);
        fifteenRadio.setText(R.string.last_14_days);
        customRadio.setText(R.string.custom_date);
        // A radio change only sets startDate and endDate; fetching waits for Apply.
        radioGroup.setOnCheckedChangeListener((radioGroup1, id) -> onDateFilterChanged(radioGroup1, id));
        customRadio.setOnClickListener(view1 -> onCustomDateClicked(view1));
        filterSheet.setOnShowListener(dialogInterface -> onFilterSheetShown(tvSelectAll, radioGroup, tvBatchesCount, dialogInterface));
        // Closing the sheet puts the applied date radio back, so its dates stay in use.
        filterSheet.setOnDismissListener(dialogInterface -> radioGroup.check(checkedRadioId));
        closeIcon.setOnClickListener(v-> onFilterCloseClicked(v));
        tvApplyPaymentFilter.setOnClickListener(v-> onApplyFilterClicked(radioGroup, v));
        filterSheet.setContentView(view);
    }

    public final void setupDetailsSheet() {
        // Views are cached in fields so each tap rebinds this one sheet rather than inflating a
        // new one.
        detailsSheet = new BottomSheetDialog(getContext());
        View view = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_unpaid_upcoming_details, null);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        editLayout = view.findViewById(R.id.ll_edit);
        installmentText  = (TextView) view.findViewById(R.id.tv_installment);
        dateText = (TextView) view.findViewById(R.id.tv_date);
        amountText = (TextView) view.findViewById(R.id.tv_amount);
        dueDateText = (TextView) view.findViewById(R.id.tv_due_date);
        notesText = (TextView) view.findViewById(R.id.tv_notes);
        recordPaymentText = (TextView) view.findViewById(R.id.tv_record_payment);
        sendReminderText = (TextView) view.findViewById(R.id.tv_send_reminder);
        payFeesText = (TextView) view.findViewById(R.id.tv_pay_fees);
        ezCredLayout = (LinearLayout) view.findViewById(R.id.ll_pay_fees_with_ez_cred);
        detailsSheet.setContentView(view);
    }

    /**
     * Completes the custom range; startCalendar was set earlier by onStartDateSet. Both calendars
     * are formatted yyyy-MM-dd and the list reloads from page one. The month goes into
     * Calendar.MONTH unchanged, so it must be zero-based as Calendar expects.
     */
    private void onEndDateSet(int year, int month, int day) {
        endCalendar.set(Calendar.YEAR, year);
        endCalendar.set(Calendar.MONTH, month);
        endCalendar.set(Calendar.DAY_OF_MONTH, day);
        startDate = dateFormat.format(startCalendar.getTime());
        endDate = dateFormat.format(endCalendar.getTime());
        fetchTransactions(startDate, endDate, true);
    }

    /**
     * Only the calendar changes here; startDate keeps its old value until an end date is picked
     * and onEndDateSet formats both.
     */
    private void onStartDateSet(int year, int month, int day) {
        startCalendar.set(Calendar.YEAR, year);
        startCalendar.set(Calendar.MONTH, month);
        startCalendar.set(Calendar.DAY_OF_MONTH, day);
        showEndDatePicker();
    }

    /**
     * Both pickers open on today and block future days, so a custom range never ends after today.
     */
    public final void showEndDatePicker() {
        final DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setTitle(getString(R.string.end_date));
        Calendar calendar = Calendar.getInstance();
        datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePickerDialogFragment.setMaxDate(System.currentTimeMillis());
        datePickerDialogFragment.setOnDateSetListener((year, month, day) -> onEndDateSet(year, month, day));
        datePickerDialogFragment.show(getFragmentManager(), DatePickerDialogFragment.TAG);
    }

    public final void showStartDatePicker() {
        final DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setTitle(getString(R.string.start_date));
        Calendar calendar = Calendar.getInstance();
        datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePickerDialogFragment.setMaxDate(System.currentTimeMillis());
        datePickerDialogFragment.setOnDateSetListener((year, month, day) -> onStartDateSet(year, month, day));
        datePickerDialogFragment.show(getFragmentManager(), DatePickerDialogFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is Activity.RESULT_OK; the full refresh then waits 750 ms before
        // reloading.
        if (requestCode == REQUEST_CODE_INSTALLMENT) {
            if (resultCode == -1) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshData(true);
                    }
                }, 750);
            }
        } else if (requestCode == REQUEST_CODE_RECORD_PAYMENT) {
            if (resultCode == -1) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshData(true);
                    }
                }, 750);
            }
        } else if (requestCode == REQUEST_CODE_PAYMENT && resultCode == -1) {
            ((PaymentsActivity) getActivity()).refreshPaidTab();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement UpcomingListener makes attach fail with a
        // RuntimeException.
        if (context instanceof UpcomingListener) listener = (UpcomingListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDestroy() {
        // Detaches the presenter, drops the host, stops the search timer and removes runnables
        // posted to mainHandler, so no debounced search runs after destruction.
        if (presenter != null) presenter.onDetach();
        this.listener = null;
        if (searchTimer != null) searchTimer.cancel();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void onListScrolled() {
        // A difference of zero means the outer view is scrolled exactly to the list's bottom; a
        // list bottom of 2400 with view height 1600 and scrollY 800 gives 0. Only then, and only
        // if the presenter is idle and has more pages, is the next page appended for the same
        // range.
        if (binding.nestedScrollView.findViewById(R.id.rv_unpaid_upcoming).getBottom() - (binding.nestedScrollView.getHeight() + binding.nestedScrollView.getScrollY()) == 0) {
            if (!presenter.isLoading() && presenter.hasMoreItems()) {
                fetchTransactions(startDate, endDate, false);
            }
        }
    }

    private void onRefresh() {
        // The pull spinner stops at once; showLoading can turn it back on while the reload runs.
        binding.swipeRefreshLayout.setRefreshing(false);
        refreshData(true);
    }

    private void onViewMoreClicked(View view) {
        // The label flips by comparing the current text with the View more string, and the
        // adapter's expansion flips in step.
        if (viewMoreText.getText().toString().equals(getString(R.string.view_more))) {
            viewMoreText.setText(R.string.view_less);
        } else {
            viewMoreText.setText(R.string.view_more);
        }
        batchAdapter.toggleExpanded();
    }

    private void onFilterCloseClicked(View v) {
        filterSheet.dismiss();
    }

    private void onApplyFilterClicked(RadioGroup dateRadioGroup, View v) {
        // Applies the sheet: remembers the checked radio, copies the adapter selection into the
        // applied set, and reloads from page one with the dates onDateFilterChanged already set.
        checkedRadioId = dateRadioGroup.getCheckedRadioButtonId();
        selectedBatchIds.clear();
        selectedBatchIds.addAll(batchAdapter.getSelectedIds());
        fetchTransactions(startDate, endDate, true);
        filterSheet.dismiss();
    }

    private void onClearAllClicked(RadioGroup dateRadioGroup, View v) {
        batchAdapter.clearSelection();
        checkedRadioId = allRadio.getId();
        try {
            dateRadioGroup.check(checkedRadioId);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Each opening discards unapplied edits: the label follows selectAllFlag, the adapter goes
     * back to the applied set, the list collapses, the applied radio is re-checked and the count
     * reflects the applied set.
     */
    private void onFilterSheetShown(TextView tvSelectAll, RadioGroup dateRadioGroup, TextView tvCount, DialogInterface dialogInterface) {
        if (selectAllFlag) {
            tvSelectAll.setText(R.string.deselect_all_caps);
        } else {
            tvSelectAll.setText(R.string.select_all_caps);
        }
        // Clearing first means only the applied ids stay selected, dropping any in-sheet picks
        // that were never applied.
        batchAdapter.clearSelection();
        batchAdapter.setSelectedIds(selectedBatchIds);
        if (batchAdapter.isExpanded()) batchAdapter.toggleExpanded();
        try {
            // When the applied radio differs from the checked one, this fires onDateFilterChanged,
            // so the 7 and 14 day ranges are recomputed from the current time.
            dateRadioGroup.check(checkedRadioId);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        viewMoreText.setText(R.string.view_more);
        tvCount.setText(CommonUtils.getBatchesCountText(requireContext(),selectedBatchIds.size()));
    }

    /**
     * The applied set is cleared and replaced with the current selection. The dates
     * themselves are fetched only once the end date is picked.
     */
    private void onCustomDateClicked(View v) {
        selectedBatchIds.clear();
        selectedBatchIds.addAll(batchAdapter.getSelectedIds());
        showStartDatePicker();
        filterSheet.dismiss();
    }

    /**
     * Only updates the date fields. The relative options count back from now with add on
     * DAY_OF_YEAR, which crosses month and year boundaries: on the 3rd, minus 7 days lands in the
     * previous month. The custom option only closes the sheet, since its dates come from the
     * pickers.
     */
    private void onDateFilterChanged(RadioGroup dateRadioGroup, int id) {
        switch (id) {
            case R.id.radio_btn_zero:
                startDate = null;
                endDate = null;
                break;
            case R.id.radio_btn_one:
                startCalendar.setTimeInMillis(System.currentTimeMillis());
                startCalendar.add(Calendar.DAY_OF_YEAR, -7);
                endCalendar.setTimeInMillis(System.currentTimeMillis());
                startDate = dateFormat.format(startCalendar.getTime());
                endDate = dateFormat.format(endCalendar.getTime());
                break;
            case R.id.radio_btn_two:
                startCalendar.setTimeInMillis(System.currentTimeMillis());
                startCalendar.add(Calendar.DAY_OF_YEAR, -14);
                endCalendar.setTimeInMillis(System.currentTimeMillis());
                startDate = dateFormat.format(startCalendar.getTime());
                endDate = dateFormat.format(endCalendar.getTime());
                break;
            case R.id.radio_btn_three:
                filterSheet.dismiss();
                break;
        }
    }

    /**
     * Returning false lets the SearchView carry out its default close behaviour after the hint is
     * shown again.
     */
    private boolean onSearchClosed() {
        binding.layoutSearch.tvSearch.setVisibility(View.VISIBLE);
        return false;
    }

    private void onSearchClicked(View v) {
        binding.layoutSearch.tvSearch.setVisibility(View.GONE);
    }

    /**
     * Tutor layout: the name is the student's, and the due time is shown relative to now at day
     * resolution, such as "Tomorrow" or "In 3 days". The tax uses the organisation's tax value,
     * and the action listeners are rebound on each call to capture this transaction.
     * isStudentParent is fixed in setUp, so a fragment binds only one layout and this method never
     * needs to reshow views that the parent layout hides.
     */
    @SuppressLint("StringFormatMatches")
    public final void bindTutorDetails(FeeTransaction feeTransaction) throws ParseException {
        nameText.setText(feeTransaction.getStudent().getName());
        installmentText.setText(getString(R.string.installment_name_number, feeTransaction.getTransactionName(), feeTransaction.getInstalmentNumber()));
        dateText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryText));
        // parse throws ParseException when the due date does not match the pattern; the exception
        // propagates to onTransactionClicked.
        dateText.setText(DateUtils.getRelativeTimeSpanString(isoDateFormat.parse(feeTransaction.getDueDate()).getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
        double amount = CommonUtils.getAmountWithTax(feeTransaction.getDiscountedAmount(), feeTransaction.getTaxType(), presenter.getOrgTaxValue());
        amountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(amount)));
        String date = DateUtils2.convertDateFormat(feeTransaction.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
        dueDateText.setText(date);
        if (!TextUtils.isEmpty(feeTransaction.getRemarks())) {
            notesText.setVisibility(View.VISIBLE);
            notesText.setText(String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon), feeTransaction.getRemarks()));
        } else {
            notesText.setVisibility(View.GONE);
        }
        editLayout.setOnClickListener(v -> onInstallmentsClicked(feeTransaction, v));
        recordPaymentText.setOnClickListener(v -> onRecordPaymentClicked(feeTransaction, v));
        sendReminderText.setOnClickListener(v -> onSendReminderClicked(feeTransaction, v));
        payFeesText.setVisibility(View.GONE);
    }

    /**
     * The installments screen gets a FeeRecord carrying only the id, taken from the transaction's
     * userFeeId.
     */
    private void onInstallmentsClicked(FeeTransaction feeTransaction, View v) {
        FeeRecord feeRecord = new FeeRecord();
        feeRecord.setId(feeTransaction.getUserFeeId());
        Intent intent = new Intent(getActivity(), PaymentsInstallmentsActivity.class);
        intent.putExtra("param_fee_record", feeRecord);
        startActivityForResult(intent, REQUEST_CODE_INSTALLMENT);
        detailsSheet.dismiss();
    }

    private void onRecordPaymentClicked(FeeTransaction feeTransaction, View v) {
        // Only instalments whose isActive equals the TriState.YES value can record a payment;
        // others get a toast, and the sheet closes either way.
        if (feeTransaction.getIsActive() == TriState.YES.getValue()) {
            Intent intent = new Intent(getActivity(), RecordPaymentActivity.class);
            intent.putExtra("param_fee_transaction", feeTransaction);
            startActivityForResult(intent, REQUEST_CODE_RECORD_PAYMENT);
        } else {
            showToast(R.string.make_instalment_active);
        }
        detailsSheet.dismiss();
    }

    private void onSendReminderClicked(FeeTransaction feeTransaction, View v) {
        if (feeTransaction.getIsActive() == TriState.YES.getValue()) {
            // Same active check as record payment; the presenter gets the fee id, the transaction
            // id and the user id.
            presenter.sendReminder(feeTransaction.getUserFeeId(), feeTransaction.getId(), presenter.getUserId());
        } else {
            showToast(R.string.make_instalment_active);
        }
        detailsSheet.dismiss();
    }

    /**
     * Parent layout: the title is the transaction name, the tax uses the transaction's own tax
     * value, and the tutor-only actions and relative date are hidden.
     */
    public final void bindParentDetails(final FeeTransaction feeTransaction) {
        nameText.setText(feeTransaction.getTransactionName());
        installmentText.setText(getString(R.string.installment_number, feeTransaction.getInstalmentNumber()));
        dateText.setVisibility(View.GONE);
        double amount = CommonUtils.getAmountWithTax(feeTransaction.getDiscountedAmount(), feeTransaction.getTaxType(), feeTransaction.getTaxValue());
        amountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(amount)));
        String date = DateUtils2.convertDateFormat(feeTransaction.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
        dueDateText.setText(date);
        if (!TextUtils.isEmpty(feeTransaction.getRemarks())) {
            notesText.setVisibility(View.VISIBLE);
            notesText.setText(String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon), feeTransaction.getRemarks()));
        } else {
            notesText.setVisibility(View.GONE);
        }
        editLayout.setVisibility(View.GONE);
        recordPaymentText.setVisibility(View.GONE);
        sendReminderText.setVisibility(View.GONE);
        // The label is reset on every bind because an earlier transaction may have switched it to
        // the full-fees text.
        payFeesText.setText(R.string.pay_fees);
        // When the transaction's second TriState flag is YES, the extra pay layout appears and the
        // main button reads as full payment. Its click closes the sheet first, then passes the
        // transaction id to the host only for active instalments.
        if (feeTransaction.getEzEMIActive() == TriState.YES.getValue()) {
            payFeesText.setText(R.string.pay_full_fees);
            ezCredLayout.setVisibility(View.VISIBLE);
            ezCredLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    detailsSheet.dismiss();
                   if (feeTransaction.getIsActive() == TriState.YES.getValue()) {
                        listener.onTabSelected(feeTransaction.getId());
                   } else {
                        showToast(R.string.you_can_pay_fees_active_instalments_only);
                   }
                }
            });
        } else {
            ezCredLayout.setVisibility(View.GONE);
        }
        payFeesText.setVisibility(View.VISIBLE);
        payFeesText.setOnClickListener(v -> onPayFeeClicked(feeTransaction, v));
    }

    private void onPayFeeClicked(FeeTransaction feeTransaction, View v) {
        // The pay screen takes a list extra, so the single transaction is wrapped in one; a
        // successful result refreshes the paid tab in onActivityResult.
        if (feeTransaction.getIsActive() == TriState.YES.getValue()) {
            Intent intent = new Intent(getActivity(), PayFeeActivity.class);
            ArrayList<FeeTransaction> transactions = new ArrayList<>();
            transactions.add(feeTransaction);
            intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", transactions);
            startActivityForResult(intent, REQUEST_CODE_PAYMENT);
        } else {
            showToast(R.string.you_can_pay_fees_active_instalments_only);
        }
        detailsSheet.dismiss();
    }

    /**
     * Host contract, enforced in onAttach: setPayEnabled follows row selection, and onTabSelected
     * receives a transaction id from the parent sheet's extra pay layout.
     */
    public interface UpcomingListener {
        void setPayEnabled(boolean z);

        void onTabSelected(int i);
    }
    /**
     * Returns the rows currently selected in the adapter, so the host can pay several instalments
     * together.
     */
    public ArrayList<FeeTransaction> getUpcomingItems(){
        return upcomingAdapter.getSelectedTransactions();
    }
}
