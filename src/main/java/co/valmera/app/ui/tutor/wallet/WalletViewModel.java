/*
 * Runs the wallet's server calls and publishes each call's state as a Resource in its own
 * LiveData. The loading state is set at once, and success or error follows on the UI scheduler.
 * Adding money takes two calls: createOrder posts the new order's id and amount, and after payment
 * fetchOrderStatus asks how that order ended. createWalletOrder instead spends from the balance.
 * Every subscription goes into the CompositeDisposable that BaseViewModel provides.
 */
package co.valmera.app.ui.tutor.wallet;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.wallet.WalletBalanceModel;
import co.valmera.app.data.model.wallet.WalletOrder;
import co.valmera.app.ui.base.BaseViewModel;
import co.valmera.app.ui.base.Resource;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;
import kotlin.Pair;

/**
 * The tutor's wallet: its balance, orders that add money to it (paid on the payment screen, then their status asked
 * for), and payments made from it. Written in Java so the screens may read its LiveData as getters or properties.
 */
public class WalletViewModel extends BaseViewModel {

    private final DataManager dataManager;
    private final MutableLiveData<Resource<WalletBalanceModel>> walletBalance = new MutableLiveData<>();
    private final MutableLiveData<Resource<Pair<String, Long>>> createOrder = new MutableLiveData<>();
    private final MutableLiveData<Resource<WalletOrder>> orderStatus = new MutableLiveData<>();
    private final MutableLiveData<Resource<BaseResponseModel>> walletPaymentDone = new MutableLiveData<>();
    /**
     * Once a status check starts, this holds 50 or 100 and keeps its last value between checks.
     */
    private final MutableLiveData<Integer> progress = new MutableLiveData<>();

    @Inject
    public WalletViewModel(DataManager dataManager, SchedulerProvider schedulerProvider, Application application,
                           FirebaseMessaging firebaseMessaging, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable);
        this.dataManager = dataManager;
    }

    public LiveData<Resource<WalletBalanceModel>> getWalletBalanceLiveData() {
        return walletBalance;
    }

    /** The order to pay: its id and its amount in paise. */
    public LiveData<Resource<Pair<String, Long>>> getCreateOrderLiveData() {
        return createOrder;
    }

    public LiveData<Resource<WalletOrder>> getOrderStatusLiveData() {
        return orderStatus;
    }

    public LiveData<Resource<BaseResponseModel>> getWalletPaymentDoneLiveData() {
        return walletPaymentDone;
    }

    /** How far the order status check has gone, 0 to 100. */
    public LiveData<Integer> getProgressLiveData() {
        return progress;
    }

    public void fetchWalletBalance() {
        // LiveData.setValue must run on the main thread, so these methods must be called from it;
        // results come back there through observeOn(ui).
        walletBalance.setValue(Resource.Companion.loading(null));
        getCompositeDisposable().add(dataManager.getWalletBalance()
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(it -> walletBalance.setValue(Resource.Companion.success(it)),
                        e -> walletBalance.setValue(Resource.Companion.error(e, null))));
    }

    /** An order that adds amount (rupees) to the wallet, which now holds balance. */
    public void createOrder(Double balance, Double amount) {
        createOrder.setValue(Resource.Companion.loading(null));
        JsonObject body = new JsonObject();
        // Only the amount goes into the request body, as a JSON number in rupees: an amount of
        // 250.0 sends {"amount":250.0}.
        body.addProperty("amount", amount);
        getCompositeDisposable().add(dataManager.createWalletOrder(body)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(it -> createOrder.setValue(Resource.Companion.success(new Pair<>(it.getOrderId(), it.getAmount()))),
                        e -> createOrder.setValue(Resource.Companion.error(e, null))));
    }

    public void fetchOrderStatus(String orderId) {
        orderStatus.setValue(Resource.Companion.loading(null));
        // 50 marks the request as sent, and 100 is set only when the status arrives.
        progress.setValue(50);
        getCompositeDisposable().add(dataManager.getWalletOrder(orderId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(it -> {
                    progress.setValue(100);
                    // Success here means the status call returned; how the payment ended is read
                    // from the WalletOrder itself.
                    orderStatus.setValue(Resource.Companion.success(it));
                }, e -> orderStatus.setValue(Resource.Companion.error(e, null))));
    }

    /** Pays amount (paise) from the wallet for units of the kind typeCode names (1 SMS, 3 email, 5 live hours). */
    public void createWalletOrder(Long amount, Long units, int typeCode) {
        walletPaymentDone.setValue(Resource.Companion.loading(null));
        JsonObject body = new JsonObject();
        // Example: 100 SMS for 5000 paise sends {"amount":5000,"units":100,"type":1}.
        body.addProperty("amount", amount);
        body.addProperty("units", units);
        body.addProperty("type", typeCode);
        // Nothing here refreshes walletBalance, so a screen that shows the new balance has to call
        // fetchWalletBalance after success.
        getCompositeDisposable().add(dataManager.payFromWallet(body)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(it -> walletPaymentDone.setValue(Resource.Companion.success(it)),
                        e -> walletPaymentDone.setValue(Resource.Companion.error(e, null))));
    }
}
