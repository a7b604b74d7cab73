/*
 * Lets a tutor turn three fee notifications on or off for a FeeSettings passed in the launching
 * Intent, and saves them through the injected presenter. onCreate reads the settings, injects and
 * attaches the presenter, then populateSettings sets up the toolbar and the switches. The Done
 * menu item runs saveSettings, which writes the switch states into the same FeeSettings object and
 * asks the presenter to update. On success onSettingsUpdated shows a toast and leaves through
 * onBackPressed, which hands the settings back to the caller.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.databinding.ActivityPaymentNotificationsBinding;

import javax.inject.Inject;


public class PaymentNotificationsActivity extends BaseActivity implements MvpView {
    public ActivityPaymentNotificationsBinding binding;
    
    public FeeSettings feeSettings;

    @Inject
    public MvpPresenter<MvpView> presenter;

    /**
     * Injection must come before attachView, because the presenter field is only set by the inject
     * call.
     */
    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }


    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.notification_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A switch is checked only when its value equals TriState.YES, and any other value leaves it
     * off. With null settings the switches keep their layout defaults.
     */
    public final void populateSettings() {
        setupToolbar();
        if (feeSettings != null) {
            if (feeSettings.getNotifications().get1() == AppConstants.TriState.YES.getValue()) {
                binding.switchOneDay.setChecked(true);
            } else {
                binding.switchOneDay.setChecked(false);
            }
            if (feeSettings.getNotifications().get3() == AppConstants.TriState.YES.getValue()) {
                binding.switchThreeDays.setChecked(true);
            } else {
                binding.switchThreeDays.setChecked(false);
            }
            if (feeSettings.getNotifications().get7() == AppConstants.TriState.YES.getValue()) {
                binding.switchSevenDays.setChecked(true);
            } else {
                binding.switchSevenDays.setChecked(false);
            }
        }
    }

    /**
     * Requires a non-null feeSettings. Each switch becomes YES or NO, replacing whatever value was
     * loaded for it.
     */
    public final void saveSettings() {
        if (binding.switchOneDay.isChecked()) {
            feeSettings.getNotifications().set1(AppConstants.TriState.YES.getValue());
        } else {
            feeSettings.getNotifications().set1(AppConstants.TriState.NO.getValue());
        }

        if (binding.switchThreeDays.isChecked()) {
            feeSettings.getNotifications().set3(AppConstants.TriState.YES.getValue());
        } else {
            feeSettings.getNotifications().set3(AppConstants.TriState.NO.getValue());
        }

        if (binding.switchSevenDays.isChecked()) {
            feeSettings.getNotifications().set7(AppConstants.TriState.YES.getValue());
        } else {
            feeSettings.getNotifications().set7(AppConstants.TriState.NO.getValue());
        }

        presenter.updateFeeSettings(feeSettings, presenter.getCaretakerTutorId());
    }

    @Override
    public void onSettingsUpdated() {
        showToast(R.string.settings_updated);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK. The returned object is the one saveSettings edits in place, so
        // it carries the switch values of the last save attempt whether or not the server accepted
        // them.
        setResult(Activity.RESULT_OK, new Intent().putExtra("PARAM_FEE_SETTINGS", feeSettings));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPaymentNotificationsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // finish() does not end onCreate, so injection and populateSettings still run with
        // feeSettings null; populateSettings skips the switches in that case.
        if (!getIntent().hasExtra("PARAM_FEE_SETTINGS")) {
            showMessage(getString(R.string.loading_error));
            finish();
        } else {
            feeSettings = getIntent().getParcelableExtra("PARAM_FEE_SETTINGS");
        }

        injectDependencies();
        populateSettings();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        menu.findItem(R.id.option_1).setTitle(R.string.done);
        return true;
    }

    @Override
    public void onDestroy() {
        // Detaches before the activity goes away; the presenter's callbacks check isViewAttached
        // before calling the view.
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // option_1 is the single menu item, retitled Done in onCreateOptionsMenu.
        if (item.getItemId() == R.id.option_1) {
            saveSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
