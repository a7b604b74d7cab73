/*
 * Runs the student list screen's network calls through DataManager, with work on the io scheduler
 * and results handled on the ui scheduler, and adds every subscription to the shared
 * CompositeDisposable. Both list loads share offset, hasMore and loading, using a page size of 20.
 * Each result handler returns at once if the view has been detached. On a RetrofitException, each
 * failure handler packs the call's arguments into a Bundle under a tag and passes them to
 * handleError. handleApiError takes the same tag and Bundle and issues the call again, so the keys
 * and tags in the two places must match exactly.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.os.Bundle;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.studentlist.StudentListModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.AppConstants;

import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The presenter's state lives in public fields that the interface methods read and write directly.
 */
public class StudentsPresenter<V extends StudentsView> extends BasePresenter<V> implements StudentsMvpPresenter<V> {

    /**
     * offset is the start index of the next page; resetOffset sets it back to 0 for a fresh load.
     */
    public int offset = 0;
    public boolean hasMore = true;
    public boolean loading = false;
    /**
     * Set through setBatchCode and sent as the last argument of both list requests, separately
     * from the batchCode argument that loadStudents receives.
     */
    public String batchCode;

    @Inject
    public StudentsPresenter(DataManager dataManager,
                             SchedulerProvider schedulerProvider,
                             CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public boolean shouldLogEvents() {
        return isTutor();
    }

    @Override
    public String getBatchCode() {
        return batchCode;
    }

    /**
     * Shows loading; on success the view refreshes its students, and on failure the student id,
     * batch code and flag are kept for a retry.
     */
    @Override
    public void updateStudentActiveStatus(int studentId, String batchCode, int isActive) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .setStudentActiveStatus(getDataManager().getAuthToken(), buildActiveStatusParams(studentId, batchCode, isActive))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onActiveStatusUpdated(baseResponseModel),
                        throwable -> onActiveStatusFailed(studentId, batchCode, isActive, throwable)));
    }

    @Override
    public boolean isHasMore() {
        return hasMore;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void resetOffset() {
        offset = 0;
    }

    @Override
    public boolean isCurrentUser(int studentId) {
        return studentId == getDataManager().getUserId();
    }

    /**
     * Asks for 20 students starting at offset and passes the view's isActive() value as a filter.
     * loading is set to true before the request and set back to false in both result handlers.
     */
    @Override
    public void loadStudents(String batchCode, String tab) {
        getMvpView().showLoading();
        setLoading(true);
        getCompositeDisposable().add(getDataManager()
                .getBatchStudents(getDataManager().getAuthToken(), batchCode, getMvpView().isActive(), tab, 20, offset, this.batchCode)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(studentListModel -> onStudentsLoaded(studentListModel),
                        throwable -> onStudentsLoadFailed(batchCode, tab, throwable)));
    }

    @Override
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    @Override
    public void deleteStudent(int studentId, String batchCode) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .deleteBatchStudent(getDataManager().getAuthToken(), studentId, batchCode)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onDeleteSuccess(baseResponseModel),
                        throwable -> onDeleteFailed(studentId, batchCode, throwable)));
    }

    /**
     * tab is not part of the request; it is only passed on to the failure handler so that a retry
     * can rebuild the same call.
     */
    @Override
    public void loadMoreStudents(int courseId, String tab) {
        getMvpView().showLoading();
        setLoading(true);
        getCompositeDisposable().add(getDataManager()
                .getCourseStudents(getDataManager().getAuthToken(), courseId, 20, offset, this.batchCode)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(studentListModel -> onMoreStudentsLoaded(studentListModel),
                        throwable -> onMoreStudentsLoadFailed(courseId, tab, throwable)));
    }

    /**
     * With isAllStudents true, studentId is left out of the request body (see
     * buildAcceptRejectParams).
     */
    @Override
    public void acceptOrRejectStudent(String batchCode, int studentId, boolean isAccepted, boolean isAllStudents) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .updateJoinRequests(getDataManager().getAuthToken(), batchCode, buildAcceptRejectParams(studentId, isAccepted, isAllStudents))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onAcceptRejectSuccess(isAllStudents, isAccepted, baseResponseModel),
                        throwable -> onAcceptRejectFailed(batchCode, studentId, isAccepted, isAllStudents, throwable)));
    }

    /**
     * Re-runs the call named by tag using the Bundle's values. Unknown tags do nothing. A missing
     * key gives Bundle's defaults: 0, false or null.
     */
    @Override
    public void handleApiError(Bundle bundle, String tag) {
        switch (tag) {
            // The key param_is_all_accepted holds isAllStudents, not whether anything was
            // accepted.
            case "ACCEPT_REJECT_STUDENT_API":
                acceptOrRejectStudent( bundle.getString("param_batch_code"), bundle.getInt("param_student_id"),  bundle.getBoolean("param_is_accepted"), bundle.getBoolean("param_is_all_accepted"));
                break;
            case "API_DELETE_STUDENT":
                deleteStudent(bundle.getInt("param_student_id"), bundle.getString("param_batch_code"));
                break;
            case "API_STUDENT_ACTIVE_INACTIVE":
                updateStudentActiveStatus(bundle.getInt("param_student_id"), bundle.getString("param_batch_code"), bundle.getInt("PARAM_IS_ACTIVE"));
                break;
            case "Student_List_API":
                loadStudents( bundle.getString("param_batch_code") , bundle.getString("PARAM_STUDENTS_TYPE"));
                break;
            case "Course_Student_List_API":
                loadMoreStudents(bundle.getInt("PARAM_COURSE_ID"), bundle.getString("PARAM_STUDENTS_TYPE"));
                break;
        }
    }

    /**
     * The page-size check decides whether more pages exist. Example: 20 rows come back, so offset
     * goes from 0 to 20 and hasMore stays true. Next, 7 rows come back, so hasMore becomes false
     * and offset stays at 20.
     */
    private void onStudentsLoaded(StudentListModel studentListModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        // A last page of exactly 20 rows leaves hasMore true; the following request then returns 0
        // rows and sets it to false.
        if (studentListModel.getStudentsList().getStudents().size() < 20) {
            setHasMore(false);
        } else {
            setHasMore(true);
            offset += 20;
        }
        setLoading(false);
        getMvpView().showStudents(studentListModel.getStudentsList());
    }

    /**
     * offset was not advanced, so a retry through handleApiError asks for the same page again.
     * Errors that are not RetrofitException only hide loading.
     */
    private void onStudentsLoadFailed(String batchCode, String tab, Throwable e) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        setLoading(false);
        Bundle bundle = new Bundle();
        bundle.putString("param_batch_code", batchCode);
        bundle.putString("PARAM_STUDENTS_TYPE", tab);
        if (e instanceof RetrofitException) {
            handleError((RetrofitException) e, bundle, "Student_List_API");
        }

    }

    /**
     * Uses the same paging rules as onStudentsLoaded and advances the same shared offset.
     */
    private void onMoreStudentsLoaded(StudentListModel studentListModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        if (studentListModel.getStudentsList().getStudents().size() < 20) {
            setHasMore(false);
        } else {
            setHasMore(true);
            offset += 20;
        }
        setLoading(false);
        getMvpView().showStudents(studentListModel.getStudentsList());
    }

    private void onMoreStudentsLoadFailed(int courseId, String tab, Throwable e) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        setLoading(false);
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_COURSE_ID", courseId);
        bundle.putString("PARAM_STUDENTS_TYPE", tab);
        if (e instanceof RetrofitException) {
            handleError((RetrofitException) e, bundle, "Course_Student_List_API");
        }

    }

    /**
     * The response body is not read; success only triggers a refresh of the view's students.
     */
    private void onActiveStatusUpdated(BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        getMvpView().onStudentsUpdated();
    }

    private void onActiveStatusFailed(int studentId, String batchCode, int isActive, Throwable e) throws Exception {

        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        Bundle bundle = new Bundle();
        bundle.putInt("param_student_id", studentId);
        bundle.putString("param_batch_code", batchCode);
        bundle.putInt("PARAM_IS_ACTIVE", isActive);
        if (e instanceof RetrofitException) {
            handleError((RetrofitException) e, bundle, "API_STUDENT_ACTIVE_INACTIVE");
        }

    }

    /**
     * The view is refreshed and shown a toast, and after that onJoinRequestsUpdated receives the
     * same two flags.
     */
    private void onAcceptRejectSuccess(boolean isAllStudents, boolean isAccepted, BaseResponseModel baseResponseModel) throws Exception {

        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        getMvpView().onStudentsUpdated();
        // For a bulk accept, the all-accepted message is shown; a bulk reject shows the rejected message.
        if (isAllStudents && isAccepted) {
            getMvpView().showToast(R.string.all_join_requests_accepted);
        } else {
            if (isAccepted) {
                getMvpView().showToast(R.string.accepted_student_join_request);
            } else {
                getMvpView().showToast(R.string.rejected_student_join_request);
            }
        }
        getMvpView().onJoinRequestsUpdated(isAccepted, isAllStudents);
    }

    /**
     * Here loading is hidden after handleError runs, while the other failure handlers hide it
     * first.
     */
    private void onAcceptRejectFailed(String batchCode, int studentId, boolean isAccepted, boolean isAllStudents, Throwable e) throws Exception {

        if (!isViewAttached()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("param_batch_code", batchCode);
        bundle.putInt("param_student_id", studentId);
        bundle.putBoolean("param_is_accepted", isAccepted);
        bundle.putBoolean("param_is_all_accepted", isAllStudents);

        if (e instanceof RetrofitException) {
            handleError((RetrofitException) e, bundle, "ACCEPT_REJECT_STUDENT_API");
        }
        getMvpView().hideLoading();
    }


    /**
     * As with the status update, success ignores the response and asks the view to reload its
     * students.
     */
    private void onDeleteSuccess(BaseResponseModel baseResponseModel) throws Exception {

        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        getMvpView().onStudentsUpdated();
    }

    private void onDeleteFailed(int studentId, String batchCode, Throwable e) throws Exception {

        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        Bundle bundle = new Bundle();
        bundle.putInt("param_student_id", studentId);
        bundle.putString("param_batch_code", batchCode);
        if (e instanceof RetrofitException) {
            handleError((RetrofitException) e, bundle, "API_DELETE_STUDENT");
        }
    }

    /**
     * Example: studentId 42, accepted, single student gives {"studentId":42,"type":ACCEPT_TUTOR's
     * value}. A bulk reject gives {"joinAllStudents":1,"type":REJECT_TUTOR's value} with no
     * studentId.
     */
    public final JsonObject buildAcceptRejectParams(int studentId, boolean isAccepted, boolean isAllStudents) {
        JsonObject accept = new JsonObject();
        if (!isAllStudents) {
            accept.addProperty("studentId", studentId);
        } else {
            accept.addProperty("joinAllStudents", 1);
        }
        if (isAccepted) {
            accept.addProperty("type", AppConstants.JoinRequestAction.ACCEPT_TUTOR.getValue());
        } else {
            accept.addProperty("type", AppConstants.JoinRequestAction.REJECT_TUTOR.getValue());
        }

        return accept;
    }

    /**
     * Example: student 7 in a given batch with isActive 1 gives
     * {"batchCode":…,"studentId":7,"isActive":1}. isActive is sent exactly as the caller passes
     * it.
     */
    public final JsonObject buildActiveStatusParams(int studentId, String batchCode, int isActive) {
        JsonObject params = new JsonObject();
        params.addProperty("batchCode", batchCode);
        params.addProperty("studentId", studentId);
        params.addProperty("isActive", isActive);
        return params;
    }
}
