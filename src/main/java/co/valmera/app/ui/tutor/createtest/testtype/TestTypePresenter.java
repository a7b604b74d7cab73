/*
 * Loads batches for the test-type screen and delivers them to its view. loadBatches shows
 * progress, fetches on the io scheduler and observes on the ui scheduler, and both result handlers
 * drop the result when no view is attached. A RetrofitException is routed to handleError with the
 * Batches_API tag, and handleApiError restarts the load for that tag.
 */
package co.valmera.app.ui.tutor.createtest.testtype;

import android.os.Bundle;

import co.valmera.app.data.model.batch.list.BatchBaseListModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;

public class TestTypePresenter<V extends MvpView> extends BasePresenter<V> implements MvpPresenter<V> {

    @Inject
    public TestTypePresenter(DataManager dataManager,
                                SchedulerProvider schedulerProvider,
                                CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    public void loadBatches() {
        getMvpView().showProgress();
        // The two nulls are passed through to fetchBatches as they are; the subscription is added
        // to the composite disposable alongside the presenter's other subscriptions.
        getCompositeDisposable().add(getDataManager().fetchBatches(getDataManager().getAccessToken(), null, null)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::handleBatches, this::handleBatchesError));
    }

    private void handleBatches(BatchBaseListModel response) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideProgress();
        getMvpView().onBatchesLoaded(response.getData());

    }

    private void handleBatchesError(Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideProgress();
        // An error that is not a RetrofitException only hides the progress overlay; nothing else
        // is reported.
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, null, "Batches_API");
        }

    }

    @Override
    public void handleApiError(Bundle error, String tag) {
        // Batches_API is the tag handleBatchesError passes, so a call with that tag starts the
        // whole load again, progress overlay included.
        if (tag.equals("Batches_API")) {
            loadBatches();
        }

    }
}
