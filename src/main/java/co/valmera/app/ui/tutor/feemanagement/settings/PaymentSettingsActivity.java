package co.valmera.app.ui.tutor.feemanagement.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.databinding.ActivityPaymentSettingsBinding;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.MvpView;
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.PaymentNotificationsActivity;

/** The fee settings of the tutor picked in the fee screen: fee structures and fee reminders. */
public class PaymentSettingsActivity extends BaseActivity {

    @Inject
    public BasePresenter<MvpView> presenter;
    public ActivityPaymentSettingsBinding binding;
    public FeeSettings feeSettings;
    public int tutorId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPaymentSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getActivityComponent().inject(this);
        presenter.attachView(this);
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tutorId = getIntent().getIntExtra("PARAM_CURRENT_TUTOR_ID", -1);
        binding.tvReminders.setOnClickListener(v -> openReminders());
        presenter.fetchFeeSettings(tutorId == presenter.getUserId() ? -1 : tutorId);
    }

    @Override
    public void onFeeSettingsFetched(FeeSettingsModel feeSettingsModel) {
        feeSettings = feeSettingsModel.getFeeSettings();
    }

    private void openReminders() {
        if (feeSettings != null) {
            startActivityForResult(new Intent(this, PaymentNotificationsActivity.class).putExtra("PARAM_FEE_SETTINGS", feeSettings), 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) feeSettings = data.getParcelableExtra("PARAM_FEE_SETTINGS");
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
        presenter.onDetach();
        super.onDestroy();
    }
}
