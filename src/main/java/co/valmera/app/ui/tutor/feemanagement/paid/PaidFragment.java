/*
 * Shows a tutor's, student's or parent's paid fee transactions as a paged list, with cash, card
 * and total summaries, a debounced search box, a bottom sheet for date and batch filters, and a
 * bottom sheet with per-transaction details. onCreateView injects the presenter and inflates the
 * binding, and setUp then reads both. The fragment asks the presenter for data, and results come
 * back through the PaidView callbacks setBatches, showTransactions and showPaidSummary. The filter
 * sheet edits pending values (startDate, endDate and the adapter's selection) that take effect
 * only when they are applied. The applied dates, selectedBatchIds and checkedRadioId are the
 * committed state that paging and the reopened sheet read back.
 */
package co.valmera.app.ui.tutor.feemanagement.paid;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.data.model.payments.transactions.PaidSummaryModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity;
import co.valmera.app.utils.CurrencyFormatter;
import co.valmera.app.utils.DateUtils2;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.databinding.PaidFragmentBinding;

import androidx.core.view.ViewCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.ui.adapters.BatchFilterAdapter;


/**
 * Acts as both the presenter's view and the list adapter's action listener, so taps on rows come
 * back here through showDetails.
 */
public class PaidFragment extends BaseFragment implements PaidView, PaidTransactionAdapter.TransactionActionListener {

    /**
     * Request code for the installments screen. onActivityResult reloads only when this code
     * returns with RESULT_OK.
     */
    private static final int RC_PAYMENT_INSTALLMENT = 13222;

    @Inject
    public PaidPresenter<PaidView> presenter;

    /**
     * The committed batch filter, passed to every summary and transaction fetch. It is copied into
     * the adapter each time the sheet opens and replaced by the adapter's selection on Apply.
     */
    public HashSet<Integer> selectedBatchIds = new HashSet<>();

    public BottomSheetDialog filterSheet, detailsSheet;

    public PaidTransactionAdapter paidTransactionAdapter;

    public BatchFilterAdapter batchAdapter;
    // View bindings

    public PaidFragmentBinding binding;

    // Views of the details sheet

    public TextView tvName, tvInstallment, tvPaymentMode, tvAmount, tvReceiptDate, tvNotes, tvDownloadReceipt, tvViewRecord;

    /**
     * Mirrors the select-all toggle. Both the toggle and the adapter's onSelectAllChanged callback
     * write it, and onFilterSheetShown reads it to label the toggle.
     */
    public boolean selectAll = false;
    public boolean isStudentParent;



    /**
     * Pending range as yyyy-MM-dd strings, where null means no bound. A radio change sets these
     * immediately, before Apply commits anything.
     */
    public String startDate = null, endDate = null;
    /**
     * Range of the last fresh load. Paging reuses these, so scrolling never picks up a radio
     * choice that was never applied.
     */
    private String appliedStartDate = null, appliedEndDate = null;
    public Calendar startCalendar, endCalendar;
    public SimpleDateFormat dateFormat;
    public Timer searchTimer;

    // Bottom sheet filters views
    public TextView viewMoreLess;

    public RecyclerView batchesRecycler;
    public RadioButton allRadio;
    /**
     * Radio button id restored each time the filter sheet opens. It changes on Apply, Clear All,
     * reset and retry, but not on a plain radio tap.
     */
    public int checkedRadioId;
    /**
     * Bound to the looper of the thread that constructs the fragment. The search timer posts
     * through it so presenter and view calls leave the Timer's background thread.
     */
    public final Handler handler = new Handler();

    /**
     * The flag is kept in the fragment arguments, so it is available again when setUp reads it
     * after the fragment is recreated.
     */
    public static PaidFragment newInstance(boolean isStudentParent) {
        PaidFragment fragmentPaid = new PaidFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("param_is_student_parent", isStudentParent);
        fragmentPaid.setArguments(bundle);
        return fragmentPaid;
    }

