/*
 * Presenter for the upcoming and unpaid fee lists. One flag, set by setUnpaid, chooses which of
 * the two the requests ask for. The summary and the transaction pages are requested with the same
 * date range, batch ids, search query and tutor query, while paging and the batch list are handled
 * by FeeListPresenter. Summary and reminder failures go to onLoadError. It also sends a fee
 * reminder for one transaction and gives the organisation tax rate that the adapter uses for
 * tutors.
 */
package co.valmera.app.ui.tutor.feemanagement.upcoming;

import com.google.gson.JsonObject;

import java.util.HashSet;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.DataManager;
import co.valmera.app.ui.tutor.feemanagement.FeeListPresenter;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/** Instalments still to be paid, with their total; the unpaid tab lists those past their due date. */
public class UpcomingPresenter<V extends UpcomingView> extends FeeListPresenter<V> {

    /**
     * False by default, so requests ask for upcoming instalments until setUnpaid(true) is called.
     */
    private boolean unpaid;

    @Inject
    public UpcomingPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    public void setUnpaid(boolean unpaid) {
        this.unpaid = unpaid;
    }

    private String type() {
        return unpaid ? "unpaid" : "upcoming";
    }

    public void fetchBatches(int userId) {
        fetchBatchList(batches -> getMvpView().onBatchesFetched(batches));
    }

    public void fetchUpcomingSummary(String startDate, String endDate, int userId, HashSet<Integer> batchIds) {
        getCompositeDisposable().add(getDataManager()
                .getUpcomingSummary(type(), startDate, endDate, joinIds(batchIds), getSearchQuery(), tutorQuery())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(summary -> {
                    // The summary is dropped if the view detached before the response came.
                    if (isViewAttached()) getMvpView().onSummaryFetched(summary);
                }, this::onLoadError));
    }

    public void fetchUpcomingTransactions(String startDate, String endDate, int userId, HashSet<Integer> batchIds) {
        getMvpView().showLoading();
        fetchPage(type(), startDate, endDate, batchIds, transactions -> {
            getMvpView().hideLoading();
            getMvpView().onTransactionsFetched(transactions);
        });
    }

    /** The organisation's tax rate in percent, 0 until the fee settings have been loaded. */
    public double getOrgTaxValue() {
        // A negative stored rate shows as 0; for example -1 becomes 0, while 18 stays 18.
        return Math.max(getDataManager().getTaxRate(), 0f);
    }

    public void sendReminder(int userFeeId, int transactionId, int userId) {
        JsonObject body = new JsonObject();
        body.addProperty("userFeeId", userFeeId);
        body.addProperty("transactionId", transactionId);
        getCompositeDisposable().add(getDataManager().sendFeeReminder(body, tutorQuery())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    // The toast is shown only while the view is still attached.
                    if (isViewAttached()) getMvpView().showToast(R.string.reminder_sent_successfully);
                }, this::onLoadError));
    }
}
