/*
 * Drives the paid fee list on top of FeeListPresenter's paging. fetchPaidTransactions requests the
 * next "paid" page, and fetchPaidSummary requests the totals for the same dates, batches, search
 * and tutor. Progress is shown before a page request. It is hidden when the page arrives or,
 * through the overridden onLoadError, on any failure of these loads.
 */
package co.valmera.app.ui.tutor.feemanagement.paid;

import java.util.HashSet;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.ui.tutor.feemanagement.FeeListPresenter;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/** Paid instalments with the totals paid in cash and online. */
public class PaidPresenter<V extends PaidView> extends FeeListPresenter<V> {

    @Inject
    public PaidPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    /** The tutor picked in the fee screen, -1 for the signed-in user. */
    public int getTutorId() {
        return getDataManager().getCaretakerTutorId();
    }

    public boolean hasMoreData() {
        return hasMoreItems();
    }

    /** Only tutors see students' names, so only they search by name. */
    public boolean canSearchByName() {
        return isTutor();
    }

    public String[] getRequestedPermissions(String... permissions) {
        return permissions;
    }

    public void fetchBatches(int tutorId) {
        // Passes the batch list straight to the view; the base method skips it once the view has
        // detached.
        fetchBatchList(batches -> getMvpView().setBatches(batches));
    }

    public void fetchPaidSummary(String startDate, String endDate, int tutorId, HashSet<Integer> batchIds) {
        getCompositeDisposable().add(getDataManager()
                .getPaidSummary(startDate, endDate, joinIds(batchIds), getSearchQuery(), tutorQuery())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(summary -> {
                    if (isViewAttached()) getMvpView().showPaidSummary(summary);
                }, this::onLoadError));
    }

    public void fetchPaidTransactions(String startDate, String endDate, int tutorId, HashSet<Integer> batchIds) {
        getMvpView().showProgress();
        fetchPage("paid", startDate, endDate, batchIds, transactions -> {
            getMvpView().hideProgress();
            getMvpView().showTransactions(transactions);
        });
    }

    @Override
    protected void onLoadError(Throwable throwable) {
        // Hides this screen's own progress first; the base then hides the general loading and
        // reports the error.
        if (isViewAttached()) getMvpView().hideProgress();
        super.onLoadError(throwable);
    }
}
