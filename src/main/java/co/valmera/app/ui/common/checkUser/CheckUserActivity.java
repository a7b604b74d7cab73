/*
 * Decides where a launch of the app goes and, when nobody is logged in, collects a mobile number
 * or email to start sign-in. onCreate reads the launch extras, builds the Google API client and
 * injects the presenter. handleLaunchIntent then sends view deep links and logged-in users to a
 * role-specific home screen. Otherwise the login form is shown: the Google hint picker can fill
 * the field, submitting validates it and opens the OTP screen, and the OTP result is passed to the
 * presenter's checkUser. loginType (0 mobile, 1 email) is the shared state that drives the form,
 * validation and every outgoing intent.
 */
package co.valmera.app.ui.common.checkUser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;

import com.google.android.gms.auth.api.Auth;

import co.valmera.app.config.ConfigProvider;
import co.valmera.app.utils.ViewUtils;

import co.valmera.app.R;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.signups.CountryResponse;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService;
import co.valmera.app.ui.common.otp.OtpActivity;
import co.valmera.app.ui.common.signup.SignUpActivityV2;
import co.valmera.app.ui.common.signupType.SignUpTypeActivity;
import co.valmera.app.ui.parent.home.ParentHomeActivity;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.app.ui.tutor.home.HomeActivity;
import co.valmera.app.utils.AppConstants;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;

import co.valmera.app.databinding.ActivityCheckUserBinding;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;


import co.valmera.app.utils.DeeplinkNavigator;
import co.valmera.app.utils.ErrorLogger;

public class CheckUserActivity extends BaseActivity implements CheckUserView {

    /**
     * Filled by attachPresenter through the activity component and null until then, which is why
     * onDestroy checks it.
     */
    @Inject
    public CheckUserPresenter<CheckUserView> presenter;

    public ActivityCheckUserBinding binding;
    /**
     * 0 selects mobile-number entry and 1 selects email entry. onLoginTypeToggled flips between
     * them, and onSubmitClicked treats any value other than 1 as mobile.
     */
    public int loginType = 0;
    /**
     * These TriState fields hold AppConstants.TriState int values. They keep these defaults unless
     * onCreate finds every expected launch extra.
     */
    public int showAlternateOptions = AppConstants.TriState.NO.getValue();
    public int isRetryViaCallEnabled = AppConstants.TriState.NO.getValue();
    public int isMobileVerificationRequired = AppConstants.TriState.NO.getValue();

    public int isParentLoginAvailable = AppConstants.TriState.YES.getValue();
    public int guestLoginEnabled = AppConstants.TriState.NO.getValue();
    public GoogleApiClient googleApiClient;

    /**
     * Replaced only from the launch extras, and forwarded unchanged to both signup screens.
     */
    public String countryCode = "IN";
    /**
     * Kept so updateLoginTypeUi can remove the previous watcher before attaching a new one;
     * otherwise each switch back to mobile would stack another watcher.
     */
    private TextWatcher mobileWatcher;

