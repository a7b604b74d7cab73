/*
 * Fetches the student list for a batch code and passes it to the view. The request runs on the io
 * scheduler, and its result is observed on the ui scheduler. The subscription is kept in the
 * shared CompositeDisposable. Results that arrive after the view detaches are dropped. On an API
 * error the batch code is saved in a Bundle under a tag, and handleApiError uses that tag to
 * repeat the fetch.
 */
package co.valmera.app.ui.tutor.createbatch.selectstudents;

import android.os.Bundle;

import co.valmera.app.data.model.studentlist.StudentListModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.AppConstants;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import io.reactivex.disposables.CompositeDisposable;
import co.valmera.app.utils.rx.SchedulerProvider;

public class SelectStudentsPresenter<V extends MvpView> extends BasePresenter<V> implements MvpPresenter<V> {

    @Inject
    public SelectStudentsPresenter(DataManager mDataManager, SchedulerProvider mSchedulerProvider, CompositeDisposable mCompositeDisposable) {
        super(mDataManager, mSchedulerProvider, mCompositeDisposable);
    }

    private void onStudentListSuccess(StudentListModel response) throws Exception {
        if(!isViewAttached()){
            return;
        }
        getMvpView().hideLoading();
        getMvpView().showStudentList(response.getStudentsList());
    }

    /**
     * Loading is hidden for any error, but only RetrofitException errors are passed on to
     * handleError; other errors end here.
     */
    private void onStudentListError(String batchCode, Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
        getMvpView().hideLoading();
        Bundle extras = new Bundle();
        // This key and the tag below must match what handleApiError reads back, or the retry gets
        // a null batch code or is skipped.
        extras.putString("param_batch_code", batchCode);

        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, extras, "Student_List_API");
        }
    }

    @Override
    public void handleApiError(Bundle extras, String tag) {
        if(tag.equals("Student_List_API")){
            fetchStudentList(extras.getString("param_batch_code"));
        }
    }

    @Override
    public void fetchStudentList(String batchCode) {
        getMvpView().showLoading();
        // Requests students in the CURRENT request state for this batch; the other filter
        // arguments are left null.
        getCompositeDisposable().add(getDataManager().getStudentList(getDataManager().getAccessToken(),
                batchCode, null, AppConstants.RequestState.CURRENT.getValue(),
                null, null, null)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onStudentListSuccess, throwable -> onStudentListError(batchCode, throwable)));
    }
}
