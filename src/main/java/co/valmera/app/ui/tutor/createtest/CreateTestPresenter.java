package co.valmera.app.ui.tutor.createtest;

import android.os.Bundle;

import au.l_2;

import co.valmera.app.data.model.base.NameIdModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.batch.settings.BatchSettingsModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.tests.CreateTestOkModel;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.practiceTest.CreatedPracticeTestResponse;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.utils.ViewUtils;
import fq.f_2;
import fq.j_2;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

import testcreation.CreateTestMvpPresenter;
import testcreation.CreateTestMvpView;

/**
 * Creates, assigns and loads data for tests. Every callback returns early when the view is
 * detached.
 */
public class CreateTestPresenter<V extends CreateTestMvpView> extends BasePresenter<V> implements CreateTestMvpPresenter<V> {

    @Inject
    public CreateTestPresenter(DataManager mDataManager, SchedulerProvider mSchedulerProvider, CompositeDisposable mCompositeDisposable) {
        super(mDataManager, mSchedulerProvider, mCompositeDisposable);
    }

    private void onAssignTestError(TestBaseModel model, Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
        // The model is stored so that handleApiError can resend the assignment.
        Bundle extras = new Bundle();
        extras.putParcelable("param_test", model);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, extras, "Assign_Test_API");
        }
        getMvpView().hideLoading();
    }

    private void onPracticeTestCreated(CreatedPracticeTestResponse response) throws Exception {
        if(!isViewAttached()){
            return;
        }
        getMvpView().hideLoading();
        // The practice test opens only when data, web view URL and batchTestId are all non-null.
        // testId is not checked. Otherwise only loading is hidden.
        if(response.getData()!=null && response.getData().getWebViewUrl()!=null && response.getData().getBatchTestId()!=null){
            getMvpView().showPracticeTest(response.getData().getWebViewUrl(), response.getData().getBatchTestId(), response.getData().getTestId());
        }
    }

    private void onUpdatePracticeTestError(Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
        // The extras are empty, and handleApiError has no branch for this tag, so there is no
        // retry.
        Bundle extras = new Bundle();
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, extras, "UPDATE_PRACTICE_TEST_API");
        }
        getMvpView().hideLoading();
    }

    private void onBatchSettingsLoaded(BatchSettingsModel response) throws Exception {
        if(!isViewAttached()){
            return;
        }
        getMvpView().hideLoading();
        getMvpView().showBatchSettings(response.getBatchSettings());
    }

    private void onBatchSettingsError(Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
        getMvpView().hideLoading();
        if (throwable instanceof RetrofitException) {
            // Null extras and an empty tag match no branch in handleApiError, so there is no
            // retry.
            handleError((RetrofitException) throwable, null, "");
        }
    }

    @Override
    public int getQuestionCount() {
        return getDataManager().getQuestionCount();
    }

    @Override
    public void fetchBatchSettings(String batchCode) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager().getBatchSettings(getDataManager().getAccessToken(), batchCode)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onBatchSettingsLoaded, this::onBatchSettingsError));
    }

    @Override
    public String getBatchCode() {
        return getDataManager().getBatchCode();
    }

    @Override
    public void createPracticeTest(ArrayList<Attachment> questionFileArrayList, TestBaseModel model, Double correctMarks, Double incorrectMarks, Double maxMarks, int totalQuestions) {
        getMvpView().showLoading();
        // Passing 0 for both batchTestId and testId leaves them out of the body, so this always
        // sends a new practice test.
        getCompositeDisposable().add(getDataManager().createPracticeTest(getDataManager().getAccessToken(), buildPracticeTestBody(questionFileArrayList, model, correctMarks, incorrectMarks, maxMarks, totalQuestions, 0, 0))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onPracticeTestCreated, this::onUpdatePracticeTestError));
    }

    private void onSubjectsLoaded(NameIdModel response) throws Exception {
        if(!isViewAttached()){
            return;
        }
        // Loading is not hidden here because fetchSubjects never shows it.
        getMvpView().showSubjects(response.getData().getList());
    }

    private void onSubjectsError(int courseId, Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
        Bundle extras = new Bundle();
        extras.putInt("PARAM_BATCH_ID", courseId);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, extras, "FETCH_SUBJECTS_API");
        }
    }

    @Override
    public void fetchSubjects(int batchId, int subjectId) {
        // getSubjects receives subjectId first, then batchId, which is the reverse of this
        // method's parameter order.
        getCompositeDisposable().add(getDataManager().getSubjects(getDataManager().getAccessToken(), subjectId, batchId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onSubjectsLoaded, throwable -> onSubjectsError(batchId, throwable)));
    }

    @Override
    public void handleApiError(Bundle extras, String tag) {
        if(tag.equals("Assign_Test_API")) {
            // The retry resends with null sections and -1, so sections and totalMarks from the
            // first attempt are dropped.
            assignTest((TestBaseModel) extras.getParcelable("param_test"), null, -1);
        }
        else if(tag.equals("FETCH_SUBJECTS_API")){
            // The retry uses subjectId -1. The stored int is the batchId passed to fetchSubjects.
            fetchSubjects(extras.getInt("PARAM_BATCH_ID"), -1);
        }
    }

    private void onTestAssigned(TestBaseModel model, CreateTestOkModel response) throws Exception {

        if(!isViewAttached()){
            return;
        }
        getMvpView().hideLoading();
        // The batch test id from the response goes onto a clone, not onto the model passed in.
        TestBaseModel updatedTestModel = (TestBaseModel) model.clone();
        updatedTestModel.setBatchTestId(response.getCreateTest().getBatchTestId());
        getMvpView().showTestAssigned(updatedTestModel,response.getCreateTest().getAppShareabilityData());
    }

    public final String formatDateTime(String dateTime) {
        // Converts from DateUtils2's default format to "yyyy-MM-dd HH:mm:ss".
        return DateUtils2.INSTANCE.convertDateFormat(dateTime, DateUtils2.INSTANCE.getDateTimePattern(), "yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public void assignTest(TestBaseModel testModel, ArrayList<TestSections> sections, int totalMarks) {
        getMvpView().showLoading();

        // When logged out or for a Practice test, createTest gets a body without sections and
        // totalMarks. Otherwise createSectionedTest gets both.
        l_2<CreateTestOkModel> observable = (!isLoggedIn() || testModel.getTestType() == AppConstants.TestMode.Practice.getValue()) ?  getDataManager().createTest(getDataManager().getAccessToken(), buildTestBody(testModel, null, -1))
                : getDataManager().createSectionedTest(getDataManager().getAccessToken(), buildTestBody(testModel, sections, totalMarks));

        getCompositeDisposable().add(observable.subscribeOn(getSchedulerProvider().io())
                        .observeOn(getSchedulerProvider().ui())
                        .subscribe(okModel -> onTestAssigned(testModel, okModel) , throwable -> onAssignTestError(testModel, throwable)));
    }

    /**
     * Ids are converted with String.valueOf, so 3 becomes "3" and a null entry becomes "null". A
     * null list throws.
     */
    public final f_2 buildIdArray(ArrayList<Integer> ids) {
        f_2 selectedIdsJson = new f_2();
        for (Integer id : ids) {
            selectedIdsJson.r(String.valueOf(id));
        }
        return selectedIdsJson;
    }

    public final j_2 buildPracticeTestBody(ArrayList<Attachment> questionFileArrayList, TestBaseModel model, Double correctMarks, Double incorrectMarks, Double maxMarks, int totalQuestions, int batchTestId, int testId) {
        j_2 body = new j_2();
        // Both ids are sent only when both are non-zero. A zero in either one leaves both out.
        if(batchTestId!=0 && testId!=0) {
            body.r("batchTestId", batchTestId);
            body.r("testId", testId);
        }
        body.r("batchId", model.getBatchId());

        // If the array cannot be built, the error is printed, the key is left out and the body is
        // still sent.
        try {
            body.p("selectedIdArray", buildIdArray(model.getSelectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            body.p("unselectedIdArray", buildIdArray(model.getUnselectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        body.r("isAllSelected", model.getIsAllSelected());

        body.r("totalQuestions", totalQuestions);
        body.r("correctMarks", correctMarks);
        body.r("incorrectMarks", incorrectMarks);
        body.r("maxMarks", maxMarks);
        if(isLoggedIn()){
            body.r("isDiyBatch", AppConstants.TriState.YES.getValue());
        }

        f_2 attachmentsArray = new f_2();
        // questionFileArrayList must be non-null. An empty list sends an empty attachments array.
        for(Attachment questionFile : questionFileArrayList){
            j_2 attachmentsBody = new j_2();
            attachmentsBody.s("attachment", questionFile.getUrl());
            attachmentsBody.s("fileName", questionFile.getFileName());
            attachmentsBody.s("type", questionFile.getFormat());
            attachmentsArray.p(attachmentsBody);
        }
        body.p("attachments", attachmentsArray);
        return body;
    }

    public final j_2 buildTestBody(TestBaseModel model, ArrayList<TestSections> sections, int totalMarks) {
        j_2 body = new j_2();

        // Any type other than Online is labelled with Offline's lowercased enum name.
        body.s("testType", model.getTestType() == AppConstants.TestMode.Online.getValue() ?
                AppConstants.TestMode.Online.toString().toLowerCase() : AppConstants.TestMode.Offline.toString().toLowerCase());

        // Logged in with a non-empty cmsTestId sends cmsTestId and isDiyBatch. Otherwise an Online
        // test sends its batchTestId under "testId".
        if(isLoggedIn() && ViewUtils.isNotEmpty(model.getCmsTestId())){
            body.s("cmsTestId", model.getCmsTestId());
            body.r("isDiyBatch", AppConstants.TriState.YES.getValue());
        }
        else if(model.getTestType()==AppConstants.TestMode.Online.getValue()){
            body.r("testId", model.getBatchTestId());
        }
        body.s("batchCode", model.getBatchCode());

        // Offline sends the name. Online from CLP_CMS or TB_CMS sends start time, attempts and
        // result time. Other online sources send none of these.
        if(model.getTestType() == AppConstants.TestMode.Offline.getValue()){
            body.s("testName", model.getTestName());
        }

        else if(model.getOnlineTestType()==AppConstants.TestSource.CLP_CMS.getValue() ||
                model.getOnlineTestType()==AppConstants.TestSource.TB_CMS.getValue()) {
            body.s("startTestTime", formatDateTime(model.getStartTime()));
            body.r("numberOfAttempts", model.getNumberOfAttempts());
            body.s("resultVisibilityTime", formatDateTime(model.getResultTime()));
        }

        body.r("isResultVisible", model.getResultCheck());
        body.r("isAllSelected", model.getIsAllSelected());

        try {
            body.p("selectedIdArray", buildIdArray(model.getSelectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            body.p("unselectedIdArray", buildIdArray(model.getUnselectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // testTime is the end time for Online tests and the start time for all others.
        body.s("testTime", model.getTestType()==AppConstants.TestMode.Online.getValue()?formatDateTime(model.getEndTime())
                :formatDateTime(model.getStartTime()));

        // The boolean is sent as 1 or 0.
        body.r("sendSMS", model.getSendSMS() ? 1 : 0);
        body.r("isResultViaSms", model.getResultSMS());

        // A null or empty list leaves out the "sections" key.
        if(sections!=null && !sections.isEmpty()){
            f_2 sectionsArray = new f_2();
            for(TestSections section : sections){
                j_2 sectionBody = new j_2();
                sectionBody.r("marks", section.getMaxMarks());
                sectionBody.s("name", section.getSectionName());
                sectionsArray.p(sectionBody);
            }
            body.p("sections", sectionsArray);
        }

        // YES needs non-null sections and an Offline test. An empty but non-null list still gives
        // YES while "sections" is absent.
        AppConstants.TriState isSectionEnabled = (sections != null && model.getTestType()==AppConstants.TestMode.Offline.getValue()) ? AppConstants.TriState.YES : AppConstants.TriState.NO;
        body.r("isSectionEnabled", isSectionEnabled.getValue());

        // -1 means leave totalMarks out. Every other value, including 0, is sent.
        if(totalMarks!=-1){
            body.r("totalMarks", totalMarks);
        }

        return body;
    }

}
