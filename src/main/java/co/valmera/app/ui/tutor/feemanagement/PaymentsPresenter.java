/*
 * Presenter for the payments screen: it loads the caretaker's tutors on the io scheduler and hands
 * them to the view on the ui scheduler, works out which tutor id counts as the logged-in user's,
 * and saves a caretaker's chosen tutor id. Results that come back after the view detaches are
 * dropped. A Retrofit failure is passed to handleError with the tag API_GET_CARETAKER_TUTORS, and
 * handleApiError answers that tag by calling fetchTutors again.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.os.Bundle;

import co.valmera.app.data.model.caretaker.GetTutorsModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;

import javax.inject.Inject;

public class PaymentsPresenter<V extends MvpView> extends BasePresenter<V> implements MvpPresenter<V> {

    @Inject
    public PaymentsPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, io.reactivex.disposables.CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void fetchTutors() {
        // Paired with hideLoading in both the success and error handlers.
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager().getCaretakerTutors((getDataManager().getAccessToken()))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onTutorsLoaded, this::onTutorsError));
    }

    private void onTutorsLoaded(GetTutorsModel getTutorsModel) throws Exception {
        // The request can finish after onDetach; skipping here avoids calling a destroyed view.
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        getMvpView().onTutorsFetched(getTutorsModel);
    }

    private void onTutorsError(Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();

        // Other error types only hide the loader, with no message or retry.
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, null, "API_GET_CARETAKER_TUTORS");
        }
    }

    @Override
    public int getSelectedTutorId() {
        // Only a tutor's own user id is returned; every other role gets -1, which selectTutor
        // relies on.
        int selectedTutorId = -1;
        int roleId = getDataManager().getUserType();
        if (roleId == AppConstants.UserRole.TUTOR.getValue()) {
            selectedTutorId = getDataManager().getUserId();
        }

        return selectedTutorId;
    }

    @Override
    public void saveTutorId(int tutorId) {
        getDataManager().setCaretakerTutorId(tutorId);
    }

    @Override
    public void handleApiError(Bundle params, String tag) {
        // Only the tutor-list tag has a retry; any other tag does nothing.
        switch (tag) {
            case "API_GET_CARETAKER_TUTORS":
                fetchTutors();
                break;
        }
    }
}
