/*
 * Keeps a growing list of wallet transactions, loaded from the server PAGE_SIZE at a time for the
 * history screen. fetchTransactions(true) restarts from page 1 and replaces the list, while
 * fetchTransactions(false) appends the next page. Each success posts a copy of the whole list
 * gathered so far. A scrolling list can use isLoading and hasMoreItems to decide when to ask for
 * more. The filterType set by the filter sheet is sent with each request.
 */
package co.valmera.app.ui.tutor.wallet;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.wallet.WalletTransaction;
import co.valmera.app.ui.base.BaseViewModel;
import co.valmera.app.ui.base.Resource;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;
import rebus.permissionutils.PermissionEnum;

/** Pages through the wallet's transactions, all of them or one type ("credit", "debit") the filter sheet picks. */
public class TransactionViewModel extends BaseViewModel {

    private static final int PAGE_SIZE = 20;

    private final DataManager dataManager;
    private final MutableLiveData<Resource<ArrayList<WalletTransaction>>> transactions = new MutableLiveData<>();
    private final ArrayList<WalletTransaction> loaded = new ArrayList<>();
    /**
     * loading is true from a request's start until its result or error arrives. page is the last
     * page loaded successfully, and 0 before any. totalCount is the server's count for the current
     * filter.
     */
    private boolean loading;
    private int page;
    private int totalCount;
    private String filterType;

    @Inject
    public TransactionViewModel(DataManager dataManager, SchedulerProvider schedulerProvider, Application application,
                                FirebaseMessaging firebaseMessaging, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable);
        this.dataManager = dataManager;
    }

    /** Every transaction loaded so far, first page first. */
    public LiveData<Resource<ArrayList<WalletTransaction>>> getTransactionsLiveData() {
        return transactions;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Example: with totalCount 45, two loaded pages hold 40 items, so this is true; after page 3
     * the list holds 45 and it turns false. Before any load both values are 0, so it is false.
     */
    public boolean hasMoreItems() {
        return loaded.size() < totalCount;
    }

    public PermissionEnum[] getPermissions(String... permissions) {
        return getPermissionArray(permissions);
    }

    public String getFilterType() {
        return filterType;
    }

    /** null shows every transaction. */
    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public void fetchTransactions(boolean fromTop) {
        // page advances only on success, so after a failed next-page request the same page number
        // is asked for again.
        int nextPage = fromTop ? 1 : page + 1;
        loading = true;
        // The loading resource carries no list, so observers get no data with it and must keep
        // what they already show.
        transactions.setValue(Resource.Companion.loading(null));
        getCompositeDisposable().add(dataManager.getWalletTransactions(filterType, nextPage, PAGE_SIZE)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(it -> {
                    loading = false;
                    page = nextPage;
                    totalCount = it.getTotalCount();
                    // Clearing here, rather than when the request starts, keeps the old list in
                    // place until the new first page arrives.
                    if (fromTop) loaded.clear();
                    loaded.addAll(it.getTransactions());
                    // A new list is posted so the observer never holds the same object this model
                    // keeps appending to.
                    transactions.setValue(Resource.Companion.success(new ArrayList<>(loaded)));
                }, e -> {
                    loading = false;
                    // On error the loaded items, page and totalCount stay as they were.
                    transactions.setValue(Resource.Companion.error(e, null));
                }));
    }
}
