/*
 * Builds the JSON request bodies for creating a test or a practice test and sends them through
 * DataManager. It also loads batch settings and subjects for the create-test view. Every request
 * subscribes on the io scheduler, delivers its result on the ui scheduler and is added to the
 * shared CompositeDisposable. Each success handler stops early if the view has detached. The
 * assign-test and subject-fetch error handlers store their arguments in a Bundle under a tag.
 * handleApiError reads those tags back and repeats the call, while the other error handlers use
 * tags that it does not match.
 */
package co.valmera.app.ui.tutor.createtest;

import android.os.Bundle;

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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.reactivex.Single;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.utils.DateUtils2;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

public class CreateTestPresenter<V extends CreateTestMvpView> extends BasePresenter<V> implements CreateTestMvpPresenter<V> {

    @Inject
    public CreateTestPresenter(DataManager mDataManager, SchedulerProvider mSchedulerProvider, CompositeDisposable mCompositeDisposable) {
        super(mDataManager, mSchedulerProvider, mCompositeDisposable);
    }

    /**
     * Stores the original model so that the "Assign_Test_API" retry in handleApiError can resubmit
     * it; loading is hidden only after handleError runs.
     */
    private void onAssignTestError(TestBaseModel model, Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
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
        // The view is told about the test only when data, web view URL and batch test id are all
        // present; testId itself is not checked, and otherwise only the loader is hidden.
        if(response.getData()!=null && response.getData().getWebViewUrl()!=null && response.getData().getBatchTestId()!=null){
            getMvpView().showPracticeTest(response.getData().getWebViewUrl(), response.getData().getBatchTestId(), response.getData().getTestId());
        }
    }

    private void onUpdatePracticeTestError(Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
        Bundle extras = new Bundle();
        if (throwable instanceof RetrofitException) {
            // handleApiError has no branch for this tag, and the bundle is empty, so this error
            // never leads to a retry.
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
            // Null extras and an empty tag match no branch in handleApiError.
            handleError((RetrofitException) throwable, null, "");
        }
    }

    @Override
    public int getQuestionCount() {
        return getDataManager().getUserId();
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
        return getDataManager().getUserName();
    }

