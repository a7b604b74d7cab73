/*
 * Fetches a chapter's topics for a batch on behalf of a TopicView, split into the tutor's own
 * topics and the others. fetchTopics shows loading, runs the request with the stored access token
 * on the io scheduler, delivers on the ui scheduler and tracks the subscription in the
 * CompositeDisposable. On success both lists go to showTopics. A RetrofitException goes to
 * handleError with the ids and a tag, which handleApiError uses to repeat the request.
 */
package co.valmera.app.ui.tutor.createtest.selecttopic;

import android.os.Bundle;


import co.valmera.app.data.model.tests.TopicsModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;

import co.valmera.app.utils.rx.SchedulerProvider;

public class SelectTopicPresenter<V extends TopicView> extends BasePresenter<V>
        implements TopicPresenter<V> {

    @Inject
    public SelectTopicPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void fetchTopics(int chapterId, int batchId) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .getTopics(getDataManager().getAccessToken(), chapterId, batchId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(topicsModel -> onTopicsSuccess(topicsModel), throwable -> onTopicsError(chapterId, batchId, throwable)));
    }

    private void onTopicsSuccess(TopicsModel topicsModel) throws Exception {
        // A result that arrives after the view detaches is dropped, and loading is left as it is.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        // getOtherTopics supplies the all-topics list.
        getMvpView().showTopics(topicsModel.getTopics().getTutorTopics(), topicsModel.getTopics().getOtherTopics());
    }

    private void onTopicsError(int chapterId, int batchId, Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        // Keeps the ids so that a retry can rebuild the same request.
        Bundle b = new Bundle();
        b.putInt("param_chapter_id", chapterId);
        b.putInt("param_batch_id", batchId);

        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, b, "Get_Topics_API");
        }
        // Loading is hidden for every error type, but only a RetrofitException gets the retry
        // data.
        getMvpView().hideLoading();
    }

    @Override
    public void handleApiError(Bundle b, String tag) {
        // Only "Get_Topics_API" maps to a request; other tags do nothing.
        switch (tag) {
            case "Get_Topics_API":
                fetchTopics(b.getInt("param_chapter_id"), b.getInt("param_batch_id"));
                break;
        }
    }
}
