/*
 * Final registration form reached from login, prefilled from the user details and contact passed
 * as intent extras. Submitting validates the fields, may send the mobile number through the OTP
 * screen, optionally uploads a picked profile photo, and then calls the presenter's signup with
 * the name, phone code, mobile, email, OTP token, image URL and session id. OTP results and picked
 * photos both arrive in onActivityResult and feed back into the same submit path, while the
 * country list (with letter headers added) drives the country picker and the dialing code. On
 * success the presenter calls back onSignupSuccess, which routes to a home screen by role.
 */
package co.valmera.app.ui.common.signup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Annotation;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import co.valmera.app.R;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.signups.CountryResponse;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.checkUser.CheckUserActivity;
import co.valmera.app.ui.common.otp.OtpActivity;
import co.valmera.app.ui.common.splash.KSplashActivity;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.app.ui.tutor.home.HomeActivity;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.FileUtils;
import co.valmera.app.utils.ImageUtils;

import co.valmera.app.utils.ViewUtils;

import co.valmera.app.databinding.SignupBinding;

import co.valmera.app.utils.UploadCallback;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;


import co.valmera.app.utils.ErrorLogger;
import co.valmera.app.utils.FileUploadTask;
import androidx.core.content.ContextCompat;
import droidninja.filepicker.FilePicker;
import droidninja.filepicker.SortOrder;

import co.valmera.app.ui.common.countrypicker.CountryPickerDialog;

