/*
 * Shows the instalment's student and its amount with tax, and defaults the mode to cash and the
 * receipt date to today. On Save it posts the payment for the transaction's id. Success ends the
 * screen with RESULT_OK; on failure the screen stays open and passes the error to the presenter's
 * handleError. The injected base presenter supplies only the data manager, schedulers and
 * disposables.
 */
package co.valmera.app.ui.tutor.feemanagement.recordpayment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.gson.JsonObject;

import java.util.Date;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.databinding.ActivityRecordPaymentBinding;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.MvpView;
import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.CurrencyFormatter;
import co.valmera.app.utils.DateUtils2;

/** A tutor records a payment received outside the app (cash or online) for the instalment in param_fee_transaction. */
public class RecordPaymentActivity extends BaseActivity {

    @Inject
    public BasePresenter<MvpView> presenter;
    public ActivityRecordPaymentBinding binding;
    public FeeTransaction transaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRecordPaymentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getActivityComponent().inject(this);
        presenter.attachView(this);
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.record_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Checked before anything reads it; without it the screen closes with an error toast.
        transaction = getIntent().getParcelableExtra("param_fee_transaction");
        if (transaction == null) {
            showToast(R.string.error);
            finish();
            return;
        }
        binding.tvStudent.setText(transaction.getStudent().getName());
        // The shown amount uses the stored tax rate, with a negative stored rate clamped to 0
        // before the tax is added.
        binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(CommonUtils.getAmountWithTax(
                transaction.getDiscountedAmount(), transaction.getTaxType(), Math.max(presenter.getDataManager().getTaxRate(), 0f)))));
        // Display only; the receipt date sent on Save is taken again at that moment.
        binding.tvReceiptDate.setText(DateUtils2.formatDate(new Date(), "dd/MM/yyyy"));
        binding.rbCash.setChecked(true);
        binding.btnSave.setOnClickListener(v -> save());
    }

    private void save() {
        JsonObject body = new JsonObject();
        // Only two modes exist: cash when that button is checked, otherwise online.
        body.addProperty("paymentMode", binding.rbCash.isChecked() ? "cash" : "online");
        // The timestamp is taken at save time and formatted with a literal 'Z'.
        body.addProperty("receiptDate", DateUtils2.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        // Empty remarks leave the field out; others are sent trimmed.
        if (!TextUtils.isEmpty(binding.etRemarks.getText())) body.addProperty("remarks", binding.etRemarks.getText().toString().trim());
        int tutorId = presenter.getDataManager().getCaretakerTutorId();
        showLoading();
        // -1 means the signed-in user, so it goes as null instead of a tutor id.
        presenter.getCompositeDisposable().add(presenter.getDataManager().recordFeePayment(transaction.getId(), body, tutorId == -1 ? null : tutorId)
                .subscribeOn(presenter.getSchedulerProvider().io())
                .observeOn(presenter.getSchedulerProvider().ui())
                .subscribe(response -> {
                    hideLoading();
                    showToast(R.string.payment_recorded);
                    // RESULT_OK is set only here, after the server has accepted the payment.
                    setResult(RESULT_OK);
                    finish();
                }, throwable -> {
                    hideLoading();
                    // Non-Retrofit errors still reach handleError, with null for the exception.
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
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