    @Override
    public void setUp(View view) {
        // getArguments() is expected to hold this key, which holds when the fragment was built
        // with newInstance.
        isStudentParent = getArguments().getBoolean("param_is_student_parent");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        setupSearch();

        paidTransactionAdapter = new PaidTransactionAdapter(getContext(), new ArrayList<>(), this, isStudentParent);
        binding.rvPaid.setAdapter(paidTransactionAdapter);
        binding.rvPaid.setLayoutManager(new LinearLayoutManager(getContext()));
        // Paging is driven by the outer NestedScrollView. Nested scrolling is turned off on the
        // RecyclerView, so the outer view's scroll position is what moves.
        binding.nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(this::onListScrolled);
        ViewCompat.setNestedScrollingEnabled(binding.rvPaid, false);

        batchAdapter = new BatchFilterAdapter();
        // setupFilterSheet assigns allRadio, so it must run before the next line reads
        // allRadio.getId().
        setupFilterSheet();
        checkedRadioId = allRadio.getId();
        // Initial load with loadFresh false: pagination is not reset and the applied dates stay
        // null, which matches this unfiltered request.
        loadPaidTransactions(null, null, false);
        setupDetailsSheet();

        binding.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once. A pull-to-refresh drops the date filter
                // and reloads from the first page, keeping the search query and the committed
                // batches.
                binding.swipeRefreshLayout.setRefreshing(false);
                resetFilters();
            }
        });
        // The search listener cancels this timer before scheduling, so it has to exist before the
        // user first types.
        searchTimer = new Timer();
        binding.tvFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_color_primary_14dp, 0);
        // The batch list arrives later through setBatches, which fills the filter sheet's adapter.
        presenter.fetchBatches(presenter.getTutorId());
        setupClickListeners();
    }

    public final void setupClickListeners() {
        binding.layoutSearch.searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandSearch();
            }
        });

        binding.tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterSheet();
            }
        });
    }

    public final void setupSearch() {
        //custom search edit text
        binding.layoutSearch.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));


        // The hint text depends on whether the presenter allows searching by student name.
        if (presenter.canSearchByName())
            binding.layoutSearch.tvSearchHint.setText(R.string.search_by_course_or_name);
        else
            binding.layoutSearch.tvSearchHint.setText(R.string.search_by_course);

        binding.layoutSearch.searchView.setOnSearchClickListener(this::onSearchClicked);

        binding.layoutSearch.searchView.setOnCloseListener(this::onSearchClosed);

        binding.layoutSearch.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (TextUtils.isEmpty(query)) {
                    // A width check runs before a cleared query triggers a reload, so an empty
                    // query from a collapsed search view does not reload.
                    if (binding.layoutSearch.searchView.getWidth() > 0) { //Ensures the searchView is expanded before reloading

                        // Cancels any pending debounced search so a stale query cannot run after
                        // the box has been cleared.
                        searchTimer.cancel();
                        handler.removeCallbacksAndMessages(null);
                        presenter.setSearchQuery(null);

                        resetFilters();
                    }
                } else {
                    // A cancelled java.util.Timer cannot schedule again, so each keystroke cancels
                    // the old timer and creates a new one.
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    // Debounce of 500 ms. Typing three characters within 500 ms cancels the first
                    // two tasks, and only the final query reaches the presenter.
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Switches from the Timer thread back to the handler's looper before
                            // touching the presenter and the views.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    presenter.setSearchQuery(query);
                                    resetFilters();
                                }
                            });
                        }
                    }, 500);
                }
                // Returning true marks the text change as handled by this listener.
                return true;
            }
        });
    }

    private void onSearchClicked(View view) {
        //If search icon in searchView was clicked, hide the search hint text as the searchbar is now expanded
        binding.layoutSearch.tvSearchHint.setVisibility(View.GONE);
    }

    private boolean onSearchClosed() {
        //If the 'X' icon in searchView was clicked, show the search hint text as the searchBar is about to close
        binding.layoutSearch.tvSearchHint.setVisibility(View.VISIBLE);
        // Returning false lets SearchView carry out its default close behaviour.
        return false;
    }

    public final void setupDetailsSheet() {
        detailsSheet = new BottomSheetDialog(getContext());
        View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_paid_details, null);

        tvName = sheetView.findViewById(R.id.tv_name);
        tvInstallment = sheetView.findViewById(R.id.tv_installment);
        tvPaymentMode = sheetView.findViewById(R.id.tv_payment_mode);
        tvAmount = sheetView.findViewById(R.id.tv_amount);
        tvReceiptDate = sheetView.findViewById(R.id.tv_receipt_date);
        tvNotes = sheetView.findViewById(R.id.tv_notes);
        tvDownloadReceipt = sheetView.findViewById(R.id.tv_download_receipt);
        tvViewRecord = sheetView.findViewById(R.id.tv_view_record);

        detailsSheet.setContentView(sheetView);
    }

    /**
     * Students and parents see the transaction name and installment number. Tutors see the
     * student's name plus the transaction name. The amount shown is the discounted amount after
     * CommonUtils applies the tax type and tax value.
     */
    public final void bindDetails(FeeTransaction transaction) {
        if (isStudentParent) {
            tvName.setText(transaction.getTransactionName());
            tvInstallment.setText(String.format(Locale.getDefault(), getString(R.string.installment_number), transaction.getInstalmentNumber()));
        } else {
            tvName.setText(transaction.getStudent().getName());
            tvInstallment.setText(String.format(Locale.getDefault(), getString(R.string.installment_name_number),
                    transaction.getTransactionName(), transaction.getInstalmentNumber()));
        }
        tvPaymentMode.setText(String.format(Locale.getDefault(), getString(R.string.paid_by_paymentmode), transaction.getPaymentMode()));
        double amount = CommonUtils.getAmountWithTax(transaction.getDiscountedAmount(), transaction.getTaxType(), transaction.getTaxValue());
        tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(amount)));
        // Receipt dates come as ISO timestamps with milliseconds and are shown as dd/MM/yyyy.
        tvReceiptDate.setText(DateUtils2.convertDateFormat(transaction.getReceiptDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy"));

        if (!TextUtils.isEmpty(transaction.getRemarks())) {
            tvNotes.setVisibility(View.VISIBLE);
            String notes = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon), transaction.getRemarks());
            tvNotes.setText(notes);
        } else
            tvNotes.setVisibility(View.GONE);

        // Both listeners are set again on every bind so they capture the transaction currently
        // shown, not one from an earlier tap.
        tvDownloadReceipt.setOnClickListener(v -> onDownloadReceiptClicked(transaction, v));

        if (isStudentParent) {
            tvViewRecord.setVisibility(View.GONE);
        } else {
            tvViewRecord.setVisibility(View.VISIBLE);
            tvViewRecord.setOnClickListener(v -> onViewRecordClicked(transaction, v));
        }
    }

    private void onDownloadReceiptClicked(FeeTransaction transaction, View v) {
        if (presenter.canSearchByName())
            downloadReceipt(transaction);
        else
            downloadReceipt(transaction);

        // The sheet closes whether the download starts, needs permission, or has no receipt URL.
        detailsSheet.dismiss();
    }

    private void onViewRecordClicked(FeeTransaction transaction, View v) {
        // Only the id is set on the FeeRecord passed to the installments screen, which is opened
        // for a result so a RESULT_OK can trigger a reload.
        FeeRecord feeRecord = new FeeRecord();
        feeRecord.setId(transaction.getUserFeeId());
        Intent intent = new Intent(getActivity(), PaymentsInstallmentsActivity.class);
        intent.putExtra("param_fee_record", feeRecord);
        startActivityForResult(intent, RC_PAYMENT_INSTALLMENT);
        detailsSheet.dismiss();
    }

    public final void setupFilterSheet() {
        filterSheet = new BottomSheetDialog(getContext());
        View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_payment_filters, null);

        TextView tvHeading = sheetView.findViewById(R.id.tv_heading);
        TextView tvBatchesCount = sheetView.findViewById(R.id.tv_batches_count);
        RadioButton radioOne = sheetView.findViewById(R.id.radio_btn_one);
        RadioButton radioTwo = sheetView.findViewById(R.id.radio_btn_two);
        RadioButton radioCustom = sheetView.findViewById(R.id.radio_btn_three);

        TextView btnApply = sheetView.findViewById(R.id.btn_apply_payment_filter);
        TextView selectAllText = sheetView.findViewById(R.id.tv_select_all);
        TextView tvClearAll = sheetView.findViewById(R.id.tv_clear_all);
        RadioGroup group = sheetView.findViewById(R.id.radio_group);
        LinearLayout llBatchesFilter = sheetView.findViewById(R.id.ll_batches_filter);

        // Students and parents get no batch filter, only the date options.
        if (presenter.isStudent() || presenter.isParent())
            llBatchesFilter.setVisibility(View.GONE);
        else
            llBatchesFilter.setVisibility(View.VISIBLE);

        ImageView ivClose = sheetView.findViewById(R.id.iv_close);

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and label change right away, while the adapter update is posted to run
                // on a later pass of the message loop.
                if (selectAll) {
                    //in case of clear all
                    new Handler().post(() -> {
                        deselectAllBatches();
                    });
                    selectAllText.setText(R.string.select_all_caps);
                    selectAll = false;
                } else {
                    //in case of select all
                    new Handler().post(() -> {
                        selectAllBatches();
                    });
                    selectAllText.setText(R.string.deselect_all_caps);
                    selectAll = true;
                }
            }

            private void selectAllBatches() {
                batchAdapter.selectAll();
            }

            private void deselectAllBatches() {
                batchAdapter.deselectAll();
            }
        });

        // Clear All empties the adapter selection and moves checkedRadioId to All at once.
        // selectedBatchIds is untouched until Apply.
        tvClearAll.setOnClickListener(view -> onClearAllClicked(group, view));

        // Keeps the select-all label and the count text in step with selections made on individual
        // batch rows.
        batchAdapter.setSelectionListener(new BatchFilterAdapter.BatchSelectionListener() {
            @Override
            public void onSelectAllChanged(boolean isSelected) {
                selectAll = isSelected;
                if (isSelected)
                    selectAllText.setText(R.string.deselect_all_caps);
                else
                    selectAllText.setText(R.string.select_all_caps);
            }

            @Override
            public void onCountChanged(int selectionCount) {
                tvBatchesCount.setText(CommonUtils.getBatchesCountText(requireContext(), selectionCount));
            }
        });

        batchesRecycler = sheetView.findViewById(R.id.rv_batches);
        batchesRecycler.setNestedScrollingEnabled(false);
        batchesRecycler.setAdapter(batchAdapter);

        viewMoreLess = sheetView.findViewById(R.id.tv_view_more_less);
        viewMoreLess.setOnClickListener(this::onViewMoreLessClicked);

        allRadio = sheetView.findViewById(R.id.radio_btn_zero);
        tvHeading.setText(R.string.filter);
        allRadio.setText(R.string.all);
        radioOne.setText(R.string.last_7_days);
        radioTwo.setText(R.string.last_14_days);
        radioCustom.setText(R.string.custom_date);

        // Changing the radio sets the pending dates only. Nothing loads until Apply or the custom
        // date flow finishes.
        group.setOnCheckedChangeListener((radioGroup, i) -> onDateFilterChanged(radioGroup, i));

        // Tapping the custom option starts the two-step date picker flow, in addition to the
        // checked-change handling.
        radioCustom.setOnClickListener(view -> onCustomDateClicked(view));

        // Each time the sheet is shown, its views are rebuilt from the committed state, discarding
        // edits made earlier without Apply.
        filterSheet.setOnShowListener(dialogInterface -> onFilterSheetShown(selectAllText, group, tvBatchesCount, dialogInterface));
        ivClose.setOnClickListener(view -> onFilterCloseClicked(view));
        btnApply.setOnClickListener(view -> onFilterApplyClicked(group, view));

        filterSheet.setContentView(sheetView);
    }

    private void onClearAllClicked(RadioGroup group, View view) {
        batchAdapter.clearSelection();
        checkedRadioId = allRadio.getId();
        try {
            // A failure to restore the radio selection is logged and ignored instead of crashing
            // the sheet.
            group.check(checkedRadioId);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void onViewMoreLessClicked(View view) {
        // The label switches by comparing its current text with the view_more string, then the
        // adapter's expanded state is toggled to match.
        if (viewMoreLess.getText().toString().equals(getString(R.string.view_more)))
            viewMoreLess.setText(R.string.view_less);
        else
            viewMoreLess.setText(R.string.view_more);

        batchAdapter.toggleExpanded();
    }

    /**
     * Preset ranges end today and start 7 or 14 days earlier. The calendars are reset to the
     * current time first, so an earlier custom pick does not leak in.
     */
    private void onDateFilterChanged(RadioGroup radioGroup, int i) {
        switch (i) {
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
                // The custom option only closes the sheet here. Its dates come from the picker
                // callbacks started by onCustomDateClicked.
                filterSheet.dismiss();
                break;

            default:
                break;
        }
    }

    private void onCustomDateClicked(View view) {
        // The custom flow adds the sheet's current selection to the committed batches without
        // clearing them first, and leaves checkedRadioId unchanged.
        selectedBatchIds.addAll(batchAdapter.getSelectedIds());
        showStartDatePicker();
        filterSheet.dismiss();
    }

    private void onFilterSheetShown(TextView selectAllText, RadioGroup radioGroup, TextView tvBatchesCount, DialogInterface dialogInterface) {
        if (selectAll)
            selectAllText.setText(R.string.deselect_all_caps);
        else
            selectAllText.setText(R.string.select_all_caps);

        // The selection is cleared before the committed ids are restored, so rows picked without
        // Apply are dropped. The list also reopens collapsed.
        batchAdapter.clearSelection();
        batchAdapter.setSelectedIds(selectedBatchIds);
        if (batchAdapter.isExpanded())
            batchAdapter.toggleExpanded();

        try {
            radioGroup.check(checkedRadioId);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        viewMoreLess.setText(R.string.view_more);
        // The count comes from the committed set, not from the adapter.
        tvBatchesCount.setText(CommonUtils.getBatchesCountText(requireContext(), selectedBatchIds.size()));
    }

    private void onFilterCloseClicked(View view) {
        filterSheet.dismiss();
    }

    private void onFilterApplyClicked(RadioGroup radioGroup, View view) {
        // Apply commits the radio id and batch set, then runs a fresh load with the pending dates,
        // which also become the applied dates.
        checkedRadioId = radioGroup.getCheckedRadioButtonId();
        selectedBatchIds.clear();
        selectedBatchIds.addAll(batchAdapter.getSelectedIds());
        loadPaidTransactions(startDate, endDate, true);
        filterSheet.dismiss();
    }


    private void onListScrolled() {
        // The bottom is detected only by exact equality. For example, a list bottom of 2400, a
        // viewport height of 800 and a scrollY of 1600 give 0 and trigger the next page.
        if ((binding.nestedScrollView.findViewById(R.id.rv_paid).getBottom() - (binding.nestedScrollView.getHeight() + binding.nestedScrollView.getScrollY())) == 0) {
            //scroll view is at bottom
            //load more transactions
            if (!presenter.isLoading() && presenter.hasMoreData()) {
                // Uses the applied dates and loadFresh false, so the next page is appended to the
                // current list and pagination is not reset.
                loadPaidTransactions(appliedStartDate, appliedEndDate, false);
            }
        }
    }

    public void expandSearch() {
        if (binding.layoutSearch.searchView.isIconified()) {
            binding.layoutSearch.tvSearchHint.setVisibility(View.GONE);
            binding.layoutSearch.searchView.setIconified(false);
        }
    }

    @Override
    public void showProgress() {
        // The guards avoid restarting or re-stopping the swipe spinner when it is already in the
        // requested state.
        if (!binding.swipeRefreshLayout.isRefreshing())
            binding.swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideProgress() {
        if (binding.swipeRefreshLayout.isRefreshing())
            binding.swipeRefreshLayout.setRefreshing(false);
    }

    public final void loadPaidTransactions(String startDate, String endDate, boolean loadFresh) {
        if (loadFresh) {
            // A fresh load resets the presenter's paging and empties the list before requesting,
            // then records the dates that paging will reuse.
            presenter.resetPagination();
            paidTransactionAdapter.clear();
            appliedStartDate = startDate;
            appliedEndDate = endDate;
        }
        // The summary is requested on every call, including the page loads triggered by scrolling.
        presenter.fetchPaidSummary(startDate, endDate, presenter.getTutorId(), selectedBatchIds);
        presenter.fetchPaidTransactions(startDate, endDate, presenter.getTutorId(), selectedBatchIds);
    }

    // Update filter bottom sheet batch adapter
    @Override
    public void setBatches(List<? extends BatchList> batches) {
        batchAdapter.updateBatches(batches);
        // The view-more toggle appears only when there are more than 5 batches, and the label
        // resets to view_more whenever the list changes.
        viewMoreLess.setVisibility(batches.size() > 5 ? View.VISIBLE : View.GONE);
        viewMoreLess.setText(R.string.view_more);
    }

    @Override
    public void showTransactions(ArrayList<FeeTransaction> transactionArrayList) {
        // Pages are appended. The empty state depends on the total count, so a later empty page
        // does not hide items already shown.
        paidTransactionAdapter.addTransactions(transactionArrayList);

        if (paidTransactionAdapter.getItemCount() < 1) {
            binding.layoutEmpty.setVisibility(View.VISIBLE);
            binding.layoutContent.setVisibility(View.GONE);
        } else {
            binding.layoutEmpty.setVisibility(View.GONE);
            binding.layoutContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showDetails(FeeTransaction transaction) {
        // Tapping a row before the details sheet exists does nothing.
        if (detailsSheet != null) {
            bindDetails(transaction);
            detailsSheet.show();
        }
    }

    public final void resetFilters() {
        presenter.fetchPaidSummary(null, null, presenter.getTutorId(), selectedBatchIds);
        // Either branch leaves the pending dates null. If All is not already checked, setChecked
        // fires onDateFilterChanged, which clears them. The search query and committed batches
        // stay as they are.
        if (allRadio.isChecked()) {
            startDate = null;
            endDate = null;
            loadPaidTransactions(null, null, true);
        } else {
            allRadio.setChecked(true);
            loadPaidTransactions(null, null, true);
        }
        checkedRadioId = allRadio.getId();
    }

    @Override
    public void showPaidSummary(PaidSummaryModel paidSummaryModel) {
        binding.tvTotalAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithDecimals(String.valueOf(paidSummaryModel.getPaidSummary().getTotalAmount()), 0));
        binding.tvCashAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithDecimals(String.valueOf(paidSummaryModel.getPaidSummary().getCashAmount()), 0));
        binding.tvCardAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithDecimals(String.valueOf(paidSummaryModel.getPaidSummary().getCardAmount()), 0));
    }

    @Override
    public void onEmptyStateRetry() {
        presenter.fetchPaidSummary(null, null, presenter.getTutorId(), selectedBatchIds);
        allRadio.setChecked(true);
        checkedRadioId = allRadio.getId();
        loadPaidTransactions(null, null, true);
        setLoaderVisible(true);
    }

    public void showFilterSheet() {
        if (filterSheet != null) filterSheet.show();
    }

    public final void downloadReceipt(FeeTransaction transaction) {
        String URL = transaction.getReceiptUrl();

        // An empty or null receipt URL shows an error instead of trying a download.
        if (!TextUtils.isEmpty(URL)) {
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Intent intent = new Intent(getActivity(), DownloadPaymentReceiptService.class);
                Bundle bundle = new Bundle();
                bundle.putString("param_download_url", URL);
                intent.putExtra("param_bundle", bundle);
                // The URL is passed to the service inside a nested bundle under param_bundle, not
                // as a top-level extra.
                getActivity().startService(intent);
                showToast(R.string.receipt_being_downloaded_check_notification);
            } else
                requestPermissions(3, presenter.getRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        } else
            showError(R.string.receipt_not_available_currently);
    }

    @Override
    public void onPermissionResult(int requestCode, boolean isGranted) {
        switch (requestCode) {
            // Only a denial produces feedback, and it has to use the same code as the request in
            // downloadReceipt.
            case 3:
                if (!isGranted)
                    showToast(R.string.storage_permission_required_for_download);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A change confirmed on the installments screen reloads the list from the first page
        // without a date filter.
        if(requestCode == RC_PAYMENT_INSTALLMENT && resultCode == Activity.RESULT_OK)
            resetFilters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is created here, before setUp reads it, and the presenter is injected and
        // attached in bindViewsRoot at the same point.
        binding = PaidFragmentBinding.inflate(inflater, container, false);
        bindViewsRoot(binding.getRoot());
        return binding.getRoot();
    }

    public final void bindViewsRoot(View view) {
        // Injection has to come before attachView, and both before setUp, which calls the
        // presenter.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setRootView((ViewGroup) view);
    }

    /**
     * The end picker opens on today's date and limits choices to the epoch through now.
     */
    public final void showEndDatePicker() {
        DatePickerDialogFragment datePickerFragment = new DatePickerDialogFragment();
        datePickerFragment.setTitle(getString(R.string.end_date));

        Calendar cal = Calendar.getInstance();
        datePickerFragment.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerFragment.setMinDate(0L);
        datePickerFragment.setMaxDate(System.currentTimeMillis());
        datePickerFragment.setOnDateSetListener((year, month, day) -> onEndDateSet(year, month, day));
        datePickerFragment.show(getFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * The start picker only records its date and opens the end picker. If the end picker is
     * cancelled, startCalendar has changed but nothing reloads.
     */
    public final void showStartDatePicker() {
        DatePickerDialogFragment startDatePicker = new DatePickerDialogFragment();
        startDatePicker.setTitle(getString(R.string.start_date));

        Calendar cal = Calendar.getInstance();
        startDatePicker.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        startDatePicker.setMinDate(0L);
        startDatePicker.setMaxDate(System.currentTimeMillis());
        startDatePicker.setOnDateSetListener((year, month, day) -> onStartDateSet(year, month, day));
        startDatePicker.show(getFragmentManager(), DatePickerDialogFragment.TAG);
    }

    private void onStartDateSet(int year, int month, int day) {
        // The year, month and day are set on the existing calendar, so its time of day is kept
        // from the last time it was set.
        startCalendar.set(Calendar.YEAR, year);
        startCalendar.set(Calendar.MONTH, month);
        startCalendar.set(Calendar.DAY_OF_MONTH, day);
        showEndDatePicker();
    }

    private void onEndDateSet(int year, int month, int day) {
        endCalendar.set(Calendar.YEAR, year);
        endCalendar.set(Calendar.MONTH, month);
        endCalendar.set(Calendar.DAY_OF_MONTH, day);
        // The custom range is formatted and loaded fresh, becoming the applied range.
        // checkedRadioId still holds the previously applied option.
        startDate = dateFormat.format(startCalendar.getTime());
        endDate = dateFormat.format(endCalendar.getTime());
        loadPaidTransactions(startDate, endDate, true);
    }

    @Override
    public void onDestroy() {
        // Detaches the presenter, stops the search timer and drops posted callbacks, so no
        // debounced search runs after the fragment is destroyed.
        if (presenter != null)
            presenter.onDetach();

        if (searchTimer != null)
            searchTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
