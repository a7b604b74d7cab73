/*
 * Lets the user create or edit one fee instalment (amount, due date, remarks and active status)
 * and hands it back to the calling screen as an activity result. onCreate checks that the intent
 * carries the tax type, tax rate and feeRecordDoj date. It switches to edit mode when an existing
 * instalment is supplied. setupViews then wires the toolbar, status spinner, amount watcher,
 * prefilled fields and click listeners in that order. Typing an amount recomputes the tax and
 * total labels from taxType and taxAmount. Saving validates the form, writes it into the
 * instalment and returns it with a result code that differs between add and edit.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.Toolbar;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils2;
import co.valmera.app.databinding.ActivityAddEditInstalmentBinding;

import java.util.Calendar;
import java.util.Locale;

public class AddEditInstallmentActivity extends BaseActivity {

    public ActivityAddEditInstalmentBinding binding;
    /**
     * True only when the launching intent carried an existing instalment; it decides whether save
     * builds a new object and which result code and extras are returned.
     */
    public boolean isEditMode;
    /**
     * dueDate starts as the current time in setupViews and is replaced by the stored date in edit
     * mode; dojCalendar is the earliest date the picker allows.
     */
    public Calendar dueDate, dojCalendar;
    public AppConstants.TaxType taxType;
    /**
     * Used as a percentage of the entered amount when taxType excludes tax.
     */
    public float taxAmount;
    public FeeRecordInstalment instalment;
    public String feeRecordDoj;
    /**
     * Stays at the NO value when the caller omits the extra; only a value of 1 turns on the
     * minimum amount check in saveInstalment.
     */
    public int ezEmiAvailability = AppConstants.TriState.NO.getValue();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        binding = ActivityAddEditInstalmentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // handle incoming data
        if (getIntent() != null && getIntent().getSerializableExtra("param_tax_type") != null &&
                (int) getIntent().getFloatExtra("param_tax_amount", -1) != -1 && getIntent().getStringExtra("param_fee_record_doj") != null) {
            // All three extras must be present, and the float extra must not truncate to -1, so a
            // rate of -1.5 is rejected as well; otherwise the screen shows an error and closes.
            taxType = (AppConstants.TaxType) getIntent().getSerializableExtra("param_tax_type");
            taxAmount = getIntent().getFloatExtra("param_tax_amount", -1);
            feeRecordDoj = getIntent().getStringExtra("param_fee_record_doj");
            ezEmiAvailability = getIntent().getIntExtra("PARAM_IS_EZ_EMI_AVAILABLE", AppConstants.TriState.NO.getValue());
        } else {
            showMessage(R.string.error);
            finish();
            // Returning here keeps setupViews from running with a null taxType and feeRecordDoj on
            // a finishing activity.
            return;
        }

        // handle edit mode
        if (getIntent().getParcelableExtra("param_instalment") != null) {
            // Saving writes straight into this received object and sends it back, instead of
            // creating a new one.
            instalment = getIntent().getParcelableExtra("param_instalment");
            isEditMode = true;
        } else {
            instalment = null;
            isEditMode = false;
        }

        onReady();
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    public final void onReady() {
    }

    /**
     * The amount watcher is attached before populateFields, so prefilling the amount in edit mode
     * fills the tax and total labels at once.
     */
    public final void setupViews() {

        setupToolbar();

        // initialize calendar
        dueDate = Calendar.getInstance();

        // setup status spinner
        setupStatusSpinner();

        // parse doj
        parseDoj();

        // add listener to the amount edit text to calculate the tax fields
        binding.etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String amountStr = String.valueOf(s);
                // Empty input resets tax and total to zero but leaves the tax type label as it
                // was.
                if (TextUtils.isEmpty(amountStr)) {
                    binding.tvTax.setText("0");
                    binding.tvTotal.setText("0");
                } else {
                    try {
                        double amount = Double.parseDouble(amountStr);
                        refreshTaxAmounts(amount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        populateFields();
        setListeners();
    }

    public final void parseDoj() {
        // Parsed with the same pattern that saveInstalment uses to format the due date.
        dojCalendar = DateUtils2.parseCalendar(feeRecordDoj, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public final void setupStatusSpinner() {

        // status spinner
        ArrayAdapter<AppConstants.ActiveStatus> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item,
                AppConstants.ActiveStatus.values());

        // populateFields selects a position from the status's getIndex, so that index has to match
        // the order of ActiveStatus.values() used here.
        binding.spinnerStatus.setAdapter(adapter);
        binding.spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hideKeyboard();
            }
        });
    }

    public final void setupToolbar() {
        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set on the line above.
        getSupportActionBar().setTitle(R.string.instalments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void populateFields() {

        if (isEditMode) {
            // Setting this text fires the amount watcher, which refreshes the tax labels.
            binding.etAmount.setText(String.valueOf(instalment.getDiscountedAmount()));
            binding.etRemarks.setText(instalment.getRemarks());
            // status
            binding.spinnerStatus.setSelection(AppConstants.ActiveStatus.findStatusByValue(instalment.getIsActive()).getIndex());
            // due date
            dueDate = DateUtils2.parseCalendar(instalment.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The due date label is filled only in edit mode, so in add mode saving is blocked
            // until a date is picked.
            updateDueDateText();
        }
    }

    public final void setListeners() {
        // click listeners
        binding.tvDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        binding.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInstalment();
            }
        });
    }

    public void showDatePicker() {

        // The inputs lose focus and the keyboard hides before the dialog opens.
        clearInputFocus();

        DatePickerDialogFragment dateDialog = new DatePickerDialogFragment();
        // Opens on the current dueDate, which is today in add mode.
        dateDialog.setDate(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH),
                dueDate.get(Calendar.DAY_OF_MONTH));
        // Days before the feeRecordDoj date cannot be chosen.
        dateDialog.setMinDate(dojCalendar.getTimeInMillis());
        dateDialog.setOnDateSetListener((year, month, day) -> onDateSelected(year, month, day));
        dateDialog.show(getSupportFragmentManager(), DatePickerDialogFragment.TAG);
    }

    public void saveInstalment() {
        // Checks run in order: amount present, due date label present, amount parseable, then the
        // minimum amount; each failure shows a message and keeps the screen open.
        if (!TextUtils.isEmpty(binding.etAmount.getText())) {
            if (!TextUtils.isEmpty(binding.tvDueDate.getText())) {

                double amount;
                try {
                    amount = Double.parseDouble(String.valueOf(binding.etAmount.getText()));
                } catch (NumberFormatException e) {
                    showMessage(getString(R.string.enter_exclamation));
                    return;
                }

                if (!isEditMode) {
                    instalment = new FeeRecordInstalment();
                    // Only new instalments get the exclude-discount flag; edited ones keep
                    // whatever they carried.
                    instalment.setExcludeDiscount(true);
                }

                // saving modifiable params here
                instalment.setDiscountedAmount(amount);
                // Formatted from dueDate's millis with the same pattern used for parsing.
                instalment.setDueDate(DateUtils2.formatDate(dueDate.getTime().getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

                // remarks field
                if (!TextUtils.isEmpty(binding.etRemarks.getText())) {
                    // Empty remarks leave any earlier remarks on an edited instalment as they
                    // were.
                    instalment.setRemarks(String.valueOf(binding.etRemarks.getText()));
                }

                // status
                if ((AppConstants.ActiveStatus) binding.spinnerStatus.getSelectedItem() == AppConstants.ActiveStatus.ACTIVE)
                    instalment.setIsActive(1);
                else instalment.setIsActive(0);

                // If fee record is applicable for EzCred, check the minimum amount condition
                if (ezEmiAvailability == 1) {
                    // With ezEmiAvailability 1, an amount of 14999.5 stops here and 15000 passes.
                    // The instalment fields are already set, but nothing is returned to the
                    // caller.
                    String amountStr = binding.etAmount.getText().toString();
                    if (TextUtils.isEmpty(amountStr) || Float.parseFloat(amountStr) < 15000) {
                        showMessage(getString(R.string.ezcred_not_applicable_for_fees_than_15000));
                        return;
                    }
                }

                returnResult();
            } else {
                showMessage(getString(R.string.select_date_exclamation));
            }
        } else {
            showMessage(getString(R.string.enter_exclamation));
        }
    }

    public final void returnResult() {

        Intent intent = new Intent();
        // Sent back under the same key it was received with.
        intent.putExtra("param_instalment", instalment);

        if (isEditMode) {
            // Echoes the caller's list position (0 if absent) so it can replace the edited row;
            // edits return 3631, new instalments 3630.
            intent.putExtra("param_list_pos", getIntent().getIntExtra("param_list_pos", 0));
            setResult(3631, intent);
        } else {
            setResult(3630, intent);
        }
        finish();
    }

    private void onDateSelected(int year, int month, int day) {
        // Only year, month and day change; dueDate's time of day is kept and ends up in the stored
        // timestamp.
        dueDate.set(Calendar.YEAR, year);
        dueDate.set(Calendar.MONTH, month);
        dueDate.set(Calendar.DAY_OF_MONTH, day);
        updateDueDateText();
    }

    public final void updateDueDateText() {
        // The label uses DateUtils2.DATE_FORMAT, not the stored timestamp pattern; saveInstalment
        // only checks that this text is non-empty.
        binding.tvDueDate.setText(DateUtils2.formatDate(dueDate.getTime(), DateUtils2.DATE_FORMAT));
    }

    public final void clearInputFocus() {
        binding.etRemarks.clearFocus();
        binding.etAmount.clearFocus();
        hideKeyboard();
    }

    public final void refreshTaxAmounts(double fees) {

        // Any other taxType value leaves all three labels untouched.
        if (taxType == AppConstants.TaxType.NO_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.NO_TAX.getName());
            binding.tvTax.setText("0");
            binding.tvTotal.setText(String.format(Locale.getDefault(), "%.2f", fees));
        } else if (taxType == AppConstants.TaxType.FEES_INCLUDING_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.FEES_INCLUDING_TAX.getName());
            // Included tax is not split out; the total equals the entered fees.
            binding.tvTax.setText(R.string.taxes_included);
            binding.tvTotal.setText(String.format(Locale.getDefault(), "%.2f", fees));
        } else if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.FEES_EXCLUDING_TAX.getName());
            // With taxAmount 18 and fees 1000, tax is 180.00 and the total 1180.00.
            double taxAmountValue = (taxAmount * fees) / 100;
            binding.tvTax.setText(String.format(Locale.getDefault(), "%.2f", taxAmountValue));
            binding.tvTotal.setText(String.format(Locale.getDefault(), "%.2f", fees + taxAmountValue));
        }
    }
}