import co.valmera.app.utils.analytics.EventTracker;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class SignupActivity extends BaseActivity implements SignupMvpView, CountryPickerDialog.OnCountrySelectedListener {

    @Inject
    public SignupMvpPresenter<SignupMvpView> presenter;

    public SignupBinding binding;

    public FileUploadTask uploadTask;

    public CountryResponse country;
    // Data from login screen
    public UserBaseModel user;
    public ArrayList<CountryResponse> countries;
    /**
     * Set from the intent; the code treats 0 as a mobile login, prefilling and locking the mobile
     * field, and 1 as an email login, doing the same for the email field.
     */
    public int loginType;
    public long sessionId;
    /**
     * Replaced by the intent value in onCreate and again by each successful OTP result; it is sent
     * as the otp field of the signup request.
     */
    public String otpToken = "";
    public String phoneCode;
    public String photoPath;
    public int retryViaCallEnabled = AppConstants.TriState.NO.getValue();
    public String mobileOrEmail;
    /**
     * Overwritten from the intent in onCreate; getDefaultCountry matches it case-insensitively
     * against each country's code.
     */
    public String isoCode = "IN";
    public int startedAsGuest = AppConstants.TriState.NO.getValue();
    public int mobileVerificationFlag = AppConstants.TriState.NO.getValue();
    /**
     * True when the screen opens with login type 0; while true, validateAndSubmit skips the OTP
     * screen. Choosing a new country clears it.
     */
    public boolean mobileVerificationPending = false;

    /**
     * Created in onCreate on the main thread, so upload failure handling posted to it runs on the
     * UI thread.
     */
    public Handler handler;
    /**
     * Used only as a shown-once flag, so the locked-name message appears on the first tap only.
     */
    public boolean nameLocked;

    private void onNameLockedClick(View view) {
        // The name field is made non-focusable in prefillFields; this tap handler explains why it
        // cannot be edited.
        if (!nameLocked) {
            showMessage(getString(R.string.name_has_been_set_by_your_tutor), true);
            nameLocked = true;
        }
    }

    @Override
    public void onSignupSuccess() {
        Intent intent = null;
        // Students go to their home screen; other roles see the user check screen while not logged
        // in and the tutor home otherwise. The clear-task flags drop this signup flow from the
        // back stack.
        if (presenter.isStudent()) {
            intent = new Intent(this, StudentHomeActivity.class);
        } else if (presenter.needsUserCheck()) {
            intent = new Intent(this, CheckUserActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        EventTracker.INSTANCE.trackEvent(this, "new_user_registered", null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void reopenOtpScreen() {
        // Called by the presenter after a 400 response, which it reports as an invalid OTP. The
        // original contact and login type are reused, and the new token comes back through request
        // 1354 in onActivityResult.
        Intent intent = new Intent(this, OtpActivity.class);
        intent.putExtra("param_mobile_number_or_email", mobileOrEmail);
        intent.putExtra("PARAM_LOGIN_TYPE", loginType);
        startActivityForResult(intent, 1354);
    }

    @Override
    public void onPermissionResult(int adapterPos, boolean isFromMenu) {
        // A false flag only shows the permission alert; a true one opens the same single-photo
        // picker that requestCameraPermission uses.
        if (!isFromMenu) {
            showSnackbar(R.string.camera_storage_permission_alert);
            return;
        }
        FilePicker.getInstance()
                .setMaxCount(1)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true).sortDocumentsBy(SortOrder.NAME)
                .pickPhoto(this);
    }

    @Override
    public void onCountrySelected(CountryResponse item) {
        // A new country invalidates any number already entered: the field is cleared and made
        // editable again, the verified icon is hidden, and the pending flag is reset so an IN
        // number goes through the OTP check again when required.
        mobileVerificationPending = false;
        binding.etMobile.setText("");
        binding.etMobile.setFocusableInTouchMode(true);
        binding.etMobile.setInputType(InputType.TYPE_CLASS_PHONE);
        binding.ivMobileVerified.setVisibility(View.GONE);
        this.country = item;
        // The ISO getter holds the dialing code here (the fallback country stores "+91" in it),
        // and that code is what the country code view shows.
        if (!TextUtils.isEmpty(country.getCountryISO())) {
            binding.tvCountryCode.setText(country.getCountryISO());
        }
    }

    public final void submitProfile() {
        // With an existing photo file, registration waits for the upload and uses the returned
        // URL. Otherwise photoPath is passed as it stands, and the presenter leaves imageUrl out
        // of the request when it is null or empty.
        if (photoPath != null && new File(photoPath).exists()) {
            File file = new File(photoPath);
            showLoading();
            uploadProfilePic(file);
        } else {
            submitRegistration(photoPath);
        }
    }


    /**
     * Inserts an uppercase letter header row whenever the first letter changes between
     * neighbouring entries, comparing case-insensitively. Example: Albania, Algeria, Brazil gives
     * A, Albania, Algeria, B, Brazil. Only adjacent entries are compared, so the input must
     * already be sorted by name, and every name must be non-empty because charAt(0) is read. An
     * empty list returns an empty list.
     */
    public ArrayList<CountryResponse> addHeaders(ArrayList<CountryResponse> countryList) {
        ArrayList<CountryResponse> locationInfoArrayListWithHeaders = new ArrayList<>();

        for (int i = 0; i < countryList.size(); i++) {

            CountryResponse locationInfo = countryList.get(i);

            // The first entry always gets a header, since there is no previous entry to compare it
            // with.
            if (i == 0) {

                CountryResponse locationInfoForHeader = new CountryResponse();

                String locationInfoFirstLetter = String.valueOf(locationInfo.getCountryname().charAt(0));
                locationInfoForHeader.setCountryname(locationInfoFirstLetter.toUpperCase());
                locationInfoForHeader.setHeader(true);

                locationInfoArrayListWithHeaders.add(locationInfoForHeader);
                locationInfoArrayListWithHeaders.add(locationInfo);
            } else {
                String locationInfoFirstLetterCurrent = String.valueOf(locationInfo.getCountryname().charAt(0));
                CountryResponse locationInfoPrevious = countryList.get(i - 1);

                String locationInfoFirstLetterPrevious = String.valueOf(locationInfoPrevious.getCountryname().charAt(0));

                if (locationInfoFirstLetterCurrent.toLowerCase().equals(locationInfoFirstLetterPrevious.toLowerCase())) {
                    locationInfoArrayListWithHeaders.add(locationInfo);
                } else {

                    CountryResponse locationInfoForHeader = new CountryResponse();

                    String locationInfoFirstLetter = String.valueOf(locationInfo.getCountryname().charAt(0));
                    locationInfoForHeader.setCountryname(locationInfoFirstLetter.toUpperCase());
                    locationInfoForHeader.setHeader(true);

                    locationInfoArrayListWithHeaders.add(locationInfoForHeader);
                    locationInfoArrayListWithHeaders.add(locationInfo);
                }
            }
        }
        return locationInfoArrayListWithHeaders;
    }

    public final CountryResponse getDefaultCountry() {
        // With a list, the result is the first entry whose code matches isoCode, or null if none
        // matches; the null check skips entries without a code. Without a list, a fixed fallback
        // country is built and also stored in the country field.
        if (countries != null && !countries.isEmpty()) {
            for (CountryResponse item : countries) {
                if (item.getCourtryCode() != null && item.getCourtryCode().toLowerCase().equals(isoCode.toLowerCase())) {
                    return item;
                }
            }
            return null;
        } else {
            country = new CountryResponse();
            country.setCountryname("India");
            country.setCountryFlag("🇮🇳");
            country.setCountryISO("+91");
            country.setCourtryCode("IN");
            return country;
        }
    }

    public final void submitRegistration(String imageUrl) {
        String name = binding.etName.getText().toString().trim();
        String email = binding.etEmail.getText().toString().trim();
        String mobile = binding.etMobile.getText().toString().trim();
        // The code defaults to 91 and is replaced by the selected country's dialing code with "+",
        // spaces and commas removed, so "+1 264" becomes "1264".
        phoneCode = "91";

        if (country != null && !TextUtils.isEmpty(country.getCountryISO())) {
            phoneCode = country.getCountryISO().trim().replace("+", "").replace(" ", "").replace(",", "");
        }
        // user comes from the required details extra, so this relies on onCreate having accepted
        // the intent.
        presenter.signup(loginType, user.getType(), name, phoneCode, mobile, email, otpToken, imageUrl, sessionId);
    }

    public void goBack() {
        onBackPressed();
    }

    private UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void onProgress(long percentage) {

        }

        @Override
        public void onSuccess(Attachment a) {
            hideLoading();
            submitRegistration(a.getUrl());
        }

        @Override
        public void onError(Exception errorMessage) {

            // The failure toast and hiding the loader are posted through the handler so they run
            // on the UI thread; registration still goes ahead, with an empty image URL.
            handler.post(() -> {
                onUploadFailed();
            });
            submitRegistration("");
        }

        private void onUploadFailed() {
            hideLoading();
            showToast(getString(R.string.error_uploading_profile_pic_signing_up_now));
        }
    };

    public void requestCameraPermission() {
        // Both camera and storage permissions are needed. Otherwise request 1 asks for them, and
        // the answer arrives in onPermissionResult.
        if (isPermissionGranted(android.Manifest.permission.CAMERA) && isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            FilePicker.getInstance()
                    .setMaxCount(1)
                    .setActivityTheme(R.style.FilePickerTheme)
                    .enableCameraSupport(true).sortDocumentsBy(SortOrder.NAME)
                    .pickPhoto(this);
        else askPermissions(1, presenter.getPermissionEnums(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 233 returns the picked photos under SELECTED_PHOTOS; only the first one is used,
        // and it is kept only if FileUtils accepts its size.
        if (requestCode == 233) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<Uri> result = new ArrayList<>();
                result.addAll(data.getParcelableArrayListExtra("SELECTED_PHOTOS"));
                if (result.size() < 1) return;

                File file = new File(FileUtils.getPathFromUri(this, result.get(0).toString()));
                if (!FileUtils.isValidSize(file)) {
                    showToast(getString(R.string.selected_pic_should_be_1kb_10mb));
                    return;
                }
                // Only the path is stored here; the upload happens later in submitProfile.
                photoPath = file.getAbsolutePath();
                ImageUtils.loadImage(binding.ivProfile, photoPath);
            }
        } else if (requestCode == 1354 && resultCode == Activity.RESULT_OK) {
            // Request 1354 is the OTP screen. A missing token or a zero session id does not
            // submit: the OTP screen is reopened when mobile verification is required, and
            // otherwise nothing happens.
            otpToken = data.getStringExtra("param_otp_token");
            sessionId = data.getLongExtra("param_session_id", 0);
            if (TextUtils.isEmpty(otpToken) || sessionId == 0) {
                if (mobileVerificationFlag == AppConstants.TriState.YES.getValue()) {
                    openOtpScreen(binding.etMobile.getText().toString().trim());
                }
                return;
            }
            submitProfile();
        }
    }

    @Override
    public void onBackPressed() {
        // A signup that started as a guest restarts at the splash screen on a cleared task instead
        // of returning to the previous screen.
        boolean isComeFromGuest = ViewUtils.isTrue(startedAsGuest);
        if (isComeFromGuest) {
            Intent intent = new Intent(this, KSplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SignupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // All five of contact, details, OTP token, country code and a non-zero session id must be
        // present; otherwise the screen closes before any field or view is set up.
        if (getIntent() == null ||
                getIntent().getStringExtra("param_mobile_number_or_email") == null || getIntent().getParcelableExtra("param_details") == null
                || getIntent().getStringExtra("param_otp_token") == null || getIntent().getStringExtra("param_country_code") == null
                || getIntent().getLongExtra("param_session_id", 0) == 0) {
            finish();
            return;
        }
        mobileOrEmail = getIntent().getStringExtra("param_mobile_number_or_email");
        loginType = getIntent().getIntExtra("param_login_type", 0);
        if (loginType == 0) {
            mobileVerificationPending = true;
        }
        user = getIntent().getParcelableExtra("param_details");
        sessionId = getIntent().getLongExtra("param_session_id", 0);
        otpToken = getIntent().getStringExtra("param_otp_token");
        isoCode = getIntent().getStringExtra("param_country_code");

        // Both flags default to YES when the extra is absent, so OTP verification and retry by
        // call are on unless the caller turns them off.
        mobileVerificationFlag = getIntent().getIntExtra("param_is_mobile_verification_required", AppConstants.TriState.YES.getValue());
        retryViaCallEnabled = getIntent().getIntExtra("param_is_retry_via_call_enabled", AppConstants.TriState.YES.getValue());

        ArrayList<CountryResponse> countries1 = getIntent().getParcelableArrayListExtra("param_country");
        if (countries1 != null) {
            countries = getIntent().getParcelableArrayListExtra("param_country");
            // Header rows are added once here, so the picker and getDefaultCountry both see the
            // list with headers.
            countries = addHeaders(countries);
        }
        startedAsGuest = getIntent().getIntExtra("param_startedby_guest", AppConstants.TriState.NO.getValue());
        injectDependencies();
        setupViews();
        // The handler is created only after setup, but it is used only by upload failures, which
        // happen after a submit.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Cancelling the upload, detaching the presenter and dropping queued handler messages
        // keeps callbacks from reaching this screen once it is destroyed.
        if (uploadTask != null) uploadTask.cancel(true);
        if (presenter != null) presenter.onDetach();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void showCountryPicker() {
        // The picker opens only for non-mobile logins and only when a country list came in the
        // intent.
        if (countries != null && loginType != 0) {
            showCountrySheet();
        }
    }

    public void validateAndSubmit() {
        // Checks run in order and stop at the first failing field, so only one error shows at a
        // time.
        if (TextUtils.isEmpty(binding.etName.getText().toString())) {
            binding.etName.setError(getString(R.string.field_cant_be_empty));
        } else if (TextUtils.isEmpty(binding.etEmail.getText().toString())) {
            binding.etEmail.setError(getString(R.string.field_cant_be_empty));
        } else if (!presenter.isValidEmail(binding.etEmail.getText().toString().trim())) {
            binding.etEmail.setError(getString(R.string.enter_valid_email_id));
        } else if (TextUtils.isEmpty(binding.etMobile.getText().toString())) {
            binding.etMobile.setError(getString(R.string.field_cant_be_empty));
        } else if (((country != null && country.getCourtryCode() != null && !TextUtils.isEmpty(country.getCourtryCode())) ? country.getCourtryCode() : "IN").equalsIgnoreCase("IN")) {
            if (binding.etMobile.getText().toString().trim().length() == 10) {
                if (mobileVerificationPending) {
                    submitProfile();
                } else {
                    // OTP runs only when the intent required mobile verification; the result
                    // continues in onActivityResult under request 1354.
                    if (mobileVerificationFlag == AppConstants.TriState.YES.getValue()) {
                        openOtpScreen(binding.etMobile.getText().toString().trim());
                    } else {
                        submitProfile();
                    }
                }
            } else {
                binding.etMobile.setError(getString(R.string.enter_valid_10_digit_mobile_np));
            }
        } else {
            submitProfile();
        }
    }

    public void openOtpScreen(String mobile) {
        Intent intent = new Intent(SignupActivity.this, OtpActivity.class);
        intent.putExtra("param_mobile_number_or_email", mobile);
        // Login type 0 is sent, so the OTP screen verifies the typed mobile number even when the
        // login used email.
        intent.putExtra("PARAM_LOGIN_TYPE", 0);
        intent.putExtra("param_is_retry_via_call_enabled", retryViaCallEnabled);
        startActivityForResult(intent, 1354);
    }

    public final void prefillFields() {
        // Tutors keep an editable name; for other roles a name that is already known is locked and
        // greyed out.
        if (user.getType() != AppConstants.UserRole.TUTOR.getValue()) {
            if (!TextUtils.isEmpty(user.getName())) {
                binding.etName.setText(user.getName());
                binding.etName.setFocusable(false);
                binding.etName.setInputType(0);
                binding.etName.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
                binding.etName.setOnClickListener(view -> {
                    onNameLockedClick(view);
                });
            } else {
                binding.etName.setEnabled(true);
                binding.etName.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
        }
        if (!TextUtils.isEmpty(user.getMobile())) {
            String mobileNo = user.getMobile();
            // Numbers longer than 10 digits lose a leading 0, 91 or +91
            if (mobileNo.length() > 10) {
                // For example, "09876543210" (11 characters) becomes "9876543210". A string
                // starting with "+91" reaches its branch because it matches neither of the first
                // two prefixes.
                if (mobileNo.startsWith("0")) {
                    mobileNo = mobileNo.substring(1);
                } else if (mobileNo.startsWith("91")) {
                    mobileNo = mobileNo.substring(2);
                } else if (mobileNo.startsWith("+91")) {
                    mobileNo = mobileNo.substring(3);
                }
            }

            binding.etMobile.setText(mobileNo);
            binding.etMobile.setFocusable(false);
            binding.etMobile.setInputType(0);
        } else if (loginType == 0) {
            binding.etMobile.setText(mobileOrEmail);
            binding.etMobile.setFocusable(false);
            binding.etMobile.setInputType(0);
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            binding.etEmail.setText(user.getEmail());
            binding.etEmail.setFocusable(false);
            binding.etEmail.setInputType(0);
        } else if (loginType == 1) {
            binding.etEmail.setText(mobileOrEmail);
            binding.etEmail.setFocusable(false);
            binding.etEmail.setInputType(0);
        }
        // The verified icon marks whichever contact the login used: mobile for type 0, email for
        // every other type.
        if (loginType == 0) {
            binding.ivEmailVerified.setVisibility(View.GONE);
            binding.ivMobileVerified.setVisibility(View.VISIBLE);
        } else {
            binding.ivEmailVerified.setVisibility(View.VISIBLE);
            binding.ivMobileVerified.setVisibility(View.GONE);
        }
    }

    // Turns the "click" annotation of the terms text into a link to the terms page
    public final void setupTermsText() {
        try {
            // The cast needs the resource to be styled text carrying annotations; if it is not,
            // the exception is caught and tvTerms is left unchanged.
            final SpannedString spannedString = (SpannedString) getText(R.string.str_terms_and_conditions_new);
            final SpannableStringBuilder ssb = new SpannableStringBuilder(spannedString);
            Annotation[] annotations = spannedString.getSpans(0, spannedString.length(), Annotation.class);
            if (annotations != null && annotations.length > 0) {

                for (int i = 0; i < annotations.length; i++) {
                    final Annotation annotation = annotations[i];
                    if (annotation.getKey().equals("click")) {
                        ssb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Opens the terms of use page in a browser through
                                // ErrorLogger.openUrl.
                                ErrorLogger.openUrl(SignupActivity.this, "https://terms.example/termsOfUse.html");
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(true);
                                ds.setColor(getResources().getColor(R.color.link));
                            }
                        }, spannedString.getSpanStart(annotation), spannedString.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

            }

            binding.tvTerms.setText(ssb);
            // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
            // highlight hides the tap highlight.
            binding.tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
            binding.tvTerms.setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setupClickListeners() {
        binding.btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        binding.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        binding.layoutCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        binding.ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });
    }

    public void showCountrySheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        if (countries != null) {
            // The current country is passed as the selection, and this activity as the listener
            // that gets onCountrySelected.
            CountryPickerDialog countrySheet = new CountryPickerDialog(this, country, countries, this);
            countrySheet.setupDialog();
            countrySheet.show();
        }
    }

    public void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public void setupViews() {
        // The default country is resolved first so that validation and the phone code have a
        // country before any input.
        country = getDefaultCountry();
        Drawable placeholder = ContextCompat.getDrawable(this, R.drawable.shape_circle_camera);
        ImageUtils.loadImage(binding.ivProfile, user.getImageUrl(), placeholder);
        setupTermsText();
        prefillFields();
        setupClickListeners();
    }

    public final void uploadProfilePic(File file) {
        // The task is kept in a field so onDestroy can cancel it; its result comes back through
        // uploadCallback.
        uploadTask = new FileUploadTask(file, presenter.getDataManager(), true);
        uploadTask.setUploadCallback(uploadCallback);
        uploadTask.execute();
    }
}
