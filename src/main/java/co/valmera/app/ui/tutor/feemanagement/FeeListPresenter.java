/*
 * Keeps one paged, searchable fee list's state and loads its pages and batch choices. Subclasses
 * call fetchPage with their list type. Each successful page advances page, records whether the
 * server has more, and hands the transactions to the view's callback only while the view is
 * attached. page, loading, hasMore and searchQuery are shared by every request the instance makes,
 * so a new search or filter needs resetPagination before the next fetchPage. Failures of either
 * load go through onLoadError, which subclasses may extend.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.MvpView;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/** Paging, search and the tutor shown, shared by the unpaid, upcoming and paid fee lists. */
public class FeeListPresenter<V extends MvpView> extends BasePresenter<V> {

    /**
     * Next page to request, starting at 1; it grows only after a page arrives.
     */
    private int page = 1;
    private boolean loading;
    private boolean hasMore = true;
    private String searchQuery;

    public FeeListPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    /**
     * Leaves searchQuery and loading as they are.
     */
    public void resetPagination() {
        page = 1;
        hasMore = true;
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasMoreItems() {
        return hasMore;
    }

    /** The tutor whose fees a tutor sees: the one picked in the fee screen, or null for the signed-in user. */
    public Integer tutorQuery() {
        int tutorId = getDataManager().getCaretakerTutorId();
        // A non-tutor always gets null. A tutor gets the stored id unless it is -1, so 42 gives 42
        // and -1 gives null.
        return isTutor() && tutorId != -1 ? tutorId : null;
    }

    public static String joinIds(HashSet<Integer> ids) {
        // Null or empty gives null; {3, 7} gives "3,7", in the set's iteration order.
        return ids == null || ids.isEmpty() ? null : TextUtils.join(",", ids);
    }

    /** Loads the next page of the list of the given type ("unpaid", "upcoming" or "paid"). */
    protected void fetchPage(String type, String startDate, String endDate, HashSet<Integer> batchIds,
                             Consumer<ArrayList<FeeTransaction>> onPage) {
        loading = true;
        getCompositeDisposable().add(getDataManager()
                .getFeeTransactions(type, startDate, endDate, joinIds(batchIds), searchQuery, page, tutorQuery())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(model -> {
                    loading = false;
                    // Page and hasMore change even if the view has gone, so a later fetch
                    // continues from the right page.
                    page++;
                    hasMore = model.isHasMore();
                    if (isViewAttached()) onPage.accept(model.getTransactions());
                }, throwable -> {
                    loading = false;
                    onLoadError(throwable);
                }));
    }

    protected void fetchBatchList(Consumer<List<BatchList>> onBatches) {
        getCompositeDisposable().add(getDataManager().getBatchList(null)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(model -> {
                    if (isViewAttached()) onBatches.accept(model.getData());
                }, this::onLoadError));
    }

    protected void onLoadError(Throwable throwable) {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        if (throwable instanceof RetrofitException) handleError((RetrofitException) throwable, null, null);
        else handleError(null, null, null);
    }
}
