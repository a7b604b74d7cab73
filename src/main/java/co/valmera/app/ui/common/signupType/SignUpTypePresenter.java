/*
 * Sends the tutor sign-up request for the role-selection screen and reports back through the
 * attached view. signUp shows loading, builds a JSON body partly from values the view supplies,
 * runs the request on the io scheduler and delivers the result on the ui scheduler. On success it
 * hides loading and asks the view to open onboarding; on failure it hides loading and hands
 * Retrofit errors to handleError. The subscription is held in the shared CompositeDisposable.
 */
package co.valmera.app.ui.common.signupType;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import io.reactivex.disposables.CompositeDisposable;

import com.google.gson.JsonObject;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;

public class SignUpTypePresenter<V extends MvpView> extends BasePresenter<V> implements MvpPresenter<V> {

    @Inject
    public SignUpTypePresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void signUp(String mobile, String name, String appointmentDate) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .signUpUser(buildSignUpRequest(mobile, name, appointmentDate))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onSignUpSuccess, this::onSignUpError));
    }

    private void onSignUpSuccess(BaseResponseModel baseResponseModel) throws Exception {
        // The response can arrive after the activity has detached in onDestroy; returning here
        // avoids calling back into a view that is gone.
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        getMvpView().openOnboarding();
    }

    private void onSignUpError(Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        // Any other throwable type only clears the loading indicator.
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, null, null);
        }
    }

    /**
     * countryCode and orgId are read from the view, so this must run while a view is attached.
     */
    public final JsonObject buildSignUpRequest(String mobile, String name, String appointmentDate) {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("mobile", mobile);
        requestBody.addProperty("countryCode", getMvpView().getCountryCode());
        requestBody.addProperty("name", name);
        requestBody.addProperty("appointmentDate", appointmentDate);
        requestBody.addProperty("orgId", getMvpView().getOrgId());
        return requestBody;
    }

    @Override
    public String formatDate(Calendar dateTime, String format) {
        // A new formatter is created on each call, so calls share no SimpleDateFormat state; for
        // example, pattern "HH:mm" on a calendar set to 9:30 gives "09:30".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        String fd = simpleDateFormat.format(dateTime.getTime());
        return fd;
    }
}