    @Override
    public void navigateToHome() {
        // For a logged-out user this does nothing. Callers in handleLaunchIntent therefore check
        // isLoggedIn afterwards to decide whether to stop or fall through to the login form.
        if (!presenter.isLoggedIn())
            return;
        // A failure registering the user key with the deeplink navigator is only printed, and
        // navigation continues.
        try {
            DeeplinkNavigator.INSTANCE.registerUser(presenter.getDataManager().getUserKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        startSubscriberService();
        Intent intent;

        if (presenter.isStudent()) {
            intent = new Intent(this, StudentHomeActivity.class);
        } else if (presenter.isParent()) {
            navigateToParentHome();
            return;
        } else {
            intent = new Intent(this, HomeActivity.class);
        }

        if (getIntent().hasExtra("PARAM_TAB_ID")) {
            intent.putExtra("PARAM_TAB_ID", getIntent().getStringExtra("PARAM_TAB_ID"));
        }
        // Copied unconditionally, unlike the extras around it, so the home screen may receive a
        // null tab name.
        intent.putExtra("PARAM_TAB_NAME", getIntent().getStringExtra("PARAM_TAB_NAME"));

        if (getIntent().hasExtra("PARAM_SURVEY_HASH")) {
            intent.putExtra("PARAM_SURVEY_HASH", getIntent().getStringExtra("PARAM_SURVEY_HASH"));
        }
        if (getIntent().hasExtra("OPEN_BATCH_REQUEST")) {
            intent.putExtra("OPEN_BATCH_REQUEST", getIntent().getStringExtra("OPEN_BATCH_REQUEST"));
        }
        // CLEAR_TOP with NEW_TASK, together with finish(), keeps this screen from staying beneath
        // the home screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void onLoginTypeToggled(View v) {
        // The assignment inside the argument stores the flipped value before the UI is rebuilt: 0
        // becomes 1 (email) and 1 becomes 0 (mobile).
        updateLoginTypeUi(loginType = 1 - loginType);
    }

    /**
     * Rebuilds the input field for the given type. It clears the text and sets the length limit
     * (10 for mobile, 50 for email), input type, hint, icon and labels. It then launches the
     * Google hint picker, so every toggle opens the picker again.
     */
    public final void updateLoginTypeUi(int loginType) {
        if (loginType == 0) {
            binding.layoutCountryCode.setVisibility(View.VISIBLE);
            binding.dividerCountryCode.setVisibility(View.VISIBLE);
            binding.etMobileEmail.setText("");
            binding.etMobileEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            binding.etMobileEmail.setInputType(InputType.TYPE_CLASS_PHONE);
            // The digits key listener limits typing to 0-9. The watcher below also strips any '+'
            // that still gets in, for example through paste.
            binding.etMobileEmail.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            binding.etMobileEmail.setHint(getString(R.string.label_mobile_number_hint));
            binding.etMobileEmail.removeTextChangedListener(mobileWatcher);
            mobileWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().contains("+")) {
                        // setText inside onTextChanged fires this watcher again with the new text.
                        // Because the '+' is gone, the second pass changes nothing: "+98" becomes
                        // "98" and stops there.
                        binding.etMobileEmail.setText(s.toString().replace("+", ""));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            binding.etMobileEmail.addTextChangedListener(mobileWatcher);
            binding.ivLoginType.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_mark_as_read, this));
            binding.tvEnterDetails.setText(getString(R.string.string_enter_your_mobile_number_to_continue));
            binding.tvSwitchLoginType.setText(getString(R.string.label_email_id_instead));
        } else {
            binding.layoutCountryCode.setVisibility(View.GONE);
            binding.dividerCountryCode.setVisibility(View.GONE);
            binding.etMobileEmail.setText("");
            binding.etMobileEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            // Email mode drops the watcher, so '+' characters in email addresses are kept.
            binding.etMobileEmail.removeTextChangedListener(mobileWatcher);
            binding.etMobileEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            binding.etMobileEmail.setHint(getString(R.string.label_email_id_hint));
            binding.ivLoginType.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_login_phone, this));
            binding.tvEnterDetails.setText(getString(R.string.string_enter_your_email_to_continue));
            binding.tvSwitchLoginType.setText(getString(R.string.label_mobile_number_instead));
        }
        requestCredentialHint(loginType);

        // The guest login row is shown in both modes whenever guestLoginEnabled is YES.
        binding.layoutGuestLogin.setVisibility(ViewUtils.toVisibility(ViewUtils.isTrue(guestLoginEnabled)));
    }

    /**
     * Also called directly for request code 942. That path bypasses navigateToHome's login check,
     * user-key registration and subscriber service start.
     */
    public final void navigateToParentHome() {
        Intent intent = new Intent(this, ParentHomeActivity.class);
        intent.putExtra("PARAM_TAB_NAME", getIntent().getStringExtra("PARAM_TAB_NAME"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Guest login hands only the device ID to the presenter, which handles the outcome.
     */
    public void onAlternateActionClicked() {
        presenter.loginAsGuest(co.valmera.app.utils.DeviceUtils.getDeviceId(this));
    }

    @Override
    public void openSignUpType(String mobileEmail, String token, ArrayList<CountryResponse> countries, long sessionId) {
        Intent intent = new Intent(this, SignUpTypeActivity.class);
        intent.putExtra("param_mobile_number_or_email", mobileEmail);
        intent.putExtra("param_login_type", loginType);
        intent.putExtra("param_country", countries);
        intent.putExtra("param_country_code", countryCode);
        intent.putExtra("param_otp_token", token);
        intent.putExtra("param_is_retry_via_call_enabled", isRetryViaCallEnabled);
        intent.putExtra("param_is_mobile_verification_required", isMobileVerificationRequired);
        intent.putExtra("param_is_parent_login_available", isParentLoginAvailable);
        intent.putExtra("param_session_id", sessionId);
        startActivity(intent);
    }

    @Override
    public void openSignUp(String mobileEmail, UserBaseModel baseModel, String token, ArrayList<CountryResponse> countries, long sessionId) {
        Intent intent = new Intent(this, SignUpActivityV2.class);
        intent.putExtra("param_mobile_number_or_email", mobileEmail);
        intent.putExtra("param_login_type", loginType);
        intent.putExtra("param_details", baseModel);
        intent.putExtra("param_country", countries);
        intent.putExtra("param_country_code", countryCode);
        intent.putExtra("param_is_retry_via_call_enabled", isRetryViaCallEnabled);
        intent.putExtra("param_is_mobile_verification_required", isMobileVerificationRequired);
        intent.putExtra("param_session_id", sessionId);
        intent.putExtra("param_otp_token", token);
        startActivity(intent);
    }

    /**
     * Uses request code 1354, whose result onActivityResult turns into a checkUser call. The
     * launch intent's param_otp_mandate is passed on as param_manual_otp, defaulting to 1 when
     * absent.
     */
    public void openOtpScreen(String mobileEmail) {
        Intent intent = new Intent(this, OtpActivity.class);
        intent.putExtra("param_mobile_number_or_email", mobileEmail);
        intent.putExtra("param_is_retry_via_call_enabled", isRetryViaCallEnabled);
        intent.putExtra("PARAM_LOGIN_TYPE", loginType);
        intent.putExtra("param_manual_otp", getIntent().getIntExtra("param_otp_mandate", 1));
        startActivityForResult(intent, 1354);
    }

    /**
     * Request code 200 links the picker's result to onActivityResult. Mobile mode asks for phone
     * identifiers; email mode asks for email identifiers and restricts accounts to the Google
     * account type.
     */
    public final void requestCredentialHint(int loginType) {
        HintRequest.Builder hintRequestBuilder = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true)
                        .build());

        if (loginType == 0) {
            hintRequestBuilder.setPhoneNumberIdentifierSupported(true);
        } else {
            hintRequestBuilder.setEmailAddressIdentifierSupported(true);
            hintRequestBuilder.setAccountTypes("https://accounts.google.com");
        }

        HintRequest hintRequest = hintRequestBuilder.build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, hintRequest);

        try {
            startIntentSenderForResult(intent.getIntentSender(), 200, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each span of the terms string annotated with key "click" into an underlined,
     * accent-coloured link that opens the terms page; other annotation keys are ignored.
     */
    public final void setupTermsText() {
        try {
            // The cast expects the resource to carry markup. If the cast or the span setup throws,
            // the exception is printed and the terms view keeps its previous text.
            SpannedString textLT = (SpannedString) getText(R.string.log_in_terms_and_conditions);
            SpannableStringBuilder strBuilderLT = new SpannableStringBuilder(textLT);
            Annotation[] annotationsT = textLT.getSpans(0, textLT.length(), Annotation.class);
            if (annotationsT != null && annotationsT.length > 0) {
                for (Annotation annotation : annotationsT) {
                    if (annotation.getKey().equals("click")) {
                        strBuilderLT.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                ErrorLogger.openUrl(CheckUserActivity.this, "https://www.company.example/termsOfUse.html");
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(true);
                                ds.setColor(getResources().getColor(R.color.colorAccent));
                            }
                        }, textLT.getSpanStart(annotation), textLT.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            binding.tvTermsAndConditions.setText(strBuilderLT);
            // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
            // highlight hides the tap highlight.
            binding.tvTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
            binding.tvTermsAndConditions.setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setupClickListeners() {
        binding.btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        binding.tvGuestLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlternateActionClicked();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 200 is the hint picker, 1354 is the OTP screen, and 942 opens parent home
        // whatever its result code.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                if (loginType == 0) {
                    String phone = credential.getId();
                    if (!TextUtils.isEmpty(phone)) {
                        // Only ids longer than 10 characters are trimmed, and only the first
                        // matching prefix is removed, once. For example, "+919876543210" (13
                        // chars) becomes "9876543210", and "09876543210" becomes "9876543210". A
                        // leading '+' never matches "91", so checking "91" before "+91" does not
                        // matter.
                        if (phone.length() > 10) {
                            if (phone.startsWith("0")) {
                                phone = phone.substring(1);
                            } else if (phone.startsWith("91")) {
                                phone = phone.substring(2);
                            } else if (phone.startsWith("+91")) {
                                phone = phone.substring(3);
                            }
                        }
                        // Only a valid number is written; otherwise the field keeps its previous
                        // content.
                        if (presenter.isValidMobile(phone)) {
                            binding.etMobileEmail.setText(phone);
                        }
                    }
                } else {
                    String email = credential.getId();
                    if (presenter.isValidEmail(email)) {
                        binding.etMobileEmail.setText(email);
                    }
                }
                // Submit runs after any successful pick and validates whatever the field holds. An
                // unusable hint therefore ends in the usual validation error.
                onSubmitClicked();
            } else {
                // If the picker is cancelled, focus moves to the field for manual entry.
                binding.etMobileEmail.requestFocus();
            }
        } else if (requestCode == 1354) {
            if (resultCode == Activity.RESULT_OK) {
                hideKeyboard();
                // The username is read back from the field, which is expected to still hold the
                // value sent to the OTP screen.
                String username = binding.etMobileEmail.getText().toString().trim();

                String token = data.getStringExtra("param_otp_token");
                long sessionId = data.getLongExtra("param_session_id", 0L);
                // checkUser needs both a non-empty token and a non-zero session id. If either is
                // missing, the OTP screen is reopened for the same username.
                if (!TextUtils.isEmpty(token) && sessionId != 0L) {
                    presenter.checkUser(username, token, loginType, sessionId, co.valmera.app.utils.DeviceUtils.getDeviceId(this));
                } else {
                    openOtpScreen(username);
                }
            }
        } else if (requestCode == 942) {
            navigateToParentHome();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityCheckUserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The extras are read only when all seven are present. If any is missing, every field
        // keeps its declaration default, for example mobile login with the switch link hidden.
        if (getIntent().hasExtra("param_login_type") && getIntent().hasExtra("param_to_show_alternate_options") &&
                getIntent().hasExtra("param_is_retry_via_call_enabled") && getIntent().hasExtra("param_is_mobile_verification_required") &&
                getIntent().hasExtra("param_is_parent_login_available") && getIntent().hasExtra("param_country_code") &&
                getIntent().hasExtra("param_guest_login_enabled")) {
            loginType = getIntent().getIntExtra("param_login_type", 0);
            showAlternateOptions = getIntent().getIntExtra("param_to_show_alternate_options", AppConstants.TriState.YES.getValue());
            isRetryViaCallEnabled = getIntent().getIntExtra("param_is_retry_via_call_enabled", AppConstants.TriState.YES.getValue());
            isMobileVerificationRequired = getIntent().getIntExtra("param_is_mobile_verification_required", AppConstants.TriState.YES.getValue());
            isParentLoginAvailable = getIntent().getIntExtra("param_is_parent_login_available", AppConstants.TriState.YES.getValue());
            guestLoginEnabled = getIntent().getIntExtra("param_guest_login_enabled", AppConstants.TriState.NO.getValue());
            countryCode = getIntent().getStringExtra("param_country_code");
        }

        // Built before handleLaunchIntent, because setting up the login UI launches the hint
        // picker through this client.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // attachPresenter injects the presenter, and handleLaunchIntent relies on it immediately,
        // so this order must hold.
        attachPresenter();
        handleLaunchIntent();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // Detaches the presenter before the base teardown, so the presenter lets go of this
            // view.
            presenter.onDetach();
        }
        super.onDestroy();
    }

    public void attachPresenter() {
        // Injection must run before attachView, because the presenter field is null until the
        // component fills it.
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public void handleLaunchIntent() {
        // The terms text and welcome line are set before any early finish.
        setupTermsText();
        binding.tvWelcome.setText(String.format(getString(R.string.welcome_to_app_name), getString(R.string.app_name)));

        // PARAM_EXIT_APP equal to 1 closes the activity at once, with no routing.
        if (getIntent() != null && getIntent().getIntExtra("PARAM_EXIT_APP", 0) == 1) {
            finish();
            return;
        }

        // Only ACTION_VIEW intents are parsed as deep links. Any exception inside, such as a
        // missing data Uri or invalid Base64, is logged and treated as a plain launch to home.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            try {
                List<String> linkSegments = getIntent().getData().getPathSegments();
                //segments would be at least 2..else mandatory one wont be present. Hence, opening the app
                if (linkSegments.size() > 2) {
                    if (linkSegments.get(1).equals("br")) {
                        System.out.println(linkSegments);
                        String batchId = linkSegments.get(2);

                        if (!TextUtils.isEmpty(batchId)) {
                            // pass the same to login/home
                            getIntent().putExtra("OPEN_BATCH_REQUEST", batchId);
                        }
                        navigateToHome();
                        // When logged out, execution continues to the chat check and then the
                        // login form. The batch extra stays on this activity's intent.
                        if (presenter.isLoggedIn()) return;
                    } else if (linkSegments.get(1).equals("store")) {
                        getIntent().putExtra("PARAM_TAB_NAME", "SCREEN_STORE");
                        String storeCategoryId = linkSegments.get(2);
                        getIntent().putExtra("PARAM_TAB_ID", storeCategoryId);

                        navigateToHome();
                        if (presenter.isLoggedIn()) return;
                    } else if (linkSegments.get(1).equals("browser")) {
                        // Segment 2 is Base64-decoded as UTF-8 and opened as a UTIL_BROWSER deep
                        // link, after which the activity finishes. An empty result falls through
                        // to the chat check.
                        byte[] data = Base64.decode(linkSegments.get(2), Base64.DEFAULT);
                        String decodedString = new String(data, "UTF-8");
                        if (!TextUtils.isEmpty(decodedString)) {
                            DeeplinkModel deeplinkModel = new DeeplinkModel();
                            deeplinkModel.setScreen("UTIL_BROWSER");
                            deeplinkModel.setParamOne(decodedString);

                            DeeplinkNavigator.INSTANCE.openDeeplink(this, deeplinkModel, null);

                            finish();
                            return;
                        }
                    }
                    // This check stands apart from the chain above, so it also runs after the br
                    // or store branches when logged out. It matches paths such as /x/y/chat. When
                    // the presenter says to skip, the activity finishes whether or not more
                    // segments follow.
                    if (linkSegments.get(2).equals("chat")) {
                        if (presenter.shouldSkipDeeplink()) {
                            if (linkSegments.size() > 3) {
                                finish();
                            } else {
                                finish();
                            }
                            return;
                        } else {
                            navigateToHome();
                        }
                        if (presenter.isLoggedIn()) return;
                    }
                } else if (linkSegments.size() > 1) {
                    // With exactly two segments, segment 1 picks the home tab; for example,
                    // /x/reports gives SCREEN_REPORTS. Unknown names leave the tab unset, and
                    // "help" ends the activity when the presenter says to skip.
                    String screen = linkSegments.get(1);
                    if (!TextUtils.isEmpty(screen)) {
                        switch (screen) {
                            case "help":
                                if (presenter.shouldSkipDeeplink()) {
                                    finish();
                                    return;
                                }
                                break;
                            case "store":
                                getIntent().putExtra("PARAM_TAB_NAME", "SCREEN_STORE");
                                break;
                            case "home":
                                getIntent().putExtra("PARAM_TAB_NAME", "SCREEN_HOME");
                                break;
                            case "batch":
                            case "batches":
                                getIntent().putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES");
                                break;
                            case "reports":
                            case "report":
                                getIntent().putExtra("PARAM_TAB_NAME", "SCREEN_REPORTS");
                                break;
                            case "chat":
                            case "chats":
                                getIntent().putExtra("PARAM_TAB_NAME", "SCREEN_CHATS");
                                break;
                            case "timetable":
                                getIntent().putExtra("PARAM_TAB_NAME", "SCREEN_TIMETABLE");
                                break;

                        }
                        navigateToHome();
                        if (presenter.isLoggedIn()) return;
                    }
                } else {
                    // Fewer than two segments open home directly.
                    navigateToHome();
                    if (presenter.isLoggedIn()) return;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                navigateToHome();
                if (presenter.isLoggedIn()) return;
            }
        }

        // Reached for ordinary launches and for deep links while logged out. Logged-in users go
        // home; others get the login form for the login type from the extras, plus the
        // organisation's login setup from the presenter.
        if (presenter.isLoggedIn()) {
            navigateToHome();
        } else {
            updateLoginTypeUi(loginType);
            binding.layoutSwitchLoginType.setOnClickListener(v -> onLoginTypeToggled(v));
            presenter.setupLogin(ConfigProvider.INSTANCE.getOrgId());
        }

        // Any value other than YES hides the switch link with INVISIBLE, which keeps its space in
        // the layout.
        if (showAlternateOptions == AppConstants.TriState.YES.getValue()) {
            binding.layoutSwitchLoginType.setVisibility(View.VISIBLE);
        } else {
            binding.layoutSwitchLoginType.setVisibility(View.INVISIBLE);
        }
        // Click listeners are attached on every path that reaches this point.
        setupClickListeners();
    }


    /**
     * Email is validated when loginType is 1, and any other value is validated as mobile. Valid
     * input opens the OTP screen; invalid input shows the matching error and stays on this screen.
     */
    public void onSubmitClicked() {
        String mobileEmail = binding.etMobileEmail.getText().toString().trim();
        if (loginType == 1) {
            if (presenter.isValidEmail(mobileEmail)) {
                openOtpScreen(mobileEmail);
            } else {
                showError(getString(R.string.check_entered_email));
            }
        } else {
            if (presenter.isValidMobile(mobileEmail)) {
                openOtpScreen(mobileEmail);
            } else {
                showError(getString(R.string.check_entered_number));
            }
        }
    }

    /**
     * Starts SubscriberUpdateService with PARAM_TYPE 4. navigateToHome calls it before each home
     * launch.
     */
    public final void startSubscriberService() {
        Intent intent = new Intent(this, SubscriberUpdateService.class);
        intent.putExtra("PARAM_TYPE", 4);
        startService(intent);
    }
}
