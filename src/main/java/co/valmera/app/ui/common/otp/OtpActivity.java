/*
 * Runs the OTP verification screen. On creation it reads the target phone number or email from the
 * launching intent and asks the presenter to send a code. A per-second countdown then runs in the
 * status text and gives way to resend and call buttons once it runs out. A code arrives either
 * through the local SMS broadcast, which fills the field and finishes at once, or by typing four
 * characters and pressing verify. Either way the activity returns RESULT_OK with the code and the
 * session id stored through onOtpGenerated.
 */
package co.valmera.app.ui.common.otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import co.valmera.app.R;
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.loginV2.LoginErrorDynamicBottomSheet;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils2;

import co.valmera.app.databinding.ActivityOtpBinding;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import javax.inject.Inject;

import kotlin.Unit;

public class OtpActivity extends BaseActivity implements OtpView {

    @Inject
    public OtpPresenter<OtpView> presenter;

    public ActivityOtpBinding binding;
    public SmsReceiver smsReceiver;

    public Handler countdownHandler;
    public Runnable countdownRunnable;

    public LoginErrorDynamicBottomSheet loginErrorSheet;

    /**
     * Seconds left plus one: startCountdown decrements before each tick, so 31 shows 30 down to 1
     * before the retry buttons appear; setCallMode resets it to 31 or 61.
     */
    public int remainingSeconds = 31;

    /**
     * 0 selects the mobile flow (SMS retriever, +91 number, mobile retry layout); any other value
     * gets the email texts and retry layout on this screen.
     */
    public int loginType = 0;
    public String mobileOrEmail = null;
    /**
     * Overwritten in onCreate, where a missing extra defaults to YES rather than this NO.
     */
    public int retryViaCallEnabled = AppConstants.TriState.NO.getValue();
    /**
     * Filled from each generate or resend response and returned with the code in finishWithOtp;
     * stays 0 if no response has arrived.
     */
    public long sessionId = 0;  // To bind OTP to session
    /**
     * Sent to the presenter as otpCount and post-incremented, so the first resend or call request
     * sends 0, the next 1, and so on.
     */
    public int retryCount = 0;
    public boolean hasViewPermission = true;

    /**
     * Set in onStop so onStart knows to restart the countdown that onStop cancelled.
     */
    public boolean wasStopped = false;

    /**
     * Returns Unit so it can be passed as a method reference to the error bottom sheet's back
     * callback; exitApp serves the same role for its exit callback.
     */
    private Unit goBack() {
        onBackPressed();
        return null;
    }

    private Unit exitApp() {
        finishAffinity();
        return null;
    }

    /**
     * Runs once per tick on the main thread. Nothing more happens when the status text already
     * contains OTP Received. When remainingSeconds has reached 0, setProgressVisible(true) swaps
     * the status text for the retry buttons. Otherwise the waiting label and time are shown and
     * the next tick is scheduled, so e.g. 3 shows, then 2, then 1, then the retry layout.
     */
    private void updateCountdown(boolean isCall) {

        if (!String.valueOf(binding.statusText.getText()).contains("OTP Received")) {
            if (remainingSeconds <= 0) {
                setProgressVisible(true);
            } else {
                if (isCall)
                    binding.statusText.setText(String.format("%s%s", getString(R.string.str_waiting_call), DateUtils2.formatCountdown(String.valueOf(remainingSeconds))));
                else
                    binding.statusText.setText(String.format("%s%s", getString(R.string.str_waiting_otp), DateUtils2.formatCountdown(String.valueOf(remainingSeconds))));
                startCountdown(isCall);
            }
        }
    }

