/*
 * Drives the fee record screen: it holds the record, an instalment list and a select-all flag set
 * by the view, and it loads, updates, creates or deletes the record on the server through the
 * DataManager. Each request first shows loading, runs on the io scheduler, is observed on the ui
 * scheduler and is added to the composite disposable. Its success or error callback returns early
 * once the view is detached. Error callbacks pass the caretaker id and an API name to handleError,
 * and handleApiError uses those same names to re-run the matching request. The amount getters
 * derive paid, due and unpaid totals for the view.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments;

import android.os.Bundle;
import android.text.TextUtils;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.data.model.payments.feerecord.FeeRecordModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.AppConstants;

import com.google.gson.Gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;

import co.valmera.app.data.model.payments.feerecord.FeeRecordResponse;

import co.valmera.app.utils.rx.SchedulerProvider;

public class FeeRecordPresenter<V extends FeeRecordMvpView> extends BasePresenter<V> implements FeeRecordMvpPresenter<V> {

    /**
     * Read only by getUnpaidInstalmentsAmount. The request builders iterate feeRecord's own
     * instalments instead, so this list matters for requests only if the caller sets it to the
     * same list.
     */
    public ArrayList<FeeRecordInstalment> instalments;
    public boolean selectAll;
    /**
     * Must be set before fetch, update, delete, create or any amount getter, because each of them
     * reads this record's id, amounts or local selections.
     */
    public FeeRecord feeRecord;

    @Inject
    public FeeRecordPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, io.reactivex.disposables.CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public boolean isAllSelected() {
        return selectAll;
    }

    @Override
    public ArrayList<FeeRecordInstalment> getInstalments() {
        return instalments;
    }

    @Override
    public FeeRecord getFeeRecord() {
        return feeRecord;
    }

    @Override
    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    @Override
    public void setFeeRecord(FeeRecord feeRecord) {
        this.feeRecord = feeRecord;
    }

    @Override
    public void setInstalments(ArrayList<FeeRecordInstalment> instalments) {
        this.instalments = instalments;
    }

    @Override
    public void fetchFeeRecord(int caretakerId) {
        getMvpView().showLoading();
        // -1 means the request is not made on behalf of a caretaker tutor
        getCompositeDisposable().add(getDataManager()
                .getFeeRecord(getDataManager().getAccessToken(), feeRecord.getId(), caretakerId == -1 ? null : caretakerId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(feeRecordModel -> onFeeRecordFetched(feeRecordModel), throwable -> onFeeRecordFetchError(caretakerId, throwable)));
    }

    /**
     * Sets the new record before refreshRecord so the view reads the fetched values when it
     * redraws.
     */
    private void onFeeRecordFetched(FeeRecordModel feeRecordModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        setFeeRecord(feeRecordModel.getFeeRecord());
        getMvpView().hideLoading();
        getMvpView().refreshFeeRecord();
    }

    private void onFeeRecordFetchError(int caretakerId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        getMvpView().showEmptyState();
        // The original caretakerId, including -1, is saved so that a retry through handleApiError
        // repeats the same request with the same caretaker choice.
        Bundle args = new Bundle();
        args.putInt("CARETAKER_TUTOR_ID", caretakerId);
        // The cast requires every failure from the data layer to be a RetrofitException; any other
        // throwable type raises a ClassCastException here instead of reaching handleError.
        handleError((RetrofitException) throwable, args, "Get_Fee_Record_API");
    }

    @Override
    public void updateFeeRecord(int caretakerId) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .updateFeeRecord(getDataManager().getAccessToken(), buildUpdateRequest(), caretakerId == -1 ? null : caretakerId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(feeRecordResponse -> onFeeRecordUpdated(feeRecordResponse), throwable -> onFeeRecordUpdateError(caretakerId, throwable)));
    }

    private void onFeeRecordUpdated(FeeRecordResponse feeRecordResponse) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().showMessage(R.string.record_updated_successfully);
        getMvpView().hideLoading();
        getMvpView().closeScreen();
    }

    private void onFeeRecordUpdateError(int caretakerId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        Bundle args = new Bundle();
        args.putInt("CARETAKER_TUTOR_ID", caretakerId);
        handleError((RetrofitException) throwable, args, "Update_Fee_Record_API");
    }


    @Override
    public void deleteFeeRecord(int caretakerId) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .deleteFeeRecord(getDataManager().getAccessToken(), feeRecord.getId(), caretakerId == -1 ? null : caretakerId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onFeeRecordDeleted(baseResponseModel), throwable -> onDeleteFeeRecordError(caretakerId, throwable)));
    }

    private void onFeeRecordDeleted(BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().showMessage(R.string.record_deleted_successfully);
        getMvpView().hideLoading();
        getMvpView().closeScreen();

    }

    private void onDeleteFeeRecordError(int caretakerId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        Bundle args = new Bundle();
        args.putInt("CARETAKER_TUTOR_ID", caretakerId);
        handleError((RetrofitException) throwable, args, "Delete_Fee_Record_API");
    }

    @Override
    public void handleApiError(Bundle args, String apiName) {
        if (apiName != null) {
            switch (apiName) {
                case "Get_Fee_Record_API":
                    fetchFeeRecord(args.getInt("CARETAKER_TUTOR_ID"));
                    break;
                case "Update_Fee_Record_API":
                    updateFeeRecord(args.getInt("CARETAKER_TUTOR_ID"));
                    break;
                case "Create_Fee_Record_API":
                    createFeeRecord(args.getInt("CARETAKER_TUTOR_ID"));
                    break;
                case "Delete_Fee_Record_API":
                    deleteFeeRecord(args.getInt("CARETAKER_TUTOR_ID"));
                    break;
            }
        }
    }

    @Override
    public double getPaidAmountWithTax() {
        if (feeRecord.getTaxType() == AppConstants.TaxType.FEES_EXCLUDING_TAX.getValue()) {
            return feeRecord.getDiscountedAmountPaid() + (feeRecord.getDiscountedAmountPaid() * getTaxRate() / 100.0);
        }
        return feeRecord.getDiscountedAmountPaid();
    }

    @Override
    public double getDueAmount() {
        return feeRecord.getDiscountedAmount() - feeRecord.getDiscountedAmountPaid();
    }

    @Override
    public double getUnpaidInstalmentsAmount() {
        double unpaidAmount = 0.0;
        for (FeeRecordInstalment instalment : instalments) {
            // Only instalments marked NO count; YES or any other tri-state value is left out.
            if (instalment.getIsPaid() == AppConstants.TriState.NO.getValue()) {
                unpaidAmount += instalment.getDiscountedAmount();
            }
        }
        return unpaidAmount;
    }

    /**
     * Builds the JSON body for an update from feeRecord: id, discount, discounted amount, handling
     * fee payer, and one object per instalment.
     */
    public final JsonObject buildUpdateRequest() {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("id", feeRecord.getId());
        requestBody.addProperty("discount", feeRecord.getDiscount());
        requestBody.addProperty("amount", feeRecord.getDiscountedAmount());
        requestBody.addProperty("handlingFeePayerType", feeRecord.getHandlingFeePayerType());

        JsonArray instalmentArray = new JsonArray();
        for (FeeRecordInstalment instalment : feeRecord.getInstalments()) {
            JsonObject instalmentBody = new JsonObject();
            // An id of 0 is sent without id and isPaid; instalments with a non-zero id carry both.
            if (instalment.getId() != 0) {
                instalmentBody.addProperty("id", instalment.getId());
                instalmentBody.addProperty("isPaid", instalment.getIsPaid());
            }
            instalmentBody.addProperty("instalmentAmount", instalment.getDiscountedAmount());
            // Remarks are left out of the body when null or empty.
            if (!TextUtils.isEmpty(instalment.getRemarks())) {
                instalmentBody.addProperty("remarks", instalment.getRemarks());
            }
            instalmentBody.addProperty("dueDate", instalment.getDueDate());
            instalmentBody.addProperty("isActive", instalment.getIsActive());
            instalmentBody.addProperty("ezEMIActive", instalment.getEzEMIActive());
            instalmentArray.add(instalmentBody);
        }
        requestBody.add("instalments", instalmentArray);
        return requestBody;

    }

    /**
     * Builds the JSON body for a new record from the structure id, the locally chosen students and
     * filter, pricing fields and the instalment plan.
     */
    public final JsonObject buildCreateRequest() {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("structureId", feeRecord.getStructureId());
        JsonArray studentIds = new JsonArray();
        // Explicitly selected students are sent as a flat array of student ids.
        for (StudentBaseModel baseModel : feeRecord.getLocalSelectedStudents()) {
            studentIds.add(baseModel.getStudentId());
        }
        requestBody.add("studentId", studentIds);

        // The locally stored filter string must be a JSON array, because Gson parses it into
        // JsonArray.
        requestBody.add("filterBatchIds", new Gson().fromJson(feeRecord.getLocalFilterString(), JsonArray.class));
        requestBody.addProperty("isAllSelected", feeRecord.getLocalIsAllSelected());

        // Deselected students go in unselectedIdArr, sent next to the isAllSelected flag.
        JsonArray deselectedStudents = new JsonArray();
        for (StudentBaseModel baseModel : feeRecord.getLocalDeselectedStudents()) {
            deselectedStudents.add(baseModel.getStudentId());
        }
        requestBody.add("unselectedIdArr", deselectedStudents);
        requestBody.addProperty("name", feeRecord.getName());
        requestBody.addProperty("handlingFeePayerType", feeRecord.getHandlingFeePayerType());
        // A gst type of -1 leaves gstinType out of the body entirely.
        if (feeRecord.getGstType() != -1) {
            requestBody.addProperty("gstinType", feeRecord.getGstType());
        }
        requestBody.addProperty("discount", feeRecord.getDiscount());
        requestBody.addProperty("amount", feeRecord.getDiscountedAmount());
        requestBody.addProperty("dateOfJoining", feeRecord.getDateOfJoining());
        JsonArray instalments = new JsonArray();
        // Instalments here carry no id or isPaid, unlike in the update body.
        for (FeeRecordInstalment instalment : feeRecord.getInstalments()) {
            JsonObject instalmentBody = new JsonObject();
            instalmentBody.addProperty("instalmentAmount", instalment.getDiscountedAmount());
            if (!TextUtils.isEmpty(instalment.getRemarks())) {
                instalmentBody.addProperty("remarks", instalment.getRemarks());
            }
            instalmentBody.addProperty("dueDate", instalment.getDueDate());
            instalmentBody.addProperty("isActive", instalment.getIsActive());
            instalmentBody.addProperty("ezEMIActive", instalment.getEzEMIActive());
            instalments.add(instalmentBody);
        }
        requestBody.add("instalments", instalments);
        return requestBody;
    }

    /**
     * If the response holds nested data, the view opens that created record. Otherwise it shows a
     * success message and closes.
     */
    private void onFeeRecordCreated(FeeRecordResponse feeRecordResponse) throws Exception {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideLoading();
        // Both levels are null-checked, so a response without nested data takes the
        // message-and-close path instead of failing.
        if (feeRecordResponse.getData() != null && feeRecordResponse.getData().getData() != null) {
            getMvpView().openCreatedRecord(feeRecordResponse.getData().getData());
        } else {
            getMvpView().showMessage(R.string.record_created_successfully);
            getMvpView().closeScreen();
        }

    }

    private void onFeeRecordCreateError(int caretakerId, Throwable throwable) throws Exception {
        if (!isViewAttached()) {
            return;
        }
        getMvpView().hideLoading();
        Bundle args = new Bundle();
        args.putInt("CARETAKER_TUTOR_ID", caretakerId);
        handleError((RetrofitException) throwable, args, "Create_Fee_Record_API");
    }

    @Override
    public void createFeeRecord(int caretakerId) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager().createFeeRecord(getDataManager().getAccessToken(), buildCreateRequest(), caretakerId == -1 ? null : caretakerId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(feeRecordResponse -> onFeeRecordCreated(feeRecordResponse), throwable -> onFeeRecordCreateError(caretakerId, throwable)));

    }
}
