/*
 * Presenter behind the fee structure form. It loads the tutor's batches and hands them to the view
 * wrapped in a BatchesModel, joins batch names for display, and logs an analytics event when the
 * EzEMI info is opened. It also saves the EzEMI flag and then fetches the fee settings again for
 * the same tutor id. Failures from both requests go through onError, which hides the loading
 * indicator and passes the error on to handleError.
 */
package co.valmera.app.ui.tutor.feemanagement.structure;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

import javax.inject.Inject;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.batch.list.GetBatchesModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.analytics.Analytics;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/** The fee structure form's data: the tax rate, the tutor's batches and the EzEMI setting. */
public class ViewPresenter<V extends FeeStructureView> extends BasePresenter<V> {

    @Inject
    public ViewPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    /** The organisation's tax rate in percent, -1 until the fee settings have arrived (they are then fetched). */
    public Float getTaxPercentage() {
        return getTaxRate();
    }

    public String getAccessToken() {
        return getDataManager().getAccessToken();
    }

    public void fetchBatches(String accessToken) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager().fetchBatches(accessToken, null, null)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(model -> {
                    // The response can arrive after the screen has detached; in that case the view
                    // calls are skipped.
                    if (!isViewAttached()) return;
                    getMvpView().hideLoading();
                    getMvpView().onBatchesLoaded(new GetBatchesModel.BatchesModel(model.getData()));
                }, this::onError));
    }

    public String getBatchNames(ArrayList<BatchBaseModel> batches) {
        ArrayList<String> names = new ArrayList<>();
        for (BatchBaseModel batch : batches) names.add(batch.getName());
        // Names are joined in list order with a comma and space, so batches named A and B give "A,
        // B".
        return TextUtils.join(", ", names);
    }

    public void openEzCreditInfo(String source) {
        Analytics.trackEvent("EZ_EMI_INFO_CLICKED", Collections.singletonMap("source", source), ValmeraApplication.context);
    }

    /** Turns the tutor's EzEMI service on or off, then reloads the settings so the form shows the new state. */
    public void updateEzEmiStatus(int feeSettingsId, int ezEmiAvailable, String accessToken) {
        JsonObject body = new JsonObject();
        body.addProperty("id", feeSettingsId);
        body.addProperty("ezEMIAvailable", ezEmiAvailable);
        // A value of -1 is sent to the update as null, so the request names no tutor; any other id
        // is sent unchanged.
        int tutorId = getCaretakerTutorId();
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager().updateFeeSettings(accessToken, body, tutorId == -1 ? null : tutorId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    if (!isViewAttached()) return;
                    getMvpView().hideLoading();
                    // The refetch gets the raw tutorId, -1 included, not the null sent with the
                    // update.
                    fetchFeeSettings(tutorId);
                }, this::onError));
    }

    private void onError(Throwable throwable) {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        // Only a RetrofitException is passed through; any other throwable reaches handleError as
        // null.
        handleError(throwable instanceof RetrofitException ? (RetrofitException) throwable : null, null, null);
    }
}
