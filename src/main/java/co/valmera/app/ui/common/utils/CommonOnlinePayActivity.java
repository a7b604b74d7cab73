package co.valmera.app.ui.common.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.databinding.ActivityCommonOnlinePayBinding;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.utils.CurrencyFormatter;
import co.valmera.sdk.payment.PaymentGateway;

/**
 * Takes an online payment of PARAM_AMOUNT (paise as a Long, rupees as a Double) for the order PARAM_ID, labelled
 * PARAM_ID_LABEL, through the payment gateway. A paid
 * checkout returns RESULT_OK with the gateway's payment id in PARAM_RAZORPAY_ID and PARAM_AMOUNT and PARAM_ID handed
 * back; otherwise the screen shows why the payment did not go through and offers to try again.
 */
public class CommonOnlinePayActivity extends BaseActivity implements PaymentGateway.Callback {

    public ActivityCommonOnlinePayBinding binding;
    public long amount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCommonOnlinePayBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.pay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Object sent = getIntent().getExtras() == null ? null : getIntent().getExtras().get("PARAM_AMOUNT");
        amount = sent instanceof Double ? Math.round((Double) sent * 100) : getIntent().getLongExtra("PARAM_AMOUNT", 0);
        binding.tvLabel.setText(getIntent().getStringExtra("PARAM_ID_LABEL"));
        binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithDecimals(String.valueOf(amount / 100.0), 2));
        binding.btnPay.setOnClickListener(v -> checkout());
        if (savedInstanceState == null) {
            checkout();
        }
    }

    private void checkout() {
        binding.tvStatus.setText(R.string.payment_in_progress);
        PaymentGateway.checkout(this, amount, getIntent().getStringExtra("PARAM_ID"), getIntent().getStringExtra("PARAM_ID_LABEL"), this);
    }

    @Override
    public void onPaymentSuccess(String paymentId) {
        setResult(RESULT_OK, new Intent().putExtra("PARAM_RAZORPAY_ID", paymentId)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", getIntent().getStringExtra("PARAM_ID")));
        finish();
    }

    @Override
    public void onPaymentError(int code, String description) {
        binding.tvStatus.setText(getString(R.string.payment_not_completed, description));
        binding.btnPay.setText(R.string.try_again);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
