/*
 * Lets the user pick student, parent or tutor during sign-up, then sends them to onboarding.
 * onCreate closes the screen unless the intent carries the contact, the OTP token, a non-zero
 * session id and a login type other than -1. It then copies the extras into fields, injects and
 * attaches the presenter, and preselects student. Tile clicks only change userType and redraw the
 * three tiles. On Next, student and parent open onboarding directly with every sign-up extra,
 * while tutor first calls the presenter's signUp, whose success returns through openOnboarding.
 */
package co.valmera.app.ui.common.signupType;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.valmera.app.R;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.signups.CountryResponse;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.signup.onboarding.RevampOnBoardingActivity;
import co.valmera.app.ui.common.splash.KSplashActivity;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils2;

import co.valmera.app.utils.ViewUtils;

import co.valmera.app.databinding.ActivitySignUpTypeBinding;

import co.valmera.app.utils.ErrorLogger;


import java.util.ArrayList;

import javax.inject.Inject;

public class SignUpTypeActivity extends BaseActivity implements MvpView, View.OnClickListener {

    public long sessionId;
    public int loginType = 0;
    /**
     * Tri-state flag read from the intent; when YES, a back press restarts the app at the splash
     * screen instead of returning to the previous screen.
     */
    public int startedByGuest = AppConstants.TriState.NO.getValue();
    /**
     * Role value from AppConstants.UserRole; it stays 0 until a select method runs, which onCreate
     * triggers through setupInitialSelection.
     */
    public int userType;
    /**
     * These start as NO, but onCreate overwrites them with intent extras that default to YES when
     * absent, so the initializers only matter before onCreate.
     */
    public int mobileVerificationRequired = AppConstants.TriState.NO.getValue(), retryViaCallEnabled = AppConstants.TriState.NO.getValue();
    public String mobileNumberOrEmail, otpToken;
    public ArrayList<CountryResponse> countries;
    public ActivitySignUpTypeBinding binding;
    /**
     * When NO, setupInitialSelection forwards straight into the student onboarding flow and
     * finishes this screen.
     */
    public int parentLoginAvailable = AppConstants.TriState.YES.getValue();
    /**
     * Replaced in onCreate by the "param_country_code" extra, so "IN" only holds before onCreate
     * runs.
     */
    public String countryCode = "IN";

    @Inject
    public MvpPresenter<MvpView> presenter;

    public void onBackClicked() {
        onBackPressed();
    }

    /**
     * Each select method sets userType and redraws all three tiles so exactly one is highlighted;
     * selectParent and selectTutor follow the same pattern.
     */
    public void selectStudent() {
        userType = AppConstants.UserRole.STUDENT.getValue();
        setStudentSelected(true);
        setParentSelected(false);
        setTutorSelected(false);

    }

    public void selectParent() {
        userType = AppConstants.UserRole.PARENT.getValue();
        setParentSelected(true);
        setStudentSelected(false);
        setTutorSelected(false);
    }

    public void selectTutor() {
        userType = AppConstants.UserRole.TUTOR.getValue();
        setTutorSelected(true);
        setStudentSelected(false);
        setParentSelected(false);
    }

    /**
     * Tutor sign-up goes through the presenter with an empty name and appointment date, and
     * reaches onboarding only after the request succeeds; the other roles skip the request and
     * hand all sign-up state to onboarding here.
     */
    public void proceedToNext() {
        if (userType == AppConstants.UserRole.TUTOR.getValue()) {
            presenter.signUp(mobileNumberOrEmail, "", "");
        } else {
            Intent intent = new Intent(SignUpTypeActivity.this, RevampOnBoardingActivity.class);
            UserBaseModel user = new UserBaseModel();
            user.setType(userType);
            // The model carries only the chosen role; the remaining values travel as separate
            // extras.
            intent.putExtra("param_details", user);
            intent.putExtra("param_mobile_number_or_email", mobileNumberOrEmail);
            intent.putExtra("param_is_mobile_verification_required", mobileVerificationRequired);
            intent.putExtra("param_is_retry_via_call_enabled", retryViaCallEnabled);
            intent.putExtra("param_type", userType);
            intent.putExtra("param_login_type", loginType);
            intent.putExtra("param_session_id", sessionId);
            intent.putExtra("param_country_code", countryCode);
            intent.putExtra("param_otp_token", otpToken);
            intent.putExtra("param_is_parent_login_available", parentLoginAvailable);
            // Countries are forwarded only when the caller supplied them, so the next screen finds
            // no "param_country" extra at all otherwise.
            if (countries != null) {
                intent.putExtra("param_country", countries);
            }
            startActivity(intent);
        }
    }

    /**
     * Wired only after the default selection in setupInitialSelection, so no click can run before
     * userType and the tiles are set.
     */
    public final void setClickListeners() {
        binding.rlStudent.setOnClickListener(this);
        binding.ivBack.setOnClickListener(this);
        binding.rlParent.setOnClickListener(this);
        binding.rlTutor.setOnClickListener(this);
        binding.btnNext.setOnClickListener(this);
    }

