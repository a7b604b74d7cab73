/*
 * Screen that collects a fee structure's name, amount, instalment count, tax option, batches,
 * auto-structure switch and ez-credit flag, validates them and starts the instalments screen with
 * a built FeeStructure. When that screen returns OK, the result is handed back to this screen's
 * own caller and the screen finishes. An incoming structure under param_fee_structure switches the
 * screen to editing and pre-fills the form. The injected presenter supplies the tax rate, fee
 * settings and batch list through view callbacks. Those callbacks fill the fields that validation
 * and building read later, such as taxPercent, taxType, ezEmiAvailable and selectedBatches.
 */
package co.valmera.app.ui.tutor.feemanagement.structure;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;



import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.batch.list.GetBatchesModel;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.StructureInstalment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity;
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity;
import co.valmera.app.ui.tutor.feemanagement.structure.installments.StructureInstallmentsActivity;
import co.valmera.app.utils.AppConstants;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.databinding.FeeStructureBinding;

import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog;

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Acts both as the presenter's view and as the single click listener for the tax row, the batch
 * row and the create button registered in setClickListeners.
 */
public class FeeStructureActivity extends BaseActivity implements FeeStructureView, View.OnClickListener {

    public FeeStructureBinding binding;
    /**
     * Built anew by showTaxBottomSheet each time the tax rate arrives and null until then, so
     * showTaxOptions does nothing before the rate is known.
     */
    public BottomSheetDialog taxBottomSheet;

    @Inject
    public ViewPresenter<FeeStructureView> presenter;

