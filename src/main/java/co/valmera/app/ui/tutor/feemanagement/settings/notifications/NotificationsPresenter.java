/*
 * Sends a tutor's three notification values from a FeeSettings to the server and reports the
 * outcome to the attached view. updateFeeSettings shows loading, builds the JSON body, runs the
 * data manager call on the io scheduler, delivers the result on the ui scheduler and keeps the
 * subscription in the shared composite disposable. On a RetrofitException the settings and tutor
 * id are packed into a Bundle tagged "API_NOTIF" for handleError. handleApiError reads the same
 * keys back to repeat the update.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.notifications;

import android.os.Bundle;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;


public class NotificationsPresenter<V extends MvpView> extends BasePresenter<V> implements MvpPresenter<V> {
    @Inject
    public NotificationsPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, io.reactivex.disposables.CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void updateFeeSettings(FeeSettings feeSettings, int tutorId) {
        getMvpView().showLoading();
        // a tutor id of -1 is sent to the API as null
        getCompositeDisposable().add(getDataManager()
                .updateFeeSettings(getDataManager().getAccessToken(), buildRequestBody(feeSettings), tutorId == -1 ? null : tutorId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> NotificationsPresenter.this.onNotifySuccess(baseResponseModel), throwable -> NotificationsPresenter.this.onNotifyError(feeSettings, tutorId, throwable)));
    }

    /**
     * Returns before touching the view if it was detached while the request ran; otherwise it ends
     * loading and lets the view react to the saved settings.
     */
    private void onNotifySuccess(BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().onSettingsUpdated();
    }

    /**
     * Errors that are not a RetrofitException only hide the loading indicator and are not reported
     * further.
     */
    private void onNotifyError(FeeSettings feeSettings, int tutorId, Throwable e) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        Bundle args = new Bundle();
        // These keys must match the ones handleApiError reads, or a repeat would get a null
        // FeeSettings and a tutor id of 0.
        args.putParcelable("PARAM_FEE_SETTINGS", feeSettings);
        args.putInt("CARETAKER_TUTOR_ID", tutorId);
        if (e instanceof RetrofitException) handleError((RetrofitException) e, args, "API_NOTIF");
    }

    /**
     * The body has the shape {"id":<id>,"notifications":{"1":<get1>,"3":<get3>,"7":<get7>}}, with
     * each value copied as-is from the settings.
     */
    public final JsonObject buildRequestBody(FeeSettings feeSettings) {
        JsonObject jsonRequestBody = new JsonObject();
        jsonRequestBody.addProperty("id", feeSettings.getId());
        JsonObject notificationSettings = new JsonObject();
        notificationSettings.addProperty("1", feeSettings.getNotifications().get1());
        notificationSettings.addProperty("3", feeSettings.getNotifications().get3());
        notificationSettings.addProperty("7", feeSettings.getNotifications().get7());
        jsonRequestBody.add("notifications", notificationSettings);
        return jsonRequestBody;
    }

    @Override
    public void handleApiError(Bundle args, String apiTag) {
        // Only "API_NOTIF" is handled, and any other tag does nothing. A stored tutor id of -1
        // goes through updateFeeSettings again and is once more sent as null.
        switch (apiTag) {
            case "API_NOTIF":
                FeeSettings feeSettings = args.getParcelable("PARAM_FEE_SETTINGS");
                int tutorId = args.getInt("CARETAKER_TUTOR_ID");
                updateFeeSettings(feeSettings, tutorId);
        }
    }
}
