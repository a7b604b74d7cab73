/*
 * Sends OTP generate and resend requests for the OTP screen and feeds the outcome back to its
 * view. Each request body comes from buildOtpRequest, runs on the io scheduler, is observed on the
 * ui scheduler and is tracked in the composite disposable. On success the view stores the returned
 * session, shows a toast and restarts a 30-second countdown; each callback returns early once the
 * view is detached. Generate errors go through the credits-exhausted check, resend errors skip it.
 */
package co.valmera.app.ui.common.otp;

import co.valmera.app.R;
import co.valmera.app.data.model.login_signup_otp.GenerateOtp;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import co.valmera.app.data.DataManager;

import com.google.gson.JsonObject;

import io.reactivex.functions.Consumer;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import co.valmera.app.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;

public class OtpPresenterImpl<V extends OtpView> extends BasePresenter<V> implements OtpPresenter<V> {

    @Inject
    public OtpPresenterImpl(DataManager dataManager,
                            SchedulerProvider schedulerProvider,
                            CompositeDisposable compositeDisposable
    ) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void generateOtp(String mobileOrEmail, int orgId, int loginType) {
        // Offline: no request is made and no countdown is started.
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().showOtpError();
            getMvpView().showError(R.string.no_internet_error);
        } else {
            getMvpView().showToast(R.string.lbl_otp_generate_msg);
            getMvpView().setProgressVisible(false);
            // Country ISO from cached org details; stays empty when they are absent, and
            // buildOtpRequest uses it only in the mobile body.
            String code = "";
            if ((getDataManager().getOrgDetails() != null) && (getDataManager().getOrgDetails().getData() != null))
                code = getDataManager().getOrgDetails().getData().getCountryISO();

            // false and -1 keep retryVoice and otpCount out of the first request body.
            getCompositeDisposable().add(
                    getDataManager().generateOtp(buildOtpRequest(mobileOrEmail, code, orgId, loginType, false, false, -1))
                            .subscribeOn(getSchedulerProvider().io())
                            .observeOn(getSchedulerProvider().ui())
                            .subscribe(new Consumer<GenerateOtp>() {
                                @Override
                                public void accept(GenerateOtp generateOtp) {
                                    // Drops the response if it arrives after the view detached, as
                                    // the activity does in onDestroy.
                                    if (!isViewAttached()) {
                                        return;
                                    }
                                    getMvpView().onOtpGenerated(generateOtp.getData());
                                    if (loginType == 0) {
                                        getMvpView().showToast(R.string.otp_sent_successfully_mobile);
                                    } else {
                                        getMvpView().showToast(R.string.otp_sent_successfully_email);
                                    }
                                    // Resets to 31 and starts ticking, giving a 30-second wait
                                    // before the retry buttons appear.
                                    getMvpView().setCallMode(false);
                                    getMvpView().startCountdown(false);
                                }
                            }, this::handleRequestError));
        }
    }

    @Override
    public void requestOtp(String mobileOrEmail, int orgId, int loginType, boolean retryVoice, int otpCount) {
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().showError(R.string.no_internet_error);
        } else {
            getMvpView().showToast(R.string.lbl_otp_generate_msg);
            getMvpView().setProgressVisible(false);

            String code = "";
            if ((getDataManager().getOrgDetails() != null) && (getDataManager().getOrgDetails().getData() != null)) {
                code = getDataManager().getOrgDetails().getData().getCountryISO();
            }

            // addRetryParams true sends retryVoice on every resend; otpCount is the view's retry
            // counter, starting at 0.
            getCompositeDisposable().add(getDataManager().resendOtp(buildOtpRequest(mobileOrEmail, code, orgId, loginType, true, retryVoice, otpCount))
                    .subscribeOn(getSchedulerProvider().io())
                    .observeOn(getSchedulerProvider().ui())
                    .subscribe(new Consumer<GenerateOtp>() {
                        @Override
                        public void accept(GenerateOtp generateOtp) {
                            if (!isViewAttached()) {
                                return;
                            }

                            getMvpView().onOtpGenerated(generateOtp.getData());

                            if (retryVoice) {
                                getMvpView().showToast(R.string.call_request_successfully);
                            } else if (loginType == 0) {
                                getMvpView().showToast(R.string.otp_sent_successfully_mobile);
                            } else {
                                getMvpView().showToast(R.string.otp_sent_successfully_email);
                            }
                            // Even after a voice-call request the countdown uses the 30-second
                            // timing and SMS wording.
                            getMvpView().setCallMode(false);
                            getMvpView().startCountdown(false);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            if (!isViewAttached()) {
                                return;
                            }

                            // Resend failures show the generic error, plus the shared handleError
                            // for Retrofit errors; the 402 credits sheet is not shown on this
                            // path.
                            getMvpView().showOtpError();
                            if (throwable instanceof RetrofitException) {
                                handleError((RetrofitException) throwable, null, null);
                            }
                        }
                    }));
        }
    }

    /**
     * Declared to throw because it is used as an Rx Consumer; a JSONException from
     * handleCreditsExhausted propagates from here.
     */
    private void handleRequestError(Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }

        if (throwable instanceof RetrofitException) {
            handleCreditsExhausted((RetrofitException) throwable);
        } else {
            getMvpView().showOtpError();
        }
    }

    /**
     * Example: loginType 1, addRetryParams true, retryVoice false, otpCount 2 gives email,
     * viaEmail 1, retryVoice false, orgId and otpCount 2. A loginType other than 0 or 1 adds no
     * contact fields, only orgId and the optional retry fields.
     */
    public final JsonObject buildOtpRequest(String mobileOrEmail, String countryCode, int orgId, int loginType, boolean addRetryParams, boolean retryVoice, int otpCount) {
        JsonObject req = new JsonObject();

        // If login type is mobile (default)
        if (loginType == 0) {
            req.addProperty("countryExt", countryCode);
            req.addProperty("mobile", mobileOrEmail);
            req.addProperty("viaSms", 1);
        } else if (loginType == 1) {
            // If login type is email
            req.addProperty("email", mobileOrEmail);
            req.addProperty("viaEmail", 1);
        }

        if (addRetryParams) {
            req.addProperty("retryVoice", retryVoice);
        }

        req.addProperty("orgId", orgId);

        if (otpCount != -1) {
            req.addProperty("otpCount", otpCount);
        }

        return req;
    }

    /**
     * Shows the server-supplied bottom sheet only when cached org details flag credits as
     * exhausted and the response is a 402 with a non-empty body; every other case falls through to
     * handleError plus the generic OTP error.
     */
    public final void handleCreditsExhausted(RetrofitException throwable) throws JSONException {

        boolean isCreditsExhausted = false;
        JSONObject errorObject = null;

        if (getDataManager() != null) {
            if (getDataManager().getOrgDetails() != null && getDataManager().getOrgDetails().getData() != null) {
                isCreditsExhausted = getDataManager().getOrgDetails().getData().getCreditsExhausted();
            }
        }

        // Show 402 Error in the form of a dynamic Bottom Sheet
        if (isCreditsExhausted) {
            if (throwable.getStatusCode() == 402 && throwable.getErrorBody() != null && !throwable.getErrorBody().toString().isEmpty()) {
                String title = "", des;
                // Reads data.error when present, or data itself if it has no error object;
                // getJSONObject throws JSONException if the value is not an object.
                if (throwable.getErrorBody().has("data")) {
                    errorObject = throwable.getErrorBody().getJSONObject("data");
                    if (errorObject.has("error")) {
                        errorObject = errorObject.getJSONObject("error");
                    }
                }

                // Without a data object both title and description are empty, yet the sheet is
                // still shown.
                if (errorObject != null) {
                    title = errorObject.optString("title", "");
                    des = errorObject.optString("description", "");
                } else {
                    des = "";
                }
                getMvpView().showLoginErrorSheet(title, des);
                return;
            }
        }

        // Fall back case
        handleError(throwable, null, null);
        getMvpView().showOtpError();
    }

}
