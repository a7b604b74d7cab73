/*
 * Fetches the chapters of one subject and batch for a ChapterView. fetchChapters shows loading,
 * runs the request with the stored access token on the io scheduler, delivers the result on the ui
 * scheduler and tracks the subscription in the CompositeDisposable. On success it hides loading
 * and passes the list to the view. A RetrofitException is handed to handleError together with the
 * ids and a tag, and handleApiError uses that tag and those ids to run fetchChapters again.
 */
package co.valmera.app.ui.tutor.createtest.selectchapter;


import android.os.Bundle;

import co.valmera.app.data.model.base.NameIdModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;

public class SelectChapterPresenter<V extends ChapterView> extends BasePresenter<V>
        implements ChapterPresenter<V> {

    @Inject
    public SelectChapterPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void fetchChapters(int subjectId, int batchId) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .getChapters(getDataManager().getAccessToken(), subjectId, batchId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(nameIdModel -> onChaptersSuccess(nameIdModel), throwable -> onChaptersError(subjectId, batchId, throwable)));
    }

    private void onChaptersSuccess(NameIdModel nameIdModel) throws Exception {
        // A result that arrives after the view is gone is dropped, and loading is left as it is.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().showChapters(nameIdModel.getData().getList());
    }

    private void onChaptersError(int subjectId, int batchId, Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        // The ids are saved so that a retry through handleApiError can rebuild the same request.
        Bundle b = new Bundle();
        b.putInt("param_subject_id", subjectId);
        b.putInt("param_batch_id", batchId);

        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, b, "Get_Chapters_API");
        }
        // Errors other than RetrofitException only hide loading and pass on no retry data.
        getMvpView().hideLoading();
    }

    @Override
    public void handleApiError(Bundle b, String tag) {
        // Tags other than "Get_Chapters_API" do nothing.
        switch (tag) {
            case "Get_Chapters_API":
                fetchChapters(b.getInt("param_subject_id"), b.getInt("param_batch_id"));
                break;
        }
    }
}
