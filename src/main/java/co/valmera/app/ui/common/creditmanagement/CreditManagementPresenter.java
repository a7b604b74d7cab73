/*
 * Pages through the coin history and redeems coins, keeping three pieces of paging state: the next
 * page number, an in-flight flag and whether the server reported more entries. Each
 * loadCreditsHistory call fetches one page on the io scheduler and, on the ui scheduler, pushes
 * the redeem rules and that page's entries to the view. The view can consult isLoadingPaginated
 * and hasMoreEntries before asking for the next page, and resetPaging returns to the first page.
 * Failures from either request clear the in-flight flag and go through the shared handleError
 * path.
 */
package co.valmera.app.ui.common.creditmanagement;

import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/** Pages through the user's coin history and redeems coins for SMS credits. */
public class CreditManagementPresenter<V extends MyVideosViewModel> extends BasePresenter<V> {

    /**
     * Pages are 1-based. The number advances only after a page arrives, so a failed request leaves
     * the same page to be asked for again.
     */
    private int page = 1;
    private boolean loading;
    /**
     * Starts true so the first page is always asked for. After that it mirrors the hasMore flag of
     * the latest response.
     */
    private boolean hasMore = true;

    @Inject
    public CreditManagementPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    /**
     * Lets the view raise or clear the flag that isLoadingPaginated reports.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoadingPaginated() {
        return loading;
    }

    public boolean hasMoreEntries() {
        return hasMore;
    }

    /**
     * Restores the first-page state. It leaves the in-flight flag and the view's rows untouched.
     */
    public void resetPaging() {
        page = 1;
        hasMore = true;
    }

    /** A guest holds no coins, so has nothing to redeem or ask about here. */
    public boolean isHelpButtonHidden() {
        return isGuestUser();
    }

    /** Tutors and students redeem the coins they hold here (students earn them by completing tests); other users ask for help. */
    public boolean hasScanOrPayPermission() {
        return isTutor() || isStudent();
    }

    public OrganizationDetails getOrgDetails() {
        return getOrganizationDetails();
    }

    public void loadCreditsHistory() {
        // Raised before subscribing, so a second call made while this request is pending sees
        // isLoadingPaginated return true.
        loading = true;
        getCompositeDisposable().add(getDataManager().getCreditsHistory(page)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(model -> {
                    // Paging state advances even if the view has detached, so the next call
                    // continues from the following page. For example, once page 1 arrives, page
                    // becomes 2.
                    page++;
                    hasMore = model.isHasMore();
                    if (!isViewAttached()) return;
                    getMvpView().setRedeemInfo(model.getMinCoinsToRedeem(), model.getRedeemPercent());
                    getMvpView().showCreditsHistory(model.getTotalCoins(), model.getCreditsHistory());
                }, this::onError));
    }

    public void redeemCoins(int coins) {
        JsonObject body = new JsonObject();
        // The request body is the single JSON object {"coins": n}.
        body.addProperty("coins", coins);
        getCompositeDisposable().add(getDataManager().redeemCoins(body)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                }, this::onError));
    }

    private void onError(Throwable throwable) {
        loading = false;
        if (!isViewAttached()) return;
        // Only RetrofitException details reach handleError. Any other throwable is passed on as
        // null.
        handleError(throwable instanceof RetrofitException ? (RetrofitException) throwable : null, null, null);
    }
}
