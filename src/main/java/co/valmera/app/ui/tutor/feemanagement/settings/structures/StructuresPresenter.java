/*
 * Loads and deletes a tutor's fee structures through the data manager and reports results to a
 * StructuresView. Both calls show loading, run on the io scheduler, deliver on the ui scheduler
 * and add their subscription to the shared composite disposable. Every callback returns early when
 * the view is detached and otherwise hides loading first. A RetrofitException is passed to
 * handleError with a Bundle of the call's arguments and an API tag, and handleApiError maps each
 * tag back to the same call with those arguments.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures;

import android.os.Bundle;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.payments.structure.FeeStructureModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;

public class StructuresPresenter<V extends StructuresView> extends BasePresenter<V> implements StructuresPresenterContract<V> {

    @Inject
    public StructuresPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, io.reactivex.disposables.CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void fetchStructures(int tutorId) {
        getMvpView().showLoading();
        // a tutor id of -1 is sent to the API as null
        getCompositeDisposable().add(getDataManager()
                .getFeeStructures(getDataManager().getAccessToken(), null, null, tutorId == -1 ? null : tutorId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(structureModel -> onStructuresFetched(structureModel),
                        throwable -> onFetchError(tutorId, throwable)));

    }

    @Override
    public void deleteStructure(int id, int tutorId) {
        getMvpView().showLoading();
        // Uses the same -1 to null mapping for the tutor id as fetchStructures.
        getCompositeDisposable().add(getDataManager()
                .deleteFeeStructure(getDataManager().getAccessToken(), id, tutorId == -1 ? null : tutorId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> StructuresPresenter.this.onDeleteSuccess(id, baseResponseModel),
                        throwable -> StructuresPresenter.this.onDeleteError(id, tutorId, throwable)));
    }

    /**
     * Errors that are not a RetrofitException only hide loading.
     */
    private void onDeleteError(int structureId, int tutorId, Throwable e) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        Bundle args = new Bundle();
        args.putInt("PARAM_STRUCTURE_ID", structureId);
        args.putInt("CARETAKER_TUTOR_ID", tutorId);
        if (e instanceof RetrofitException) handleError((RetrofitException) e, args, "API_DELETE_STRUCTURE");
    }

    private void onDeleteSuccess(int structureId, BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().onStructureDeleted(structureId);
    }

    private void onStructuresFetched(FeeStructureModel structureList) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().onStructuresLoaded(structureList);
    }

    private void onFetchError(int tutorId, Throwable e) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        // The view is told of the failure before handleError runs, and the structures screen
        // closes itself in response.
        getMvpView().onStructuresLoadError();
        Bundle args = new Bundle();
        args.putInt("CARETAKER_TUTOR_ID", tutorId);
        if (e instanceof RetrofitException) handleError((RetrofitException) e, args, "API_GET_STRUCTURES");
    }

    @Override
    public void handleApiError(Bundle args, String apiTag) {
        // Tags other than these two are ignored. The keys read here must match those written in
        // the error callbacks, since a missing int reads as 0.
        if (apiTag.equals("API_GET_STRUCTURES")) fetchStructures(args.getInt("CARETAKER_TUTOR_ID"));
        else if (apiTag.equals("API_DELETE_STRUCTURE"))
            deleteStructure(args.getInt("PARAM_STRUCTURE_ID"), args.getInt("CARETAKER_TUTOR_ID"));

    }
}
