/*
 * Pays a set of fee instalments online in two steps. First the summed amount goes to the shared
 * online payment screen. When that screen returns RESULT_OK with data, its payment id and amount
 * are posted with the instalment ids. Only after that post succeeds does this screen finish with
 * RESULT_OK. A cancelled payment leaves the screen open with a status line, so Pay can be pressed
 * again.
 */
package co.valmera.app.ui.student.payfee;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.databinding.ActivityPayFeeBinding;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.MvpView;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.CurrencyFormatter;

/**
 * A student or parent pays the instalments in PARAM_TRANSACTIONS online. Once the payment went through, the
 * instalments are marked paid and the screen returns RESULT_OK.
 */
public class PayFeeActivity extends BaseActivity {

    /**
     * Tells this screen's online payment result apart from any other in onActivityResult.
     */
    private static final int REQUEST_ONLINE_PAY = 6010;

    @Inject
    public BasePresenter<MvpView> presenter;
    public ActivityPayFeeBinding binding;
    public ArrayList<FeeTransaction> transactions;
    /**
     * Sum of each instalment's discounted amount with tax, built once in onCreate starting from
     * zero.
     */
    public double total;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPayFeeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getActivityComponent().inject(this);
        presenter.attachView(this);
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.pay_fees);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        transactions = getIntent().getParcelableArrayListExtra("PARAM_TRANSACTIONS");
        // A missing or empty list has nothing to pay, so the screen closes with an error toast.
        if (transactions == null || transactions.isEmpty()) {
            showToast(R.string.error);
            finish();
            return;
        }
        for (FeeTransaction transaction : transactions) {
            total += CommonUtils.getAmountWithTax(transaction.getDiscountedAmount(), transaction.getTaxType(), transaction.getTaxValue());
        }
        // The count both picks the plural form and fills it, so 3 instalments use the plural text
        // showing 3.
        binding.tvSummary.setText(getResources().getQuantityString(R.plurals.instalments_count, transactions.size(), transactions.size()));
        binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithDecimals(String.valueOf(total), 2));
        binding.btnPay.setOnClickListener(v -> pay());
    }

    private void pay() {
        ArrayList<String> ids = new ArrayList<>();
        for (FeeTransaction transaction : transactions) ids.add(String.valueOf(transaction.getId()));
        // The amount goes in hundredths, rounded to a long, so a total of 1680.50 is sent as
        // 168050. The ids are joined with commas, for example "12,15".
        startActivityForResult(new Intent(this, CommonOnlinePayActivity.class)
                .putExtra("PARAM_AMOUNT", Math.round(total * 100))
                .putExtra("PARAM_ID", TextUtils.join(",", ids))
                .putExtra("PARAM_ID_LABEL", getString(R.string.pay_fees)), REQUEST_ONLINE_PAY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ONLINE_PAY) return;
        // Without RESULT_OK or result data nothing is posted, and the instalments stay unpaid.
        if (resultCode != RESULT_OK || data == null) {
            binding.tvStatus.setText(R.string.fee_payment_not_completed);
            return;
        }
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        for (FeeTransaction transaction : transactions) ids.add(transaction.getId());
        body.add("transactionIds", ids);
        body.addProperty("razorpayId", data.getStringExtra("PARAM_RAZORPAY_ID"));
        // The amount posted is the one the payment screen reports, not the total computed here; a
        // missing extra sends 0.
        body.addProperty("amount", data.getLongExtra("PARAM_AMOUNT", 0));
        showLoading();
        presenter.getCompositeDisposable().add(presenter.getDataManager().payFees(body)
                .subscribeOn(presenter.getSchedulerProvider().io())
                .observeOn(presenter.getSchedulerProvider().ui())
                .subscribe(response -> {
                    hideLoading();
                    showToast(R.string.fees_paid_successfully);
                    setResult(RESULT_OK);
                    finish();
                }, throwable -> {
                    hideLoading();
                    // Errors that are not Retrofit ones reach handleError as null.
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
        // presenter is set only once onCreate has reached injection.
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