    /**
     * Null until onTaxRateUpdated runs. While it is null, a tap on the create button passes the
     * field checks but opens nothing, and updateTotalAmount leaves the total untouched.
     */
    public Float taxPercent;
    /**
     * Set to NO_TAX for a new structure, or from the edited structure, in initViews; after that
     * only the tax sheet's radio buttons change it.
     */
    public AppConstants.TaxType taxType;
    /**
     * batches is the full list last returned by the selector, carrying each item's selected flag;
     * selectedBatches is the subset sent with the structure and stays null if nothing was ever
     * picked or stored.
     */
    public ArrayList<BatchBaseModel> batches, selectedBatches;
    /**
     * Side result of buildFeeStructure, read by openInstallments right after that call; true only
     * when editing and the switch differs from the stored auto-structure value.
     */
    public boolean autoStructureChanged = false;
    /**
     * The structure being edited, or null when creating; its presence picks the button text,
     * decides whether instalments may be kept and sets PARAM_IS_UPDATING.
     */
    public FeeStructure feeStructure;
    /**
     * Stays -1 until onFeeSettingsFetched runs; it is the id sent with the ez-credit status
     * update.
     */
    public int feeSettingsId = -1;
    /**
     * Starts at the no value, so updateEzEmiVisibility changes no ez-credit views until fetched
     * settings allow EMI.
     */
    public int orgEmiAllowed = AppConstants.YesNoConstants.noValue;
    /**
     * -1 until settings arrive; the ez-credit checks in validation and in openInstallments act
     * only when it equals the yes flag.
     */
    public int ezEmiAvailable = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = FeeStructureBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Read before initViews, which pre-fills the form from this structure.
        if (getIntent().hasExtra("param_fee_structure")) {
            feeStructure = getIntent().getParcelableExtra("param_fee_structure");
        }
        // Injection and attaching the view must come before initViews, which calls
        // presenter.getBatchNames when editing.
        injectDependencies();
        initViews();
        // If the presenter already holds a rate, the tax sheet is built now; otherwise it is built
        // when onTaxRateUpdated is called back through the view interface.
        if (presenter.getTaxPercentage() != -1) {
            onTaxRateUpdated();
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a screen destroyed before injection set the presenter; detaching
        // happens before super.onDestroy.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The back arrow set up in setupToolbar arrives here as the home item.
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first start, so the ez-credit flags and views are read
        // again after returning from any child screen.
        presenter.fetchFeeSettings(presenter.getCaretakerTutorId());
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_create_installments:
                onCreateInstalmentsClicked();
                break;

            case R.id.ll_tax_option:
                showTaxOptions();
                break;

            case R.id.ll_batches:
                onBatchesClicked();
                break;

            default:
        }

    }

    /**
     * The first tap only requests the batch list, and onBatchesLoaded then opens the selector.
     * Later taps reuse batches, whose selected flags come from the previous selector result, under
     * request code 1234.
     */
    public void onBatchesClicked() {
        if (batches == null) {
            presenter.fetchBatches(presenter.getAccessToken());
        } else {
            startActivityForResult(new Intent(this, SelectMultiItemActivity.class)
                    .putParcelableArrayListExtra("param_selectable_list", batches), 1234);
        }
    }

    @Override
    public void onBatchesLoaded(GetBatchesModel.BatchesModel batchesModel) {
        batches = batchesModel.getBatchesList();
        // Pre-checks the loaded items that match batches already chosen, such as those of an
        // edited structure, before the selector shows them.
        markSelectedBatches();
        startActivityForResult(new Intent(this, SelectMultiItemActivity.class)
                .putParcelableArrayListExtra("param_selectable_list", batches), 1234);
    }

    /**
     * Checks the form in order and stops at the first failure with a toast or message: name,
     * amount of at least 1, at least one instalment, then the ez-credit limits. Nothing happens at
     * all while taxType or taxPercent is still null.
     */
    public void onCreateInstalmentsClicked() {

        if (TextUtils.isEmpty(binding.etStructureName.getText().toString())) {
            showToast(getString(R.string.please_enter_a_valid_template_name));
            return;
        }

        //Validate Amount
        float feeAmount = 0;
        // An unparsable amount leaves feeAmount at 0, which the check below rejects the same way
        // as an empty field; 0.5 is rejected as well because it is below 1.
        try {
            feeAmount = Float.parseFloat(binding.etFeeAmount.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (TextUtils.isEmpty(binding.etFeeAmount.getText().toString()) || feeAmount < 1) {
            showToast(getString(R.string.please_enter_a_valid_fee_amount));
            return;
        }

        //Atleast one instalment is needed
        if (TextUtils.isEmpty(binding.etInstallments.getText().toString()) || Integer.parseInt(binding.etInstallments.getText().toString()) < 1) {
            showToast(getString(R.string.installments_should_be_more_than_0));
            return;
        }

        // Both values come from the tax flow, so without a fetched rate the tap is silently
        // ignored.
        if (taxType != null && taxPercent != null) {
            if (ezEmiAvailable == AppConstants.YesNoFlags.yesValue) {
                // Example with the box ticked: 12000 in 1 instalment fails the first check, 20000
                // in 3 instalments fails the second, and only an amount of at least 15000 in
                // exactly 1 instalment goes on.
                if (binding.cbEzCredit.isChecked()) {
                    String installmentText = binding.etFeeAmount.getText().toString();
                    if (TextUtils.isEmpty(installmentText) || Float.parseFloat(installmentText) < 15000) {
                        showMessage(R.string.ezcred_not_applicable_for_fees_than_15000);
                        return;
                    }

                    String installmentCountText = binding.etInstallments.getText().toString();
                    if (TextUtils.isEmpty(installmentCountText) || Integer.parseInt(installmentCountText) != 1) {
                        showMessage(R.string.ezcred_applicable_only_installment_is_1);
                        return;
                    }
                }
            }

            // An existing structure keeps its instalments unless the amount or the count changed
            if (feeStructure == null) {
                openInstallments(true);
            } else {
                // Example: editing a stored 5000.0 with 4 instalments, keeping 5000 and 4 reuses
                // the stored instalments, while entering 6000 or 3 asks first; confirming
                // regenerates them and cancelling leaves the form as it is.
                if (feeStructure.getAmount() != Double.parseDouble(binding.etFeeAmount.getText().toString()) ||
                        feeStructure.getInstalments().size() != Integer.parseInt(binding.etInstallments.getText().toString())) {

                    final CommonMessageDialog dialog = CommonMessageDialog.newInstance(getString(R.string.cancel),
                            getString(R.string.create), getString(R.string.create_new_instalments),
                            getString(R.string.you_have_changed_accounts_of_instalments));
                    dialog.setListener(new ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();
                            openInstallments(true);
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
                } else {
                    openInstallments(false);
                }
            }
        }
    }

    /**
     * Ez-credit is marked YES only when it is available and the box is ticked, so a box left
     * ticked from an edited structure counts as NO when the settings say ez-credit is unavailable.
     */
    public final void openInstallments(boolean shouldReGenerate) {
        int ezCred = AppConstants.TriState.NO.getValue();

        if (ezEmiAvailable == AppConstants.YesNoFlags.yesValue) {
            if (binding.cbEzCredit.isChecked()) {
                ezCred = AppConstants.TriState.YES.getValue();
            }
        }

        // Payment type becomes 1 when the spinner shows FIRST, otherwise the instalment count; for
        // example, 4 instalments with LAST selected give 4.
        FeeStructure feeStructure = buildFeeStructure(binding.etStructureName.getText().toString(), Double.parseDouble(
                binding.etFeeAmount.getText().toString()), taxType.getValue(), Integer.parseInt(binding.etInstallments.getText().toString()),
                (binding.switchAutoStructure.isChecked() ? AppConstants.TriState.YES : AppConstants.TriState.NO).getValue(),
                selectedBatches, (AppConstants.InstallmentChoice) binding.spPaymentType.getSelectedItem() == AppConstants.InstallmentChoice.FIRST ? 1 :
                        Integer.parseInt(binding.etInstallments.getText().toString()), shouldReGenerate, ezCred);

        // PARAM_IS_AUTO_CHANGED is read only after buildFeeStructure has set autoStructureChanged;
        // the structure extra is the newly built one, while PARAM_IS_UPDATING looks at the field.
        Intent intent = new Intent(this, StructureInstallmentsActivity.class)
                .putExtra("PARAM_TAX_VALUE", taxPercent)
                .putExtra("PARAM_IS_UPDATING", this.feeStructure != null)
                .putExtra("PARAM_IS_AUTO_CHANGED", autoStructureChanged)
                .putExtra("param_fee_structure", feeStructure);

        startActivityForResult(intent, 69);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 69: instalments screen, 1234: batch selection
        if (requestCode == 69) {
            if (resultCode == RESULT_OK) {
                // Passes the finished structure from the instalments screen back to this screen's
                // caller and closes, so the form is not shown again after a successful save.
                FeeStructure feeStructure = data.getParcelableExtra("param_fee_structure");
                setResult(RESULT_OK, new Intent().putExtra("param_fee_structure", feeStructure));
                finish();
            }
        } else if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The returned list replaces batches, so its selected flags are what the next
                    // selector launch shows.
                    batches = data.getParcelableArrayListExtra("PARAM_ITEMS");
                    selectedBatches = filterSelectedBatches(batches);
                    // Either way the payment-type views stay hidden; choosing batches also forces
                    // the spinner to FIRST, which makes openInstallments send payment type 1.
                    if (selectedBatches.size() > 0) {
                        binding.tvBatches.setText(presenter.getBatchNames(selectedBatches));
                        binding.tvPaymentType.setVisibility(View.GONE);
                        binding.spPaymentType.setVisibility(View.GONE);
                        binding.spPaymentType.setSelection(AppConstants.InstallmentChoice.FIRST.getIndex());
                    } else {
                        // selectedBatches is now an empty list rather than null, and the label
                        // goes back to the prompt.
                        showError(getString(R.string.select_at_least_one_branch));
                        binding.tvBatches.setText(R.string.select_batches);
                        binding.tvPaymentType.setVisibility(View.GONE);
                        binding.spPaymentType.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns a new list of the items flagged selected, in input order; an input with no selected
     * items gives an empty list.
     */
    public final ArrayList<BatchBaseModel> filterSelectedBatches(ArrayList<BatchBaseModel> batches) {
        ArrayList<BatchBaseModel> selectedBatches = new ArrayList<>();
        for (BatchBaseModel model : batches) {
            if (model.isSelected()) {
                selectedBatches.add(model);
            }
        }
        return selectedBatches;
    }

    /**
     * Does nothing until showTaxBottomSheet has built the sheet after the tax rate arrived.
     */
    public void showTaxOptions() {
        Dialog dialog = taxBottomSheet;
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onTaxRateUpdated() {
        // The sheet is rebuilt on each call, so its labels always carry the current percentage.
        taxPercent = presenter.getTaxPercentage();
        showTaxBottomSheet();
    }

    @Override
    public void onFeeSettingsFetched(FeeSettingsModel model) {
        // These three values gate the ez-credit checks and the turn-on dialog; feeSettingsId is
        // the id later sent with updateEzEmiStatus.
        feeSettingsId = model.getFeeSettings().getId();
        orgEmiAllowed = model.getFeeSettings().getOrgEMIAllowed();
        ezEmiAvailable = model.getFeeSettings().getEzEMIAvailable();
        showEzEmiMessage(model.getFeeSettings().getEzEMIMsg());
        updateEzEmiVisibility(orgEmiAllowed, ezEmiAvailable);
    }

    @Override
    public void onFinish() {
        finish();
    }

    /**
     * Changes views only when the organisation allows EMI. Availability yes shows the enabled
     * checkbox, no shows the disabled row with the turn-on dialog, -1 shows only the info panel,
     * and any other value leaves the views as they are.
     */
    public final void updateEzEmiVisibility(int orgEmiAllowed, int ezEmiAvailable) {
        if (orgEmiAllowed == AppConstants.YesNoConstants.yesValue) {
            if (ezEmiAvailable == AppConstants.YesNoFlags.yesValue) {
                showEzEmiEnabled();
            }

            if (ezEmiAvailable == AppConstants.YesNoFlags.noValue) {
                showEzEmiDisabled();
            }

            if (ezEmiAvailable == -1) {
                binding.llEzCreditInfo.getRoot().setVisibility(View.VISIBLE);
            }
        }
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    /**
     * Sets the flag on each item of batches whose batchId matches any selected batch; it only sets
     * flags to true and never clears them, scanning both lists in a nested loop.
     */
    public final void markSelectedBatches() {
        if (selectedBatches == null) {
            return;
        }
        for (BatchBaseModel model : batches) {
            for (BatchBaseModel sModel : selectedBatches) {
                if (sModel.getBatchId() == model.getBatchId()) {
                    model.setSelected(true);
                    break;
                }
            }
        }
    }

    public final void setClickListeners() {
        binding.llTaxOption.setOnClickListener(this);
        binding.llBatches.setOnClickListener(this);
        binding.btnCreateInstallments.setOnClickListener(this);
    }

    /**
     * The form is filled before the text watchers are added, so pre-filling an edited structure
     * runs neither updateTotalAmount nor the instalment cap.
     */
    public final void initViews() {

        setupToolbar();
        setupPaymentTypeSpinner();

        if (feeStructure == null) {
            taxType = AppConstants.TaxType.NO_TAX;
            binding.btnCreateInstallments.setText(R.string.activity_fee_structure_btn_create_installments_text);
            binding.tvBatches.setText(R.string.select_batches);
            binding.tvPaymentType.setVisibility(View.GONE);
            binding.spPaymentType.setVisibility(View.GONE);
        } else {
            taxType = AppConstants.TaxType.valueOfTax(feeStructure.getTaxType());
            binding.etStructureName.setText(feeStructure.getName());
            binding.etFeeAmount.setText(String.valueOf(feeStructure.getAmount()));
            // The count shown is the size of the stored instalment list, which
            // onCreateInstalmentsClicked later compares against.
            binding.etInstallments.setText(String.valueOf(feeStructure.getInstalments().size()));
            binding.btnCreateInstallments.setText(R.string.view_instalments);
            binding.switchAutoStructure.setChecked(feeStructure.getAutoStructure() == AppConstants.TriState.YES.getValue());

            selectedBatches = feeStructure.getBatchIds();
            if (selectedBatches == null) {
                binding.tvBatches.setText(R.string.select_batches);
                binding.tvPaymentType.setVisibility(View.GONE);
                binding.spPaymentType.setVisibility(View.GONE);
            } else {
                binding.tvBatches.setText(presenter.getBatchNames(selectedBatches));
                binding.tvPaymentType.setVisibility(View.GONE);
                binding.spPaymentType.setVisibility(View.GONE);
                // Stored payment type 1 maps to FIRST; any other value maps to LAST.
                binding.spPaymentType.setSelection(feeStructure.getPaymentType() == 1 ? AppConstants.InstallmentChoice.FIRST.getIndex() : AppConstants.InstallmentChoice.LAST.getIndex());
            }
        }

        binding.etFeeAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputes the displayed total on every edit of the amount.
                updateTotalAmount(editable.toString());
            }
        });

        binding.etInstallments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String installmentCount = s.toString();
                if (TextUtils.isEmpty(installmentCount)) {
                    return;
                }
                // An entry above the max_fee_installments resource is replaced by that maximum.
                // The setText re-enters this watcher, but the value then equals the maximum and
                // passes, so it stops after one round; if the resource held 12, typing 15 would
                // become 12 with a toast.
                if (Integer.parseInt(s.toString()) > Integer.parseInt(getString(R.string.max_fee_installments))) {
                    binding.etInstallments.setText(getString(R.string.max_fee_installments));
                    showToast(getString(R.string.max_installments_can_be) + getString(R.string.max_fee_installments));
                }
            }
        });

        binding.tvEzCreditSchemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the scheme list without expecting a result.
                startActivity(new Intent(FeeStructureActivity.this, EzCreditSchemesActivity.class));
            }
        });

        setClickListeners();

    }

    public final void showEzEmiMessage(String message) {
        // An empty or null message from the settings is replaced by the two default strings joined
        // together.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.ezcred_allows_you_the_flexibility) +
                    getString(R.string.student_upfront_while_they_pay_in_easy_instalments);
        }
        binding.llEzCreditInfo.tvMessage.setText(message);

        binding.llEzCreditInfo.tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the message asks the presenter to open the ez-credit info with a null
                // argument.
                presenter.openEzCreditInfo(null);
            }
        });
    }

    /**
     * Hides the info panel and shows an enabled checkbox. When editing, the box is set to match
     * whether the stored ezEMIAllowed equals YES.
     */
    public final void showEzEmiEnabled() {
        binding.llEzCreditInfo.getRoot().setVisibility(View.GONE);
        LinearLayout ezCreditLayout = binding.llEzCredit;
        ezCreditLayout.setVisibility(View.VISIBLE);
        binding.cbEzCredit.setEnabled(true);
        binding.tvEzCreditStatus.setText(R.string.not_applicable_on_fee_less_than_15000);

        if (feeStructure != null) {
            binding.cbEzCredit.setChecked(feeStructure.getEzEMIAllowed()
                    == AppConstants.TriState.YES.getValue());
        }
    }

    /**
     * Shows the ez-credit row with the checkbox disabled; tapping either the row or the status
     * text opens the turn-on dialog.
     */
    public final void showEzEmiDisabled() {
        binding.llEzCreditInfo.getRoot().setVisibility(View.GONE);
        LinearLayout ezCreditLayout = binding.llEzCredit;
        ezCreditLayout.setVisibility(View.VISIBLE);
        binding.cbEzCredit.setEnabled(false);

        binding.llEzCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEnableEzEmiDialog();
            }
        });

        // Underline and colour the parts of the text annotated with key "click"
        SpannedString s = (SpannedString) getText(R.string.you_have_turned_off_ezcred_services);
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        Annotation[] spans = s.getSpans(0, s.length(), Annotation.class);
        if (spans != null && spans.length > 0) {
            for (Annotation annotation : spans) {
                if (annotation.getKey().equals("click")) {
                    // The span's own onClick is empty and no movement method is set here, so the
                    // span only styles the annotated range; taps are handled by the TextView
                    // listener below.
                    builder.setSpan(new ClickableSpan() {
                                        @Override
                                        public void onClick(View view) {

                                        }

                                        @Override
                                        public void updateDrawState(TextPaint ds) {
                                            super.updateDrawState(ds);
                                            ds.setUnderlineText(true);
                                            ds.setColor(ContextCompat.getColor(FeeStructureActivity.this, R.color.link));
                                        }
                                    },
                            s.getSpanStart(annotation),
                            s.getSpanEnd(annotation),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
            }
        }

        binding.tvEzCreditStatus.setText(builder);
        binding.tvEzCreditStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEnableEzEmiDialog();
            }
        });
    }

    public final void showEnableEzEmiDialog() {
        // The dialog appears only while availability is 0. Confirming sends the yes flag with
        // feeSettingsId, which is set by then because this path is reached only after the settings
        // were fetched.
        if (ezEmiAvailable == 0) {
            ConfirmationDialog enableEzEmiDialog = new ConfirmationDialog(
                    FeeStructureActivity.this,
                    3,
                    R.drawable.ic_publish_dialog,
                    getString(R.string.ezcred_emi_services),
                    getString(R.string.are_you_sure_ypu_want_to_turn_on_ezcrd_emi_services),
                    getString(R.string.yes_turn_it_on),
                    new ConfirmationDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(int action) {
                        }

                        @Override
                        public void onConfirm(int status) {
                            presenter.updateEzEmiStatus(feeSettingsId,
                                    AppConstants.YesNoFlags.yesValue, presenter.getAccessToken());
                        }
                    },
                    true,
                    getString(R.string.cancel_caps),
                    true
            );
            enableEzEmiDialog.show();
        }
    }

    /**
     * Precondition: numberOfInstalments is at least 1, which onCreateInstalmentsClicked checks
     * before any call. Example: 1000 over 3 gives remainder 1 and per 333.33, so the amounts are
     * 334, 333 and 333, due at joining with value 0 and then 1 and 2 months later, summing to
     * 1000.
     */
    public final ArrayList<StructureInstalment> buildInstalments(int numberOfInstalments, double totalAmount) {
        ArrayList<StructureInstalment> instalments = new ArrayList<>();

        int remainder = (int) (totalAmount % numberOfInstalments);

        double per = totalAmount / numberOfInstalments;

        // The first instalment is due on joining and carries the remainder; the rest follow monthly
        for (int i = 0; i < numberOfInstalments; i++) {
            StructureInstalment instalment = new StructureInstalment();

            if (i == 0) {
                instalment.setAmount((int) per + remainder);
                instalment.setTrigger(AppConstants.TriggerType.DATE_OF_JOINING.getValue());
                instalment.setTriggerValue(0);
            } else {
                instalment.setAmount((int) per);
                instalment.setTrigger(AppConstants.TriggerType.NUMBER_OF_MONTHS_AFTER_DOJ.getValue());
                instalment.setTriggerValue(i);
            }

            instalments.add(instalment);
        }

        return instalments;
    }

    /**
     * The id is copied only when editing, so a new structure is sent without one. Instalments come
     * from the stored structure unless shouldReGenerate is set or there is no stored structure; in
     * those cases buildInstalments splits the amount afresh.
     */
    public final FeeStructure buildFeeStructure(String name, double amount, int taxType,
                                           int noOfInstalments, int autoStructure,
                                           ArrayList<BatchBaseModel> batchIds, Integer flexiblePaymentStatus,
                                           boolean shouldReGenerate, int ezCred) {
        FeeStructure feeStructure = new FeeStructure();

        //copy structure part
        if (this.feeStructure != null) {
            feeStructure.setId(this.feeStructure.getId());
            if (shouldReGenerate) {
                feeStructure.setInstalments(buildInstalments(noOfInstalments, amount));
            } else {
                feeStructure.setInstalments(this.feeStructure.getInstalments());
            }
            // Set here as a side effect because openInstallments reads it right after this call
            // for the PARAM_IS_AUTO_CHANGED extra.
            autoStructureChanged = this.feeStructure.getAutoStructure() != autoStructure;
        } else {
            autoStructureChanged = false;
            feeStructure.setInstalments(buildInstalments(noOfInstalments, amount));
        }

        feeStructure.setName(name);
        feeStructure.setAmount(amount);
        feeStructure.setTaxType(taxType);
        feeStructure.setAutoStructure(autoStructure);
        feeStructure.setBatchIds(batchIds);
        feeStructure.setPaymentType(flexiblePaymentStatus);
        feeStructure.setEzEMIAllowed(ezCred);

        return feeStructure;
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.fee_structure);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupPaymentTypeSpinner() {
        // The spinner lists the InstallmentChoice values in their declaration order, and the
        // selected item is cast back to that enum in openInstallments.
        ArrayAdapter<AppConstants.InstallmentChoice> spStateAdapter = new ArrayAdapter<AppConstants.InstallmentChoice>(this,
                android.R.layout.simple_spinner_dropdown_item, AppConstants.InstallmentChoice.values());
        binding.spPaymentType.setAdapter(spStateAdapter);

        binding.spPaymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Hides the keyboard left open by the text fields whenever the spinner is used.
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                hideKeyboard();
            }
        });
    }

    public final void showTaxBottomSheet() {
        // A new sheet and view are made on each call, and the field then points to the new sheet.
        taxBottomSheet = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_fee_tax, null);

        RadioGroup radioGroup = view.findViewById(R.id.radio_group_tax_options);
        RadioButton noTaxRadioButton = view.findViewById(R.id.radio_btn_no_tax);
        RadioButton feesExcludingTaxRadioButton = view.findViewById(R.id.radio_btn_fee_excluding_tax);
        RadioButton feesIncludingTaxRadioButton = view.findViewById(R.id.radio_btn_fee_including_tax);

        // The excluding and including labels are formatted with taxPercent; the no-tax label is
        // formatted with its own text only.
        noTaxRadioButton.setText(String.format(Locale.getDefault(), getString(R.string.s), noTaxRadioButton.getText()));
        feesExcludingTaxRadioButton.setText(String.format(Locale.getDefault(), getString(R.string.s_f),
                feesExcludingTaxRadioButton.getText(), taxPercent));
        feesIncludingTaxRadioButton.setText(String.format(Locale.getDefault(), getString(R.string.s_f),
                feesIncludingTaxRadioButton.getText(), taxPercent));

        // The listener is attached before the current option is checked, so that setChecked call
        // runs onTaxOptionChecked at once and fills tvTaxOption and the total; its dismiss acts on
        // a sheet that is not yet shown.
        radioGroup.setOnCheckedChangeListener((radioGroup1, i) ->
                onTaxOptionChecked(noTaxRadioButton, feesExcludingTaxRadioButton, feesIncludingTaxRadioButton,
                        radioGroup1, i));

        if (taxType == AppConstants.TaxType.NO_TAX) {
            noTaxRadioButton.setChecked(true);
        } else if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX) {
            feesExcludingTaxRadioButton.setChecked(true);
        } else if (taxType == AppConstants.TaxType.FEES_INCLUDING_TAX) {
            feesIncludingTaxRadioButton.setChecked(true);
        }

        TextView cancelTextView = view.findViewById(R.id.tv_cancel);

        // Cancel only closes the sheet and keeps the current taxType.
        cancelTextView.setOnClickListener(view1 -> onTaxCancelClicked(view1));

        taxBottomSheet.setContentView(view);
    }

    private void onTaxOptionChecked(RadioButton noTaxRadioButton, RadioButton feesExcludingTaxRadioButton,
                                    RadioButton feesIncludingTaxRadioButton, RadioGroup radioGroup, int i) {
        // An unknown id leaves taxType unchanged, but the total is still recomputed and the sheet
        // still closed.
        switch (i) {
            case R.id.radio_btn_no_tax:
                binding.tvTaxOption.setText(noTaxRadioButton.getText());
                taxType = AppConstants.TaxType.NO_TAX;
                break;
            case R.id.radio_btn_fee_excluding_tax:
                binding.tvTaxOption.setText(feesExcludingTaxRadioButton.getText());
                taxType = AppConstants.TaxType.FEES_EXCLUDING_TAX;
                break;
            case R.id.radio_btn_fee_including_tax:
                binding.tvTaxOption.setText(feesIncludingTaxRadioButton.getText());
                taxType = AppConstants.TaxType.FEES_INCLUDING_TAX;
                break;
            default:
        }
        updateTotalAmount(binding.etFeeAmount.getText().toString());
        taxBottomSheet.dismiss();
    }

    private void onTaxCancelClicked(View view) {
        taxBottomSheet.dismiss();
    }

    /**
     * Returns early until both tax rate and type are known, and while the field is empty.
     */
    public final void updateTotalAmount(String amountStr) {
        if (taxPercent == null || taxType == null || TextUtils.isEmpty(amountStr)) {
            return;
        }
        float amount = Float.valueOf(amountStr);
        // Tax is added on top only when the fee excludes it
        switch (taxType) {
            case NO_TAX:
                break;
            case FEES_EXCLUDING_TAX:
                amount = amount + taxPercent / 100 * amount;
                break;
            case FEES_INCLUDING_TAX:
                break;
            default:
        }
        binding.tvTotalAmount.setText(String.valueOf(amount));
    }
}
