/*
 * Lists the instalments of the fee structure passed in the intent, one TextView row each, and
 * saves the whole structure when the save button is tapped. The structure is serialised with Gson
 * into the request body and sent with its id and the caretaker tutor id. The first structure in
 * the response is returned to the caller as the result, and then the screen closes. A missing
 * extra closes the screen at once with an error toast.
 */
package co.valmera.app.ui.tutor.feemanagement.structure.installments;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.StructureInstalment;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.databinding.ActivityStructureInstallmentsBinding;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.MvpView;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.CurrencyFormatter;

/**
 * Shows the instalments of the fee structure in param_fee_structure and saves the structure: a new one when it has
 * no id, else an update. Returns RESULT_OK with the saved structure.
 */
public class StructureInstallmentsActivity extends BaseActivity {

    @Inject
    public BasePresenter<MvpView> presenter;
    public ActivityStructureInstallmentsBinding binding;
    public FeeStructure feeStructure;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityStructureInstallmentsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getActivityComponent().inject(this);
        presenter.attachView(this);
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.view_instalments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        feeStructure = getIntent().getParcelableExtra("param_fee_structure");
        // With no structure there is nothing to list or save; the return stops the rest of
        // onCreate from using the null field.
        if (feeStructure == null) {
            showToast(R.string.error);
            finish();
            return;
        }
        // Rows are numbered from 1 in list order, so three instalments show 1, 2 and 3.
        int number = 1;
        for (StructureInstalment instalment : feeStructure.getInstalments()) {
            TextView row = new TextView(this);
            // setPadding takes pixels, not dp, so the spacing changes with screen density.
            row.setPadding(16, 16, 16, 16);
            // If no TriggerType matches, this is null and the row shows the raw trigger text
            // instead of a name.
            AppConstants.TriggerType trigger = AppConstants.TriggerType.valueOfTrigger(instalment.getTrigger());
            row.setText(getString(R.string.structure_instalment_row, number++,
                    CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(instalment.getAmount())),
                    trigger == null ? instalment.getTrigger() : trigger.getName(), instalment.getTriggerValue()));
            binding.llInstalments.addView(row);
        }
        binding.btnSave.setOnClickListener(v -> save());
    }

    private void save() {
        // The whole structure, instalments included, becomes the JSON body.
        JsonObject body = new Gson().toJsonTree(feeStructure).getAsJsonObject();
        // A value of -1 means there is no caretaker tutor and is sent as null.
        int tutorId = presenter.getCaretakerTutorId();
        showLoading();
        presenter.getCompositeDisposable().add(presenter.getDataManager().saveFeeStructure(feeStructure.getId(), body, tutorId == -1 ? null : tutorId)
                .subscribeOn(presenter.getSchedulerProvider().io())
                .observeOn(presenter.getSchedulerProvider().ui())
                .subscribe(model -> {
                    hideLoading();
                    showToast(R.string.structure_saved);
                    // Only the first structure of the response goes back to the caller, under the
                    // same key the structure came in with.
                    setResult(RESULT_OK, new Intent().putExtra("param_fee_structure", model.getStructures().get(0)));
                    finish();
                }, throwable -> {
                    hideLoading();
                    // On failure the screen stays open with the unsaved structure, so save can be
                    // tapped again.
                    presenter.handleError(throwable instanceof RetrofitException ? (RetrofitException) throwable : null, null, null);
                }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Guarded because the field is set only once injection has run.
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