    public void injectDependencies() {
        getActivityComponent().inject(this);
        // Attaching the view lets the presenter call back showLoading, openOnboarding and
        // getCountryCode on this activity.
        presenter.attachView(this);
    }

    @Override
    public void onBackPressed() {
        // For guest-started flows, the splash screen is launched as the root of a fresh task, and
        // this activity finishes.
        if (ViewUtils.isTrue(startedByGuest)) {
            Intent intent = new Intent(SignUpTypeActivity.this, KSplashActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing back stack, so the splash
            // screen becomes the only activity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void openOnboarding() {
        openOnboardingWithType();
    }

    /**
     * Called after a successful tutor sign-up; unlike the non-tutor path in proceedToNext, it
     * passes only the role and contact extras.
     */
    public void openOnboardingWithType() {
        Intent intent = new Intent(SignUpTypeActivity.this, RevampOnBoardingActivity.class);
        intent.putExtra("param_type", userType);
        intent.putExtra("param_mobile_number_or_email", mobileNumberOrEmail);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through with no action.
        switch (v.getId()) {
            case R.id.rl_student:
                selectStudent();
                break;
            case R.id.rl_parent:
                selectParent();
                break;
            case R.id.rl_tutor:
                selectTutor();
                break;
            case R.id.iv_back:
                onBackClicked();
                break;
            case R.id.btn_next:
                onNextClicked();
                break;
        }
    }

    public void onNextClicked() {
        proceedToNext();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySignUpTypeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Any missing required extra closes the screen before injection. For example, a session id
        // of 0 or a login type of -1 fails the check even when both string extras are present.
        if (getIntent() == null ||
                getIntent().getStringExtra("param_mobile_number_or_email") == null ||
                getIntent().getStringExtra("param_otp_token") == null ||
                getIntent().getLongExtra("param_session_id", 0) == 0 ||
                getIntent().getIntExtra("param_login_type", 0) == -1) {
            finish();
            return;
        }
        mobileNumberOrEmail = getIntent().getStringExtra("param_mobile_number_or_email");
        otpToken = getIntent().getStringExtra("param_otp_token");
        sessionId = getIntent().getLongExtra("param_session_id", 0);
        loginType = getIntent().getIntExtra("param_login_type", 0);
        countryCode = getIntent().getStringExtra("param_country_code");
        retryViaCallEnabled = getIntent().getIntExtra("param_is_retry_via_call_enabled", AppConstants.TriState.YES.getValue());
        mobileVerificationRequired = getIntent().getIntExtra("param_is_mobile_verification_required", AppConstants.TriState.YES.getValue());
        parentLoginAvailable = getIntent().getIntExtra("param_is_parent_login_available", AppConstants.TriState.YES.getValue());
        if (getIntent().getParcelableArrayListExtra("param_country") != null) {
            countries = getIntent().getParcelableArrayListExtra("param_country");
        }
        // An absent extra means NO, so back press behaves normally unless the caller opts in.
        startedByGuest = getIntent().getIntExtra("param_startedby_guest", AppConstants.TriState.NO.getValue());
        // Injection runs after validation and before setupInitialSelection, so the presenter is
        // attached before proceedToNext or any click can use it.
        injectDependencies();
        setupInitialSelection();
    }

    @Override
    public void onDestroy() {
        // presenter stays null when onCreate finished early on invalid extras, because injection
        // never ran.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    public void setupInitialSelection() {
        selectStudent();
        // Without parent login the choice is skipped and the student flow starts right away.
        if (parentLoginAvailable == AppConstants.TriState.NO.getValue()) {
            proceedToNext();
            finish();
        }
        setClickListeners();
    }

    /**
     * A selected tile gets the primary-color circle and the colored icon; an unselected one gets
     * the gray-outline circle and the gray icon. The student and tutor setters mirror this.
     */
    public final void setParentSelected(boolean setParent) {
        if (setParent) {
            binding.rlParent.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_color_primary, this));
            binding.ivParent.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_parent, this));
        } else {
            binding.rlParent.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white_gray_outline, this));
            binding.ivParent.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_parent_gray, this));
        }
    }

    public final void setStudentSelected(boolean setStudent) {
        if (setStudent) {
            binding.rlStudent.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_color_primary, this));
            binding.ivStudent.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_student, this));
        } else {
            binding.rlStudent.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white_gray_outline, this));
            binding.ivStudent.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_student_gray, this));
        }
    }

    public final void setTutorSelected(boolean setTutor) {
        if (setTutor) {
            binding.rlTutor.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_color_primary, this));
            binding.ivTutor.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_tutor, this));

        } else {
            binding.rlTutor.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white_gray_outline, this));
            binding.ivTutor.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_tutor_gray, this));
        }
    }

    @Override
    public int getCountryCode() {
        // Supplies the numeric country code that the presenter puts into the sign-up request. A
        // calling code "91" yields 91, while a non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(DateUtils2.getCountryCallingCode(this));
    }
}
