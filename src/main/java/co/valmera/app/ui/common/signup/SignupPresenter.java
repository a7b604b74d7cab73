/*
 * Builds and sends the signup request for the signup screen and turns the server's answer into
 * stored login state. signup posts a JSON body built from the form values, the view's org id, any
 * guest token and the app fingerprint id on the io scheduler and handles the result on the UI
 * scheduler. On success the parsed user details, tokens and role-specific details are saved before
 * the view is told to route onward. An HTTP 400 is reported as an invalid OTP and sends the view
 * back to the OTP screen.
 */
package co.valmera.app.ui.common.signup;

import android.text.TextUtils;
import android.util.Patterns;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails;
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails;
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails;
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.AppConstants;

import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;

import io.reactivex.disposables.CompositeDisposable;

import co.valmera.app.utils.rx.SchedulerProvider;


public class SignupPresenter<V extends SignupMvpView> extends BasePresenter<V> implements SignupMvpPresenter<V> {

    @Inject
    public SignupPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public boolean needsUserCheck() {
        // The view uses this to pick the user check screen when no session is logged in.
        return !isLoggedIn();
    }

    @Override
    public boolean isValidEmail(String email) {
        // Null or empty input is rejected before Android's EMAIL_ADDRESS pattern is applied.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void signup(int loginType, int type, String name, String countryExt, String mobile, String email, String token, String imageUrl, long sessionId) {
        getMvpView().showLoading();
        // The subscription is added to the composite disposable so the base presenter can dispose
        // it; loading is hidden in both result handlers.
        getCompositeDisposable().add(getDataManager().signupUser(buildSignupRequest(type, name, countryExt, mobile, email, token, imageUrl, sessionId))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onSignupResponse, this::onSignupError));
    }

    public final JsonObject buildSignupRequest(int type, String name, String countryExt, String mobile, String email, String token, String imageUrl, long sessionId) {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("type", type);
        requestBody.addProperty("name", name);
        if (!TextUtils.isEmpty(imageUrl)) {
            requestBody.addProperty("imageUrl", imageUrl);
        }
        JsonObject contact = new JsonObject();
        contact.addProperty("countryExt", countryExt);
        contact.addProperty("mobile", mobile);
        contact.addProperty("email", email);
        requestBody.add("contact", contact);
        requestBody.addProperty("otp", token);
        requestBody.addProperty("sessionId", sessionId);
        requestBody.addProperty("orgId", getMvpView().getOrgId());
        String guestToken = getDataManager().getGuestToken();
        if (guestToken != null) {
            requestBody.addProperty("guestToken", guestToken);
        }
        String fingerprintId = ValmeraApplication.getFingerprintId();
        requestBody.addProperty("fingerprintId", fingerprintId);
        return requestBody;
    }

    private void onSignupResponse(JsonObject response) throws Exception {
        // A view that detached while the request ran gets nothing, and no login state is saved.
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        UserLoginDetails details = UserLoginDetails.parseUserDetailsV2(response);
        if (details == null) {
            getMvpView().showError(getMvpView().getViewContext().getString(R.string.error_logging_in));
            return;
        }
        saveUserLoginDetails(details);
        saveTokens(details);
        // Each role's details are cast to its matching subclass and saved; other role values save
        // only the common details and tokens.
        if (details.getUser().getType() == AppConstants.UserRole.TUTOR.getValue()) {
            saveTutorLoginDetails((TutorLoginDetails) details);
        } else if (details.getUser().getType() == AppConstants.UserRole.STUDENT.getValue()) {
            saveStudentLoginDetails((StudentLoginDetails) details);
        } else if (details.getUser().getType() == AppConstants.UserRole.PARENT.getValue()) {
            saveParentLoginDetails((ParentLoginDetails) details);
        }
        getMvpView().onSignupSuccess();
    }

    private void onSignupError(Throwable throwable) throws Exception {
        if (!isViewAttached()) return;

        if (throwable instanceof RetrofitException) {
            RetrofitException e = (RetrofitException) throwable;
            // Only an HTTP error with code 400 is treated as a bad OTP; other RetrofitExceptions
            // go to handleError, and other throwables only hide the loader.
            if (e != null && e.getCode() == 400 && e.isHttpError()) {
                getMvpView().showErrorMessage(R.string.invalid_otp_try_again);
                getMvpView().reopenOtpScreen();
            } else {
                handleError(e, null, null);
            }
        }

        getMvpView().hideLoading();
    }
}
