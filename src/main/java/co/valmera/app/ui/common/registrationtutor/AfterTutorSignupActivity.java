/*
 * Collects a tutor's name and a date after signup for the mobile number or email passed in the
 * launching intent, then hands them to the injected presenter. The first press of the submit
 * button only reveals the details layout and relabels the button; later presses validate the name
 * and the date and submit them. The picked date lives in selectedDate and is formatted by the
 * presenter both for display and for submission. The back icon opens an exit confirmation whose
 * confirm action starts the login landing screen.
 */
package co.valmera.app.ui.common.registrationtutor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import co.valmera.app.R;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.utils.OrgUtils;

import co.valmera.app.databinding.AfterTutorSignupBinding;

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener;

import java.util.Calendar;

import javax.inject.Inject;

import co.valmera.app.utils.DateUtils2;


public class AfterTutorSignupActivity extends BaseActivity implements MvpView {

    @Inject
    public MvpPresenter<MvpView> presenter;

    public AfterTutorSignupBinding binding;

    public CommonMessageDialog messageDialog;

    public Calendar selectedDate;

    public String mobileOrEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AfterTutorSignupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The contact extra is required: without it the screen shows an error and finishes before
        // injection, so presenter stays null, which is why onDestroy checks it.
        if (getIntent() != null && getIntent().getStringExtra("param_mobile_number_or_email") != null) {
            mobileOrEmail = getIntent().getStringExtra("param_mobile_number_or_email");
            injectDependencies();
            setupMessageDialog();
            setupClickListeners();
        } else {
            showError(getString(R.string.error_parsing));
            finish();
        }
    }

    public final void setupMessageDialog() {
        // The first two arguments become the cancel and exit button labels; the listener set next
        // decides what each button does.
        messageDialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.exit), getString(R.string.exit_the_application_now), null);
        messageDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // Starts the login landing screen without finishing this one.
                startActivity(LoginLandingActivity.Companion.createIntent(AfterTutorSignupActivity.this));
            }

            @Override
            public void onCancel() {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    public void showExitDialog() {
        messageDialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
    }


    /**
     * Assumes selectedDate is set; submit only calls this once tvDate no longer shows the
     * placeholder text, which happens after setDate has run.
     */
    public final String getSelectedDateText() {
        return presenter.formatDate(selectedDate, DateUtils2.DATE_FORMAT);
    }

    public void showMessageDialog() {
        messageDialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
    }

    @SuppressLint("SetTextI18n")
    public void submit() {
        if (binding.layoutDetails.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(binding.etName.getText())) {
                // A date counts as chosen only when tvDate's text differs from the select_date
                // placeholder, so the layout must start with that exact string.
                if (!binding.tvDate.getText().equals(getString(R.string.select_date))) {
                    presenter.submitTutorDetails(mobileOrEmail, binding.etName.getText().toString(), getSelectedDateText());
                } else {
                    showError(getString(R.string.select_appointment_date));
                }
            } else {
                showError(getString(R.string.enter_name));
            }
        } else {
            binding.layoutDetails.setVisibility(View.VISIBLE);
            binding.btnSubmit.setText(R.string.done);
        }
    }

    @Override
    public int getOrgIdFromConfig() {
        // The org id is read as text and parsed; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(OrgUtils.readOrgId(this));
    }

    public void showDatePicker() {
        DatePickerDialogFragment dialogFragment = new DatePickerDialogFragment();
        dialogFragment.setOnDateSetListener((year, month, dayOfMonth) -> {
            setDate(year, month, dayOfMonth);
        });

        dialogFragment.show(getSupportFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * Creates the Calendar lazily on the first pick and reuses it afterwards. Only year, month and
     * day are overwritten, so the time fields keep the time of creation, and month goes straight
     * into Calendar.MONTH, which counts from 0.
     */
    private void setDate(int year, int month, int dayOfMonth) {
        if (selectedDate == null)
            selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateDateText();
    }

    public final void updateDateText() {
        binding.tvDate.setText(presenter.formatDate(selectedDate, DateUtils2.DATE_FORMAT));
    }

    public final void setupClickListeners() {
        binding.btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        binding.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        binding.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog();
            }
        });
    }

    public final void injectDependencies() {
        // Injection must come before attachView, because presenter is null until the component
        // fills it.
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }
}
