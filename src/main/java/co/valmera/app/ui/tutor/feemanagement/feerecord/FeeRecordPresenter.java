/*
 * Keeps the new fee record form's choices in memory across its screens and talks to the server
 * only to change the tutor's EzEMI setting. The getters and setters store and return the same
 * references, so a list the view gets and edits is the presenter's own. updateEzEmiSetting shows
 * loading and posts the change. On success it hides loading and calls fetchFeeSettings with the
 * same tutor id; a failure hides loading and goes to handleError. Both callbacks do nothing once
 * the view has detached.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import javax.inject.Inject;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.analytics.Analytics;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/** Holds the new fee record's choices (students, structure, joining date) and the tutor's EzEMI setting. */
public class FeeRecordPresenter<V extends FeeRecordView> extends BasePresenter<V> {

    private Calendar joiningDate;
    private FeeStructure feeStructure;
    private ArrayList<FeeStructure> selectableStructures;
    /**
     * Both student lists start empty rather than null, so the form can read them before any
     * selection; a setter may still replace them.
     */
    private ArrayList<StudentBaseModel> selectedStudents = new ArrayList<>();
    private ArrayList<StudentBaseModel> deselectedStudents = new ArrayList<>();
    private int isAllSelected;
    private String filterString;

    @Inject
    public FeeRecordPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    /** The tutor picked in the fee screen, -1 for the signed-in user. */
    public int getTutorId() {
        return getDataManager().getCaretakerTutorId();
    }

    public Calendar getJoiningDate() {
        return joiningDate;
    }

    public void setJoiningDate(Calendar joiningDate) {
        this.joiningDate = joiningDate;
    }

    public FeeStructure getFeeStructure() {
        return feeStructure;
    }

    public void setFeeStructure(FeeStructure feeStructure) {
        this.feeStructure = feeStructure;
    }

    public ArrayList<FeeStructure> getSelectableStructures() {
        return selectableStructures;
    }

    public void setSelectableStructures(ArrayList<FeeStructure> selectableStructures) {
        this.selectableStructures = selectableStructures;
    }

    public ArrayList<StudentBaseModel> getSelectedStudents() {
        return selectedStudents;
    }

    public void setSelectedStudents(ArrayList<StudentBaseModel> selectedStudents) {
        this.selectedStudents = selectedStudents;
    }

    public ArrayList<StudentBaseModel> getDeselectedStudents() {
        return deselectedStudents;
    }

    public void setDeselectedStudents(ArrayList<StudentBaseModel> deselectedStudents) {
        this.deselectedStudents = deselectedStudents;
    }

    public int getIsAllSelected() {
        return isAllSelected;
    }

    public void setIsAllSelected(int isAllSelected) {
        this.isAllSelected = isAllSelected;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public boolean shouldShowHelpVideo() {
        return isTutor();
    }

    public void onEzEmiInfoClicked(String source) {
        Analytics.trackEvent("EZ_EMI_INFO_CLICKED", Collections.singletonMap("source", source), ValmeraApplication.context);
    }

    /** Turns the tutor's EzEMI service on or off, then reloads the settings so the form shows the new state. */
    public void updateEzEmiSetting(int feeSettingsId, int ezEmiAvailable, int tutorId) {
        JsonObject body = new JsonObject();
        // The body carries the settings row id and the new flag, e.g. id 12 and flag 0 give
        // {"id":12,"ezEMIAvailable":0}.
        body.addProperty("id", feeSettingsId);
        body.addProperty("ezEMIAvailable", ezEmiAvailable);
        // showLoading is called on the view directly, so this must only be called while the view
        // is attached.
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .updateFeeSettings(getDataManager().getAccessToken(), body, tutorId == -1 ? null : tutorId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    if (!isViewAttached()) return;
                    getMvpView().hideLoading();
                    // The reload uses the same tutorId, so the form refreshes the settings of the
                    // tutor it just changed.
                    fetchFeeSettings(tutorId);
                }, throwable -> {
                    if (!isViewAttached()) return;
                    getMvpView().hideLoading();
                    // Errors that are not RetrofitException still reach handleError, with null in
                    // place of the exception.
                    handleError(throwable instanceof RetrofitException ? (RetrofitException) throwable : null, null, null);
                }));
    }
}