    @Override
    public void createPracticeTest(ArrayList<Attachment> questionFileArrayList, TestBaseModel model, Double correctMarks, Double incorrectMarks, Double maxMarks, int totalQuestions) {
        getMvpView().showLoading();
        // Passes 0 for both batchTestId and testId, so the built body never contains those two
        // keys.
        getCompositeDisposable().add(getDataManager().createPracticeTest(getDataManager().getAccessToken(), buildPracticeTestBody(questionFileArrayList, model, correctMarks, incorrectMarks, maxMarks, totalQuestions, 0, 0))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onPracticeTestCreated, this::onUpdatePracticeTestError));
    }

    private void onSubjectsLoaded(NameIdModel response) throws Exception {
        if(!isViewAttached()){
            return;
        }
        // fetchSubjects shows no loader, so none is hidden here.
        getMvpView().showSubjects(response.getData().getList());
    }

    private void onSubjectsError(int courseId, Throwable throwable) throws Exception {
        if(!isViewAttached()){
            return;
        }
        Bundle extras = new Bundle();
        // The batch id is saved under PARAM_BATCH_ID for the FETCH_SUBJECTS_API retry.
        extras.putInt("PARAM_BATCH_ID", courseId);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, extras, "FETCH_SUBJECTS_API");
        }
    }

    @Override
    public void fetchSubjects(int batchId, int subjectId) {
        // DataManager.getSubjects takes subjectId before batchId, the reverse of this method's
        // parameter order.
        getCompositeDisposable().add(getDataManager().getSubjects(getDataManager().getAccessToken(), subjectId, batchId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(this::onSubjectsLoaded, throwable -> onSubjectsError(batchId, throwable)));
    }

    @Override
    public void handleApiError(Bundle extras, String tag) {
        if(tag.equals("Assign_Test_API")) {
            // The retry passes null sections and -1 total marks, so assignTest may choose a
            // different endpoint and body than the first attempt did.
            assignTest((TestBaseModel) extras.getParcelable("param_test"), null, -1);
        }
        else if(tag.equals("FETCH_SUBJECTS_API")){
            // The retry keeps the batch id but sends -1 as the subject id.
            fetchSubjects(extras.getInt("PARAM_BATCH_ID"), -1);
        }
    }

    private void onTestAssigned(TestBaseModel model, CreateTestOkModel response) throws Exception {

        if(!isViewAttached()){
            return;
        }
        getMvpView().hideLoading();
        // The passed model is cloned and the clone gets the server's batch test id, so the
        // caller's model is not modified here.
        TestBaseModel updatedTestModel = (TestBaseModel) model.clone();
        updatedTestModel.setBatchTestId(response.getCreateTest().getBatchTestId());
        getMvpView().showTestAssigned(updatedTestModel,response.getCreateTest().getAppShareabilityData());
    }

    public final String formatDateTime(String dateTime) {
        // Converts from the DateUtils2 date-time pattern into the "yyyy-MM-dd HH:mm:ss" form
        // written into request bodies.
        return DateUtils2.INSTANCE.convertDateFormat(dateTime, DateUtils2.INSTANCE.getDateTimePattern(), "yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public void assignTest(TestBaseModel testModel, ArrayList<TestSections> sections, int totalMarks) {
        getMvpView().showLoading();

        // Users who are not logged in, and practice tests, go to createTest with no sections and
        // totalMarks -1. Everything else goes to createSectionedTest. For example, a logged-in
        // offline test with two sections and 100 marks takes the sectioned endpoint, and its body
        // has both sections, isSectionEnabled YES and totalMarks 100.
        Single<CreateTestOkModel> observable = (!isLoggedIn() || testModel.getTestType() == AppConstants.TestMode.Practice.getValue()) ?  getDataManager().createTest(getDataManager().getAccessToken(), buildTestBody(testModel, null, -1))
                : getDataManager().createSectionedTest(getDataManager().getAccessToken(), buildTestBody(testModel, sections, totalMarks));

        getCompositeDisposable().add(observable.subscribeOn(getSchedulerProvider().io())
                        .observeOn(getSchedulerProvider().ui())
                        .subscribe(okModel -> onTestAssigned(testModel, okModel) , throwable -> onAssignTestError(testModel, throwable)));
    }

    /**
     * Ids are sent as strings, so [3, 17] becomes ["3","17"]; a null list throws, and the callers
     * catch that and leave the key out.
     */
    public final JsonArray buildIdArray(ArrayList<Integer> ids) {
        JsonArray selectedIdsJson = new JsonArray();
        for (Integer id : ids) {
            selectedIdsJson.add(String.valueOf(id));
        }
        return selectedIdsJson;
    }

    public final JsonObject buildPracticeTestBody(ArrayList<Attachment> questionFileArrayList, TestBaseModel model, Double correctMarks, Double incorrectMarks, Double maxMarks, int totalQuestions, int batchTestId, int testId) {
        JsonObject body = new JsonObject();
        // Both ids are included only when both are non-zero; if either is 0, neither key is
        // written.
        if(batchTestId!=0 && testId!=0) {
            body.addProperty("batchTestId", batchTestId);
            body.addProperty("testId", testId);
        }
        body.addProperty("batchId", model.getBatchId());

        try {
            body.add("selectedIdArray", buildIdArray(model.getSelectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            body.add("unselectedIdArray", buildIdArray(model.getUnselectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        body.addProperty("isAllSelected", model.getIsAllSelected());

        body.addProperty("totalQuestions", totalQuestions);
        body.addProperty("correctMarks", correctMarks);
        body.addProperty("incorrectMarks", incorrectMarks);
        body.addProperty("maxMarks", maxMarks);
        if(isLoggedIn()){
            // isDiyBatch is added only for logged-in users; otherwise the key is absent.
            body.addProperty("isDiyBatch", AppConstants.TriState.YES.getValue());
        }

        JsonArray attachmentsArray = new JsonArray();
        // questionFileArrayList must not be null; an empty list still produces an empty
        // attachments array.
        for(Attachment questionFile : questionFileArrayList){
            JsonObject attachmentsBody = new JsonObject();
            attachmentsBody.addProperty("attachment", questionFile.getUrl());
            attachmentsBody.addProperty("fileName", questionFile.getFileName());
            attachmentsBody.addProperty("type", questionFile.getFormat());
            attachmentsArray.add(attachmentsBody);
        }
        body.add("attachments", attachmentsArray);
        return body;
    }

    public final JsonObject buildTestBody(TestBaseModel model, ArrayList<TestSections> sections, int totalMarks) {
        JsonObject body = new JsonObject();

        // Only Online maps to "online"; every other test type, practice included, is sent as
        // "offline".
        body.addProperty("testType", model.getTestType() == AppConstants.TestMode.Online.getValue() ?
                AppConstants.TestMode.Online.toString().toLowerCase() : AppConstants.TestMode.Offline.toString().toLowerCase());

        // A logged-in user with a non-empty CMS test id sends cmsTestId plus isDiyBatch. Otherwise
        // only online tests send testId, and it is taken from the model's batch test id.
        if(isLoggedIn() && ViewUtils.isNotEmpty(model.getCmsTestId())){
            body.addProperty("cmsTestId", model.getCmsTestId());
            body.addProperty("isDiyBatch", AppConstants.TriState.YES.getValue());
        }
        else if(model.getTestType()==AppConstants.TestMode.Online.getValue()){
            body.addProperty("testId", model.getBatchTestId());
        }
        body.addProperty("batchCode", model.getBatchCode());

        // Offline tests send only a name; any other type sends start time, attempts and result
        // time only when its online source is CLP_CMS or TB_CMS.
        if(model.getTestType() == AppConstants.TestMode.Offline.getValue()){
            body.addProperty("testName", model.getTestName());
        }

        else if(model.getOnlineTestType()==AppConstants.TestSource.CLP_CMS.getValue() ||
                model.getOnlineTestType()==AppConstants.TestSource.TB_CMS.getValue()) {
            body.addProperty("startTestTime", formatDateTime(model.getStartTime()));
            body.addProperty("numberOfAttempts", model.getNumberOfAttempts());
            body.addProperty("resultVisibilityTime", formatDateTime(model.getResultTime()));
        }

        body.addProperty("isResultVisible", model.getResultCheck());
        body.addProperty("isAllSelected", model.getIsAllSelected());

        try {
            body.add("selectedIdArray", buildIdArray(model.getSelectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            body.add("unselectedIdArray", buildIdArray(model.getUnselectedIds()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Online tests use the end time as testTime, while all other types use the start time.
        body.addProperty("testTime", model.getTestType()==AppConstants.TestMode.Online.getValue()?formatDateTime(model.getEndTime())
                :formatDateTime(model.getStartTime()));

        // The boolean is sent as 1 or 0 here, while isResultViaSms is written as the model returns
        // it.
        body.addProperty("sendSMS", model.getSendSMS() ? 1 : 0);
        body.addProperty("isResultViaSms", model.getResultSMS());

        if(sections!=null && !sections.isEmpty()){
            JsonArray sectionsArray = new JsonArray();
            for(TestSections section : sections){
                JsonObject sectionBody = new JsonObject();
                sectionBody.addProperty("marks", section.getMaxMarks());
                sectionBody.addProperty("name", section.getSectionName());
                sectionsArray.add(sectionBody);
            }
            body.add("sections", sectionsArray);
        }

        // Sections count as enabled only for offline tests with a non-null sections list, even an
        // empty one, which adds no sections array.
        AppConstants.TriState isSectionEnabled = (sections != null && model.getTestType()==AppConstants.TestMode.Offline.getValue()) ? AppConstants.TriState.YES : AppConstants.TriState.NO;
        body.addProperty("isSectionEnabled", isSectionEnabled.getValue());

        // -1 means no total, and then the key is left out.
        if(totalMarks!=-1){
            body.addProperty("totalMarks", totalMarks);
        }

        return body;
    }

}
