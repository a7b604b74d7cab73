/*
 * Loads the instructions for one exam and test pair on a background scheduler and passes the
 * instruction text and test URL to the attached view. loadInstructions shows a loading state and
 * subscribes. Both callbacks run on the UI scheduler, return early if the view has gone, and
 * otherwise hide the loading state. The subscription is held in the base presenter's composite
 * disposable.
 */
package co.valmera.app.ui.student.cms.instructions;

import android.os.Bundle;

import co.valmera.app.data.model.cms.test.TestInstructionsResponse;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import io.reactivex.disposables.CompositeDisposable;

import co.valmera.app.ui.student.cms.instructions.TestInstructionsMvpPresenter;
import co.valmera.app.ui.student.cms.instructions.TestInstructionsMvpView;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;

import javax.inject.Inject;

public class TestInstructionsPresenter<V extends TestInstructionsMvpView> extends BasePresenter<V>
        implements TestInstructionsMvpPresenter<V> {

    @Inject
    public TestInstructionsPresenter(DataManager mDataManager, SchedulerProvider mSchedulerProvider, CompositeDisposable mCompositeDisposable) {
        super(mDataManager, mSchedulerProvider, mCompositeDisposable);
    }

    @Override
    public void loadInstructions(String examId, String testId) {
        // Unlike the callbacks, this line does not check isViewAttached, so it assumes a view is
        // attached when loading starts.
        getMvpView().showLoading();
        // The request runs on the io scheduler and the callbacks run on the ui scheduler, so they
        // may touch views. testId is captured here for the error path.
        getCompositeDisposable().add(getDataManager().getTestInstructions(examId, testId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onInstructionsLoaded(response), throwable -> onInstructionsFailed(testId, throwable)));
    }

    private void onInstructionsLoaded(TestInstructionsResponse response) throws Exception {
        // The response can arrive after the view has detached. Returning here avoids calling a
        // view that is no longer there.
        if(!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        getMvpView().showInstructions(response.getTestInstructionsData().getTestInstructions(), response.getTestInstructionsData().getTestUrl());
    }

    private void onInstructionsFailed(String testId, Throwable throwable) throws Exception {
        if(!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();

        // The test id and the "API_TEST_INSTRUCTIONS" tag tell handleError which call failed and
        // for which test.
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TEST_ID", testId);

        // Any other throwable only hides the loading state.
        if(throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, bundle, "API_TEST_INSTRUCTIONS");
        }
    }
}
