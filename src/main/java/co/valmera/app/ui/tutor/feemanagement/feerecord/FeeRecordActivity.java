/*
 * Collects the inputs for a new fee record: students, a transaction name, a joining date, a fee
 * structure, a discount, a GST type, the handling-fee payer and an optional EzCred EMI opt-in. The
 * presenter holds the shared state, and sub-screens send their results back through
 * onActivityResult. Fee settings are fetched on every resume, and they decide which EMI controls
 * are shown. When the user taps done, the form is validated, then turned into a FeeRecord with one
 * instalment per structure instalment, each carrying its share of the discount and a due date
 * counted from the joining date. The record goes to the instalments screen, and when that screen
 * succeeds this one finishes with RESULT_OK.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.StructureInstalment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity;
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.databinding.ActivityFeeRecordBinding;

import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog;

import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.DeeplinkNavigator;

import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

import co.valmera.app.ui.common.utils.dialogs.DatePickerListener;


public class FeeRecordActivity extends BaseActivity implements FeeRecordView, View.OnClickListener {

    @Inject
    public FeeRecordPresenter<FeeRecordView> presenter;

    // bottom sheet for gst radio button options
    public BottomSheetDialog gstBottomSheet;

    /**
     * Set by onGstTypeChanged from the bottom sheet. It is used only when the chosen structure's
     * tax type is not NO_TAX; otherwise the record gets -1.
     */
    public int gstType;

    // flag to check if all items are selected..
    public int selectionAllFlag = 0;

    // local lists for handling selection
    public ArrayList<StudentBaseModel> selectedStudents = new ArrayList<>();
    /**
     * Kept here as well as in the presenter, so that reopening the student list restores the
     * previous selection.
     */
    public ArrayList<StudentBaseModel> unselectedStudents = new ArrayList<>();

    public String selectedFilters = null;

    public ActivityFeeRecordBinding binding;

    public HelpVideoData paymentHelpVideo = null;

    /**
     * Stays -1 until onFeeSettingsFetched runs. The confirm action of the enable-EMI dialog sends
     * it to the presenter.
     */
    public int feeSettingsId = -1;

    public int orgEmiAllowed = AppConstants.YesNoConstants.noValue;

    /**
     * -1 until settings arrive. Once settings arrive, -1 shows the EzCred info layout in
     * updateEzEmiVisibility and makes shouldShowHeaderText true.
     */
    public int ezEmiAvailable = -1;

    /**
     * EMI message from fee settings. It is shown in the info layout and passed to the structure
     * picker as its header text.
     */
    public String headerText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityFeeRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must run before setupViews, because setupViews and its helpers already call the injected
        // presenter.
        injectDependencies();
        setupViews();
    }

    public static void onTurnOnEzEmiClicked(FeeRecordActivity activity) {
        activity.showEnableEzEmiDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on first creation, so the EMI state is refreshed after
        // returning from sub-screens or after the enable dialog changes it.
        presenter.fetchFeeSettings(presenter.getTutorId());
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public final void setupViews() {

        binding.tvDiscountLabel.setText(String.format(getString(R.string.str_enter_discount), presenter.getDataManager().getCurrencySymbol()));

        setupToolbar();
        setupGstBottomSheet();
        setupHandlingFeeSpinner();
        // Only the presenter's date is set here, not the label. The date label keeps its
        // placeholder until the user picks a date, so validateAndProceed still requires an
        // explicit pick.
        presenter.setJoiningDate(Calendar.getInstance());

        setupPaymentHelpButton();

        binding.tvViewSchemes.setOnClickListener(v -> {
            startActivity(new Intent(FeeRecordActivity.this, EzCreditSchemesActivity.class));
        });

        setClickListeners();
    }

    public final void openFeeStructureSelection() {

        Intent intent = new Intent(this, SelectActivity.class);
        // The current structure, possibly null before a first pick, is passed so the picker can
        // mark it as selected. The result comes back under request code 1234.
        intent.putExtra("param_selected_item", presenter.getFeeStructure());
        intent.putExtra("param_add_option_type", AppConstants.CourseHierarchyLevel.Structure);
        intent.putExtra("param_add_option_id", 0);

        intent.putExtra("PARAM_IS_FEE_STRUCTURE_SELECTION", true);
        intent.putExtra("PARAM_TO_SHOW_HEADER", shouldShowHeaderText());
        intent.putExtra("PARAM_HEADER_TEXT", headerText);

        startActivityForResult(intent, 1234);
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void onFeeSettingsFetched(FeeSettingsModel feeSettingsModel) {

        // Stores the EMI flags for later checks in proceedToInstallments, in onActivityResult and
        // in the enable dialog, then refreshes the message and the visible controls.
        feeSettingsId = feeSettingsModel.getFeeSettings().getId();

        orgEmiAllowed = feeSettingsModel.getFeeSettings().getOrgEMIAllowed();

        ezEmiAvailable = feeSettingsModel.getFeeSettings().getEzEMIAvailable();

        headerText = feeSettingsModel.getFeeSettings().getEzEMIMsg();

        setEzEmiMessage(headerText);
        updateEzEmiVisibility(orgEmiAllowed, ezEmiAvailable);
    }

    /**
     * Returns the instalment's due date counted from the presenter's joining date, formatted with
     * the pattern shown. A DOJ-plus-days trigger of 30 moves the date 30 days forward. Any trigger
     * other than the two handled ones leaves the joining date unchanged. A copy of the calendar is
     * used, so the shared joining date is not changed.
     */
    public final String calculateDueDate(StructureInstalment instalment) {

        AppConstants.TriggerType triggerType = AppConstants.TriggerType.valueOf(instalment.getTrigger());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(presenter.getJoiningDate().getTime());

        if (triggerType == AppConstants.TriggerType.NUMBER_OF_DAYS_AFTER_DOJ) {
            calendar.add(Calendar.DATE, instalment.getTriggerValue());
        } else if (triggerType == AppConstants.TriggerType.NUMBER_OF_MONTHS_AFTER_DOJ) {
            calendar.add(Calendar.MONTH, instalment.getTriggerValue());
        }

        return DateUtils2.formatDate(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public static void onDateChanged(FeeRecordActivity activity) {
        activity.updateDateLabel();
    }

    public final void proceedToInstallments() {

        // The EzCred limits apply only when the organisation allows EMI, the service is available
        // and the box is ticked. With an amount of 14000 and no discount, the net of 14000 is
        // below 15000 and the method stops. A structure with two instalments also stops here.
        if ((orgEmiAllowed == AppConstants.YesNoConstants.yesValue)
                && (ezEmiAvailable == AppConstants.YesNoFlags.yesValue)
                && binding.cbEzEmi.isChecked()) {

            double amount = presenter.getFeeStructure().getAmount();

            int discount = 0;
            if (!TextUtils.isEmpty(binding.etDiscount.getText())) {
                discount = Integer.parseInt(binding.etDiscount.getText().toString());
            }

            if (amount - discount < 15000) {
                showError(R.string.ezcred_not_applicable_for_fees_than_15000);
                return;
            }

            if (presenter.getFeeStructure().getInstalments().size() != 1) {
                showToast(getString(R.string.ezcred_applicable_only_installment_is_1));
                return;
            }
        }

        // Repeats the same three conditions so the record and every instalment carry the YES or NO
        // TriState value.
        int ezEmiActive = AppConstants.TriState.NO.getValue();
        if (orgEmiAllowed == AppConstants.YesNoConstants.yesValue
                && ezEmiAvailable == AppConstants.YesNoFlags.yesValue
                && binding.cbEzEmi.isChecked()) {

            ezEmiActive = AppConstants.TriState.YES.getValue();
        }

        FeeRecord feeRecord = new FeeRecord();

        // -1 marks the record as new. The student selection fields come from the presenter, which
        // onActivityResult filled from the student list.
        feeRecord.setId(-1);
        feeRecord.setLocalSelectedStudents(presenter.getSelectedStudents());
        feeRecord.setLocalDeselectedStudents(presenter.getDeselectedStudents());
        feeRecord.setLocalIsAllSelected(presenter.getIsAllSelected());
        feeRecord.setLocalFilterString(presenter.getFilterString());
        feeRecord.setStructureId(presenter.getFeeStructure().getId());
        feeRecord.setName(String.valueOf(binding.etName.getText()).trim());
        feeRecord.setTaxType(presenter.getFeeStructure().getTaxType());
        feeRecord.setEzEMIActive(ezEmiActive);

        if (presenter.getFeeStructure().getTaxType() == AppConstants.TaxType.NO_TAX.getValue()) {
            feeRecord.setGstType(-1);
        } else {
            feeRecord.setGstType(gstType);
        }

        // Callers reach this method only when the discount field is empty or holds an integer
        // smaller than the structure amount. That check happens in validateAndProceed.
        if (!TextUtils.isEmpty(binding.etDiscount.getText())) {
            feeRecord.setDiscount(Integer.parseInt(String.valueOf(binding.etDiscount.getText())));
        }

        feeRecord.setNumberOfInstalments(presenter.getFeeStructure().getInstalments().size());

        String joiningDate = DateUtils2.formatDate(presenter.getJoiningDate().getTime(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // The source and target patterns are the same here, so the string is parsed and formatted
        // again in the same form.
        joiningDate = DateUtils2.convertDateFormat(joiningDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        feeRecord.setDateOfJoining(joiningDate);

        // Instalments are built from the discount already stored on the record, so every
        // instalment gets part of the same discount that the record itself shows.
        ArrayList<FeeRecordInstalment> instalments = buildInstalments(feeRecord.getDiscount(), ezEmiActive);
        feeRecord.setInstalments(instalments);

        // The amount is cast to int before subtracting. An amount of 20000.0 with a discount of
        // 500 gives 19500.
        feeRecord.setDiscountedAmount((int) presenter.getFeeStructure().getAmount() - feeRecord.getDiscount());

        AppConstants.PaymentResponsibility paymentResponsibility =
                (AppConstants.PaymentResponsibility) binding.spinnerHandlingFee.getSelectedItem();

        // The spinner holds PaymentResponsibility values. BY_STUDENT maps to payer type 1, and
        // every other choice maps to 0.
        if (paymentResponsibility == AppConstants.PaymentResponsibility.BY_STUDENT) {
            feeRecord.setHandlingFeePayerType(1);
        } else {
            feeRecord.setHandlingFeePayerType(0);
        }

        Intent intent = new Intent(this, PaymentsInstallmentsActivity.class);
        intent.putExtra("param_fee_record", feeRecord);

        // Request code 13222. A RESULT_OK for it in onActivityResult closes this screen too.
        startActivityForResult(intent, 13222);
    }

    /**
     * Splits the discount into instalmentCount integer parts and puts the remainder on the first
     * part, so the parts add up exactly to the discount. A discount of 100 over 3 instalments
     * gives 33 each with a remainder of 1, so the list is [34, 33, 33]. When the count is 0 the
     * loop body never runs, so no division happens and an empty list is returned.
     */
    public final ArrayList<Integer> splitAmountAcrossInstalments(int discount, int instalmentCount) {

        ArrayList<Integer> amountList = new ArrayList<>(instalmentCount);

        for (int index = 0; index < instalmentCount; index++) {

            int share = discount / instalmentCount;
            int remainder = discount % instalmentCount;

            Integer value = share;
            if (index == 0) {
                value = value + remainder;
            }
            amountList.add(value);
        }

        return amountList;
    }

    public final ArrayList<FeeRecordInstalment> buildInstalments(int discount, int ezEMIActive) {

        int instalmentCount = presenter.getFeeStructure().getInstalments().size();
        ArrayList<Integer> amountList = splitAmountAcrossInstalments(discount, instalmentCount);

        ArrayList<FeeRecordInstalment> feeRecordInstalments = new ArrayList<>();

        // The index matches amountList, because both have the same size as the structure's
        // instalment list.
        for (int index = 0; index < presenter.getFeeStructure().getInstalments().size(); index++) {

            StructureInstalment structureInstalment = presenter.getFeeStructure().getInstalments().get(index);

            FeeRecordInstalment feeRecordInstalment = new FeeRecordInstalment();
            // Each instalment's discounted amount is its structure amount minus its share. With
            // structure instalments of 5000, 5000 and 5000 and the split above, the amounts are
            // 4966, 4967 and 4967.
            feeRecordInstalment.setDiscountedAmount(structureInstalment.getAmount()
                    - amountList.get(index));

            feeRecordInstalment.setDueDate(calculateDueDate(structureInstalment));
            feeRecordInstalment.setEzEMIActive(ezEMIActive);

            feeRecordInstalments.add(feeRecordInstalment);
        }

        return feeRecordInstalments;
    }

    /**
     * True only when the organisation allows EMI but the fetched availability is still -1. The
     * structure picker then shows the EMI header text.
     */
    public final boolean shouldShowHeaderText() {
        return orgEmiAllowed == AppConstants.YesNoConstants.yesValue && ezEmiAvailable == -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Student list result for request code 5742. The selection is stored both locally, so
        // reopening the list restores it, and in the presenter, which proceedToInstallments reads.
        if (requestCode == 5742
                && resultCode == Activity.RESULT_OK && data != null) {

            selectedStudents = data.getParcelableArrayListExtra("param_selected_items");
            unselectedStudents = data.getParcelableArrayListExtra("param_unselected_items");
            selectionAllFlag = data.getIntExtra("param_is_al_selected", 0);
            selectedFilters = data.getStringExtra("param_selected_filters");
            String selectionText = data.getStringExtra("param_selection_text");

            // The label is compared against its placeholder in validateAndProceed, so this text is
            // what marks students as chosen.
            binding.tvSelectStudent.setText(selectionText);

            presenter.setSelectedStudents(selectedStudents);
            presenter.setDeselectedStudents(unselectedStudents);
            presenter.setIsAllSelected(selectionAllFlag);
            presenter.setFilterString(selectedFilters);

        } else if (requestCode == 1234) {

            if (resultCode == RESULT_OK && data != null) {

                // The picked structure replaces the presenter's copy. Its tax type decides whether
                // the GST row is shown.
                presenter.setFeeStructure((FeeStructure) data.getParcelableExtra("param_selected_item"));
                binding.tvSelectFeeStructure.setText(presenter.getFeeStructure().getName());

                if (presenter.getFeeStructure().getTaxType() != AppConstants.TaxType.NO_TAX.getValue()) {
                    binding.tvGstLabel.setVisibility(View.VISIBLE);
                    binding.tvGstType.setVisibility(View.VISIBLE);
                } else {
                    binding.tvGstLabel.setVisibility(View.GONE);
                    binding.tvGstType.setVisibility(View.GONE);
                }

                // Pre-ticks the EMI box only when the organisation allows EMI, the service is
                // available and the structure allows EzCred. Otherwise the box is cleared.
                boolean ezEmiActive = orgEmiAllowed == AppConstants.YesNoConstants.yesValue
                        && ezEmiAvailable == AppConstants.YesNoFlags.yesValue
                        && presenter.getFeeStructure().getEzEMIAllowed() == AppConstants.TriState.YES.getValue();

                binding.cbEzEmi.setChecked(ezEmiActive);

            } else if (resultCode == RESULT_CANCELED && data != null) {
                // A cancelled picker can still return the list of structures it offered. That list
                // is kept in the presenter.
                presenter.setSelectableStructures(data.getParcelableArrayListExtra("param_selectable_list"));
            }

        } else if (requestCode == 13222 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Has an effect only when the organisation allows EMI. The three availability values are
     * checked separately, and any other value leaves the views as they were.
     */
    public final void updateEzEmiVisibility(int orgEmi, int ezEmi) {
        if (orgEmi == AppConstants.YesNoConstants.yesValue) {

            if (ezEmi == AppConstants.YesNoFlags.yesValue) {
                showEzEmiTurnedOn();
            }
            if (ezEmi == AppConstants.YesNoFlags.noValue) {
                showEzEmiTurnedOff();
            }
            if (ezEmi == -1) {
                binding.layoutEzEmiInfo.getRoot().setVisibility(View.VISIBLE);
            }
        }
    }

    public final void setEzEmiMessage(String ezEmiMsg) {

        // Falls back to two joined resource strings when the server message is null or empty.
        if (TextUtils.isEmpty(ezEmiMsg)) {
            ezEmiMsg = getString(R.string.ezcred_allows_you_the_flexibility)
                    + getString(R.string.student_upfront_while_they_pay_in_easy_instalments);
        }
        binding.layoutEzEmiInfo.tvEzEmiInfo.setText(ezEmiMsg);
        binding.layoutEzEmiInfo.tvEzEmiInfo.setOnClickListener(v -> {
            presenter.onEzEmiInfoClicked(null);
        });
    }

    public final void showEzEmiTurnedOff() {
        binding.layoutEzEmiInfo.getRoot().setVisibility(View.GONE);
        binding.llEzEmi.setVisibility(View.VISIBLE);
        // The box is disabled while the service is off. Tapping the row or the message opens the
        // enable dialog instead.
        binding.cbEzEmi.setEnabled(false);
        binding.llEzEmi.setOnClickListener(v -> {
            onTurnOnEzEmiClicked(FeeRecordActivity.this);
        });

        // Assumes the resource holds styled text with Annotation spans. Every annotation with the
        // key "click" gets underline and link colour over the same range. The tap itself is
        // handled by the TextView's click listener below, not by the span.
        SpannedString text = (SpannedString) getText(R.string.you_have_turned_off_ezcred_services);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        Annotation[] spans = text.getSpans(0, text.length(), Annotation.class);
        if (spans != null && spans.length > 0) {
            for (Annotation span : spans) {
                String key = span.getKey();
                if (key.equals("click")) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {

                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(true);
                            ds.setColor(ContextCompat.getColor(FeeRecordActivity.this, R.color.link));
                        }
                    };
                    ssb.setSpan(clickableSpan, text.getSpanStart(span),
                            text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        binding.tvEzEmiMsg.setText(ssb);
        binding.tvEzEmiMsg.setOnClickListener(v -> {
            onTurnOnEzEmiClicked(FeeRecordActivity.this);
        });
    }

    public final void showEzEmiTurnedOn() {
        binding.layoutEzEmiInfo.getRoot().setVisibility(View.GONE);
        binding.llEzEmi.setVisibility(View.VISIBLE);
        binding.cbEzEmi.setEnabled(true);
        binding.tvEzEmiMsg.setText(R.string.not_applicable_on_fee_less_than_15000);

        // The structure may still be null when settings arrive before a pick. In that case the box
        // is left as it is until onActivityResult sets it.
        if (presenter.getFeeStructure() != null &&
                presenter.getFeeStructure().getEzEMIAllowed() == AppConstants.TriState.YES.getValue()) {
            binding.cbEzEmi.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.b_done:
                validateAndProceed();
                break;

            case R.id.ll_select_fee_structure:
                onSelectStructureClicked();
                break;

            case R.id.tv_gst_type:
                showGstDialog();
                break;

            case R.id.tv_select_date:
                showDatePicker();
                break;

            case R.id.ll_select_student:
                openStudentList();
                break;
        }
    }

    /**
     * Checks run in order, and only the first failure shows a toast. Each label is compared with
     * its placeholder resource to see whether the user made a choice. A discount is accepted only
     * when the structure amount is strictly greater than it. A discount equal to the amount is
     * refused, and an empty discount goes straight on.
     */
    public void validateAndProceed() {
        if (binding.tvSelectStudent.getText().equals(getString(R.string.text_select_student))) {
            showToast(getString(R.string.student_select));

        } else if (TextUtils.isEmpty(binding.etName.getText())) {
            showToast(getString(R.string.enter_transaction_name));

        } else if (binding.tvSelectDate.getText().equals(getString(R.string.select_date))) {
            showToast(getString(R.string.select_joining_date));

        } else if (binding.tvSelectFeeStructure.getText().equals(getString(R.string.text_select_structure))) {
            showToast(getString(R.string.select_structure));

        } else if (!TextUtils.isEmpty(binding.etDiscount.getText())) {
            // The discount text must parse as an int here. The structure is already known to be
            // picked, because the earlier branch checked its label.
            if (presenter.getFeeStructure().getAmount() > Integer.parseInt(String.valueOf(binding.etDiscount.getText()))) {
                proceedToInstallments();

            } else {
                showToast(getString(R.string.discount_can_not_be_greater_than_structure_amount));
            }

        } else {
            proceedToInstallments();
        }
    }

    public void showDatePicker() {

        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        // The picker opens on the presenter's joining date, which starts as the day the screen was
        // created.
        datePickerDialogFragment.setDate(presenter.getJoiningDate().get(Calendar.YEAR),
                presenter.getJoiningDate().get(Calendar.MONTH), presenter.getJoiningDate().get(Calendar.DAY_OF_MONTH));
        // 0L is the epoch in milliseconds, so past dates can be picked.
        datePickerDialogFragment.setMinDate(0L);

        datePickerDialogFragment.setOnDateSetListener(new DatePickerListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // Changes the shared Calendar in place, so due-date calculation and record
                // building both see the new date without any other step.
                presenter.getJoiningDate().set(Calendar.YEAR, year);
                presenter.getJoiningDate().set(Calendar.MONTH, month);
                presenter.getJoiningDate().set(Calendar.DAY_OF_MONTH, day);
                onDateChanged(FeeRecordActivity.this);
            }
        });
        datePickerDialogFragment.show(getSupportFragmentManager(), DatePickerDialogFragment.TAG);
    }

    public void onSelectStructureClicked() {
        openFeeStructureSelection();
    }

    public void showGstDialog() {
        if (gstBottomSheet != null) {
            gstBottomSheet.show();
        }
    }

    public void openStudentList() {

        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putParcelableArrayListExtra("param_selected_items", selectedStudents);
        intent.putParcelableArrayListExtra("param_unselected_items", unselectedStudents);
        intent.putExtra("param_is_al_selected", selectionAllFlag);
        intent.putExtra("param_selected_filters", selectedFilters);

        // Request code 5742 is matched in onActivityResult.
        startActivityForResult(intent, 5742);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // getSupportActionBar is used right after setSupportActionBar, which is what lets it
        // return the toolbar here.
        getSupportActionBar().setTitle(R.string.payment_record);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupHandlingFeeSpinner() {

        ArrayAdapter<AppConstants.PaymentResponsibility> ezCreditPaymentsAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        AppConstants.PaymentResponsibility.values());

        binding.spinnerHandlingFee.setAdapter(ezCreditPaymentsAdapter);

        binding.spinnerHandlingFee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hideKeyboard();
            }
        });

        // BY_STUDENT is the default payer, chosen by its own index into the enum's values.
        binding.spinnerHandlingFee.setSelection(AppConstants.PaymentResponsibility.BY_STUDENT.getIndex());
    }

    public final void setupGstBottomSheet() {
        gstBottomSheet = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_4_radio_buttons, null);

        TextView tvHeader = sheetView.findViewById(R.id.tv_header);
        RadioGroup radioGroup = sheetView.findViewById(R.id.radio_group);
        RadioButton zeroRadioButton = sheetView.findViewById(R.id.radio_btn_zero);
        RadioButton oneRadioButton = sheetView.findViewById(R.id.radio_btn_one);
        RadioButton twoRadioButton = sheetView.findViewById(R.id.radio_btn_two);
        RadioButton threeRadioButton = sheetView.findViewById(R.id.radio_btn_three);

        tvHeader.setText(R.string.activity_fee_record_tv_gst_label_text);

        zeroRadioButton.setText(AppConstants.GstType.S_C_GST.getName());
        oneRadioButton.setText(AppConstants.GstType.IGST.getName());

        twoRadioButton.setVisibility(View.GONE);
        threeRadioButton.setVisibility(View.GONE);

        // The listener is attached before the default button is checked, so the setChecked call
        // below already runs onGstTypeChanged. That sets gstType and the GST label for the default
        // choice.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onGstTypeChanged(group, checkedId));

        zeroRadioButton.setChecked(true); // initially radio zero is selected..

        TextView tvCancel = sheetView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(v -> onGstCancelClicked(v));
        gstBottomSheet.setContentView(sheetView);
    }

    /**
     * Only the first two buttons are in use, because the other two are hidden. Any other id keeps
     * the previous gstType and only refreshes the label.
     */
    private void onGstTypeChanged(RadioGroup group, int checkedId) {

        if (checkedId == R.id.radio_btn_zero) {
            gstType = AppConstants.GstType.S_C_GST.getValue();

        } else if (checkedId == R.id.radio_btn_one) {
            gstType = AppConstants.GstType.IGST.getValue();
        }
        binding.tvGstType.setText(AppConstants.GstType.valueOfGST(gstType).getName());
        // Dismissing the sheet is harmless on the first run from setup, when the sheet has not
        // been shown yet.
        gstBottomSheet.dismiss();
    }

    private void onGstCancelClicked(View v) {
        gstBottomSheet.dismiss();
    }

    public final void updateDateLabel() {
        binding.tvSelectDate.setText(DateUtils2.formatDate(presenter.getJoiningDate().getTime(), DateUtils2.DATE_FORMAT));
    }

    private void onPaymentHelpClicked(View view) {
        DeeplinkNavigator.INSTANCE.openHelpVideo(this, paymentHelpVideo);
    }

    public final void setupPaymentHelpButton() {

        // Picks the first non-null video whose type matches the fee-payment permission. Without a
        // list, the layout keeps its default visibility and gets no click listener.
        if (presenter.getHelpVideos() == null) {
            return;
        }

        for (HelpVideoData video : presenter.getHelpVideos()) {
            if (video == null) {
                continue;
            }
            if (video.getType().equals(AppConstants.TutorPermission.FEE_PAYMENT.getValue())) {
                paymentHelpVideo = video;
                break;
            }
        }

        // The row is shown only if a matching video was found and the presenter allows help
        // videos. The click listener is attached in both cases.
        if (paymentHelpVideo != null && presenter.shouldShowHelpVideo()) {
            binding.layoutHelpVideo.getRoot().setVisibility(View.VISIBLE);
            binding.layoutHelpVideo.tvHelpVideoText.setText(paymentHelpVideo.getButtonText());
        } else {
            binding.layoutHelpVideo.getRoot().setVisibility(View.GONE);
        }
        binding.layoutHelpVideo.getRoot().setOnClickListener(view -> onPaymentHelpClicked(view));
    }

    public final void setClickListeners() {
        binding.llSelectStudent.setOnClickListener(this);
        binding.tvGstType.setOnClickListener(this);
        binding.tvSelectDate.setOnClickListener(this);
        binding.llSelectFeeStructure.setOnClickListener(this);
        binding.bDone.setOnClickListener(this);
    }

    /**
     * The dialog opens only when the fetched availability is exactly 0. On confirm, the presenter
     * is asked to set EMI to yes using the stored settings id. The next settings fetch then brings
     * the new state.
     */
    public final void showEnableEzEmiDialog() {
        if (ezEmiAvailable == 0) {
            final ConfirmationDialog confirmationDialog = new ConfirmationDialog(this, 3, R.drawable.ic_publish_dialog,
                    getString(R.string.ezcred_emi_services), getString(R.string.are_you_sure_ypu_want_to_turn_on_ezcrd_emi_services),
                    getString(R.string.yes_turn_it_on), new ConfirmationDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(int actionCode) {
                    presenter.updateEzEmiSetting(feeSettingsId, AppConstants.YesNoFlags.yesValue, presenter.getTutorId());
                }

                @Override
                public void onCancel(int actionCode) {

                }
            }, true, getString(R.string.cancel_caps), true);

            confirmationDialog.show();
        }
    }

}