    /**
     * Clears pending ticks on the current handler first so none is left to update the screen after
     * the result is set, then returns the code and session id under param_otp_token and
     * param_session_id.
     */
    public final void finishWithOtp(String otpToken) {
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        hideKeyboard();
        Bundle b = new Bundle();
        b.putString("param_otp_token", otpToken);
        b.putLong("param_session_id", sessionId);
        Intent i = new Intent();
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    public void onBackClicked() {
        onBackPressed();
    }

    // Used by the SMS receiver to deliver a received OTP
    public static void pushReceivedOtp(OtpActivity activity, String otp) {
        activity.fillAndVerifyOtp(otp);
    }

    /**
     * Shared end point of the SMS path: shows the code, then finishes at once without the
     * manual-entry checks in verifyEnteredOtp.
     */
    public final void fillAndVerifyOtp(String otp) {
        binding.otpInput.setText(String.valueOf(otp));
        binding.statusText.setText(R.string.otp_received_verifying);
        finishWithOtp(otp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityOtpBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        injectDependencies();

        // The contact extra is required; without it there is nothing to send a code to, so the
        // screen closes.
        if (getIntent() != null && getIntent().getStringExtra("param_mobile_number_or_email") != null) {

            loginType = getIntent().getIntExtra("PARAM_LOGIN_TYPE", 0);
            mobileOrEmail =  getIntent().getStringExtra("param_mobile_number_or_email");
            // Defaults to YES when the caller omits the extra, which shows the call button.
            retryViaCallEnabled = getIntent().getIntExtra("param_is_retry_via_call_enabled", AppConstants.TriState.YES.getValue());

            if (getIntent().hasExtra("param_has_view_permission")) {
                hasViewPermission = getIntent().getBooleanExtra("param_has_view_permission", true);
            }
            // setupViews calls the presenter, so injectDependencies above must have attached it
            // first.
            setupViews();
            // Only the mobile flow listens for SMS, so smsReceiver stays null for email.
            if (loginType == 0) {
                smsReceiver = new SmsReceiver();
                startSmsRetriever();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The receiver is registered only while resumed, so an OTP broadcast sent while the screen
        // is paused is not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("INTENT_FILTER_SMS"));
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wasStopped) {
            wasStopped = false;
            // Resumes from the current remainingSeconds, one lower because startCountdown
            // decrements first, and always with the SMS wording.
            startCountdown(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (countdownRunnable != null) {
            // Only the latest runnable is pending, since each tick posts the next one, so removing
            // it halts the chain.
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        wasStopped = true;
    }

    public void focusOtpInput() {
        binding.otpInput.requestFocus();
    }

    public void requestVoiceOtp() {
        if (retryViaCallEnabled == AppConstants.TriState.YES.getValue()) {
            binding.statusText.setText(getString(R.string.lbl_plz_wait));
            // The status shows please-wait until the presenter's success callback restarts the
            // countdown.
            presenter.requestOtp(mobileOrEmail, getOrgId(), loginType, true, retryCount++);
        } else {
            showMessage(getString(R.string.this_feature_not_available));
        }
    }

    public void resendOtp() {
        binding.statusText.setText(getString(R.string.lbl_plz_wait));
        presenter.requestOtp(mobileOrEmail, getOrgId(), loginType, false, retryCount++);
    }

    public void verifyEnteredOtp() {
        // Defaults to 1 (allowed); 0 blocks typed codes for the mobile flow only, leaving the SMS
        // path as the only way in.
        int manual_otp = getIntent().getIntExtra("param_manual_otp", 1);
        if (manual_otp == 0 && loginType == 0) {
            showErrorMessage(getString(R.string.manual_entry_otp_has_been_disabled_by_app_owner));
            return;
        }
        String enteredOTP = binding.otpInput.getText().toString();
        // Exactly four characters are accepted; e.g. 123 or 12345 shows the invalid-code error.
        if (!TextUtils.isEmpty(enteredOTP) && enteredOTP.length() == 4) {
            remainingSeconds = 0;
            finishWithOtp(enteredOTP);
        } else {
            showErrorMessage(getString(R.string.enter_valid_otp));
        }
    }

    public void onCloseClicked() {
        onBackPressed();
    }

    @Override
    public void showOtpError() {
        showError(R.string.otp_generate_error);
    }

    @Override
    public void showLoginErrorSheet(String title, String description) {
        // Dismisses any sheet still showing so at most one error sheet is on screen.
        if (loginErrorSheet != null) {
            loginErrorSheet.dismiss();
            loginErrorSheet = null;
        }
        loginErrorSheet = new LoginErrorDynamicBottomSheet(title, description, this::goBack, this::exitApp);
        loginErrorSheet.show(getSupportFragmentManager(), "LoginErrorDynamicBottomSheet");
    }

    @Override
    public void startCountdown(boolean isCall) {
        // Decrements before scheduling, so the value shown on the next tick is one lower than on
        // entry.
        --remainingSeconds;
        // A new Handler per tick replaces the field, so onStop and finishWithOtp act on the latest
        // handler and runnable.
        countdownHandler = new Handler();
        countdownRunnable = () -> updateCountdown(isCall);
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    @Override
    public void onPermissionResult(final int permissionId, final boolean granted) {
        if (!granted) {
            showToast(R.string.sms_permission_alert);
        }
    }

    @Override
    public void setCallMode(boolean isCall) {
        // 61 gives a 60-second countdown, 31 a 30-second one.
        if (isCall)
            remainingSeconds = 61;
        else
            remainingSeconds = 31;
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        // true hides the status text and reveals the retry layout for the current login type;
        // false hides both retry layouts while a request is in flight and shows the status text.
        if (isVisible) {
            if (loginType == 0) {
                binding.mobileRetryLayout.setVisibility(View.VISIBLE);
                binding.emailRetryLayout.setVisibility(View.GONE);
            } else {
                binding.mobileRetryLayout.setVisibility(View.GONE);
                binding.emailRetryLayout.setVisibility(View.VISIBLE);
            }
            binding.statusText.setVisibility(View.GONE);
        } else {
            binding.mobileRetryLayout.setVisibility(View.GONE);
            binding.emailRetryLayout.setVisibility(View.GONE);
            binding.statusText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOtpGenerated(GenerateOtpResponse response) {
        this.sessionId = response.getSessionId();
    }

    /**
     * Starts the SMS retriever.
     */
    public final void startSmsRetriever() {
        // Lets Play services watch for the verification SMS; results are only logged here, and the
        // code reaches the activity through the local broadcast handled by SmsReceiver.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // API successfully started
                Log.e("SMS", "success");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Fail to start API
                Log.e("SMS", "failure");
            }
        });
    }

    /**
     * Called at the end of setupViews, so clicks are wired only after the first generate request
     * has been sent.
     */
    public final void setClickListeners() {
        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClicked();
            }
        });

        // Tapping the contact text leaves the screen, the same as the back button.
        binding.contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });

        binding.otpInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusOtpInput();
            }
        });


        binding.verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyEnteredOtp();
            }
        });

        binding.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp();
            }
        });

        binding.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVoiceOtp();
            }
        });
    }

    /**
     * Must run before setupViews, which calls presenter.generateOtp; attachView lets the
     * presenter's callbacks reach this activity.
     */
    public void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    // Inject data related to Views here.
    public void setupViews() {
        if (loginType == 0) {
            binding.titleText.setText(R.string.verify_your_mobile_no);
            binding.infoText.setText(R.string.text_otp_mobile_info);

            if (hasViewPermission) {
                binding.contactText.setText("+91 " + mobileOrEmail);
            } else {
                // Shows only the characters from index 6 on, e.g. 9876543210 becomes +91
                // XXXXXX3210; a value shorter than six characters makes substring throw.
                binding.contactText.setText("+91 XXXXXX" + mobileOrEmail.substring(6));
            }

        } else {
            binding.titleText.setText(R.string.verify_your_email);
            binding.infoText.setText(R.string.text_otp_email_info);

            binding.contactText.setText(mobileOrEmail);
        }

        if (retryViaCallEnabled == AppConstants.TriState.YES.getValue()) {
            binding.callButton.setVisibility(View.VISIBLE);
        } else {
            binding.callButton.setVisibility(View.GONE);
        }

        binding.statusText.setText(getString(R.string.lbl_plz_wait));

        // Generate OTP call
        presenter.generateOtp(mobileOrEmail, getOrgId(), loginType);

        setClickListeners();
    }

    /**
     * Receives the OTP read from an incoming SMS.
     */
    public class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without PARAM_SMS only prompts manual entry; one with it fills the code
            // and finishes the screen.
            if (intent.hasExtra("PARAM_SMS")) {
                pushReceivedOtp(OtpActivity.this, intent.getStringExtra("PARAM_SMS"));
            } else {
                showMessage(getString(R.string.please_enter_otp));
            }
        }
    }

}
