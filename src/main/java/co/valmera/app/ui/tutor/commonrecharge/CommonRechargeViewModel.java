/*
 * Keeps one LiveData per request: a header of remaining credits, plus a details stream and a
 * recharge stream for each of sms, email and live. The generic load helper feeds each one, first
 * with loading and then with success or error. The kind strings "sms", "email" and "live" select
 * the request, and any other string starts nothing. Payment fields are plain properties that the
 * screen writes. Only two setters do work: setSelectedTabType loads prices and setPaymentLabel may
 * recharge, so the id, units and amount must be set before the label.
 */
package co.valmera.app.ui.tutor.commonrecharge;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.credit.HeaderData;
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.model.sms.SmsDetailsModel;
import co.valmera.app.data.model.tabs.StudyMaterialTabModel;
import co.valmera.app.ui.base.BaseViewModel;
import co.valmera.app.ui.base.Resource;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The tabbed recharge of SMS, email and live-class credits. Selecting a tab loads its prices; once the screen has set
 * the online payment's id, units and amount, setting the payment label buys the credits of that kind. Written in Java
 * so the screen may set its fields as properties.
 */
public class CommonRechargeViewModel extends BaseViewModel {

    private final DataManager dataManager;
    private final MutableLiveData<Resource<HeaderData.Response>> header = new MutableLiveData<>();
    private final MutableLiveData<Resource<SmsDetailsModel.SmsDetailsData>> smsDetails = new MutableLiveData<>();
    /**
     * Email details share the SMS details model.
     */
    private final MutableLiveData<Resource<SmsDetailsModel.SmsDetailsData>> emailDetails = new MutableLiveData<>();
    private final MutableLiveData<Resource<LiveStreamResponseModel.LiveStreamData>> liveDetails = new MutableLiveData<>();
    private final MutableLiveData<Resource<BaseResponseModel>> smsRecharge = new MutableLiveData<>();
    private final MutableLiveData<Resource<BaseResponseModel>> emailRecharge = new MutableLiveData<>();
    private final MutableLiveData<Resource<BaseResponseModel>> liveRecharge = new MutableLiveData<>();

    /**
     * Payment id from the online checkout; a recharge is sent only once this is set and non-empty.
     */
    private String razorpayId;
    /** Units bought. */
    private Long amount;
    /** What the units cost with tax: rupees while being chosen, paise once the online payment handed it back. */
    private long payableAmount;
    private String paymentLabel;
    /**
     * selectedType is only stored for the screen and, unlike selectedTabType, triggers no load.
     */
    private String selectedType;
    private String selectedTabType;
    /**
     * Starts as "sms" until the screen sets another kind.
     */
    private String preSelectedType = "sms";
    /**
     * Tab descriptions held for the screen; nothing here reads them.
     */
    private StudyMaterialTabModel tabOne;
    private StudyMaterialTabModel tabTwo;
    private StudyMaterialTabModel tabThree;

    @Inject
    public CommonRechargeViewModel(DataManager dataManager, SchedulerProvider schedulerProvider, Application application,
                                   FirebaseMessaging firebaseMessaging, CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable);
        this.dataManager = dataManager;
    }

    /** International organisations buy credits through their help desk. */
    public boolean shouldRedirect() {
        OrganizationDetails org = getOrganizationDetails();
        // A missing organisation or a missing flag counts as not international, so only an
        // explicit 1 redirects.
        return org != null && org.getIsInternational() != null && org.getIsInternational() == 1;
    }

    public boolean hasPermission() {
        // Permission here is simply being a tutor, as the base view model decides.
        return isTutor();
    }

    /** The user the help desk's deeplink opens for. */
    public UserBaseModel getSourceTab() {
        return dataManager.getCurrentUser();
    }

    /** The credits left of each kind. */
    public void loadTabs() {
        load(dataManager.getCreditsHeader(), header);
    }

    private void loadDetails(String type) {
        // Each details response is unwrapped to its data before it reaches the LiveData, so
        // observers get only the data part.
        if ("sms".equals(type)) load(dataManager.getSmsDetails().map(SmsDetailsModel::getData), smsDetails);
        else if ("email".equals(type)) load(dataManager.getEmailDetails().map(SmsDetailsModel::getData), emailDetails);
        else if ("live".equals(type)) load(dataManager.getLiveStreamDetails().map(LiveStreamResponseModel::getData), liveDetails);
    }

    /** Buys the units paid for online (razorpayId) of the kind type names. */
    private void recharge(String type) {
        // The body fields are read at call time, so values set after the label have no effect on
        // this recharge.
        JsonObject body = new JsonObject();
        body.addProperty("razorpayId", razorpayId);
        // The body sends payableAmount as amount and the unit count (the amount field) as count.
        // For example, 500 units at a payable 59000 paise go out as amount 59000 and count 500. An
        // unset unit count is sent as a JSON null.
        body.addProperty("amount", payableAmount);
        body.addProperty("count", amount);
        // Each kind posts to its own recharge stream, so an SMS result is not seen by an email
        // observer.
        if ("sms".equals(type)) load(dataManager.rechargeSms(body), smsRecharge);
        else if ("email".equals(type)) load(dataManager.rechargeEmail(body), emailRecharge);
        else if ("live".equals(type)) load(dataManager.rechargeLiveStream(body), liveRecharge);
    }

    private <T> void load(Single<T> request, MutableLiveData<Resource<T>> target) {
        // setValue must run on the main thread, which is why results are also observed on the ui
        // scheduler.
        target.setValue(Resource.Companion.loading(null));
        getCompositeDisposable().add(request
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(it -> target.setValue(Resource.Companion.success(it)),
                        e -> target.setValue(Resource.Companion.error(e, null))));
    }

    public long getTotalAmount() {
        // Returns the same value as getPayableAmount.
        return payableAmount;
    }

    public LiveData<Resource<HeaderData.Response>> getHeaderLiveData() {
        return header;
    }

    public LiveData<Resource<SmsDetailsModel.SmsDetailsData>> getSmsDetailsLiveData() {
        return smsDetails;
    }

    public LiveData<Resource<SmsDetailsModel.SmsDetailsData>> getEmailDetailsLiveData() {
        return emailDetails;
    }

    public LiveData<Resource<LiveStreamResponseModel.LiveStreamData>> getLiveDetailsLiveData() {
        return liveDetails;
    }

    public LiveData<Resource<BaseResponseModel>> getSmsRechargeLiveData() {
        return smsRecharge;
    }

    public LiveData<Resource<BaseResponseModel>> getEmailRechargeLiveData() {
        return emailRecharge;
    }

    public LiveData<Resource<BaseResponseModel>> getLiveRechargeLiveData() {
        return liveRecharge;
    }

    public String getRazorpayId() {
        return razorpayId;
    }

    public void setRazorpayId(String razorpayId) {
        this.razorpayId = razorpayId;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public long getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(long payableAmount) {
        // The value is stored as given; switching units from rupees to paise is left to the
        // caller.
        this.payableAmount = payableAmount;
    }

    public String getPaymentLabel() {
        return paymentLabel;
    }

    /** Set last after an online payment: with a payment id in hand, the credits of that kind are bought. */
    public void setPaymentLabel(String paymentLabel) {
        this.paymentLabel = paymentLabel;
        // Without a payment id, or with a null label, only the label is stored and nothing is
        // bought.
        if (paymentLabel != null && razorpayId != null && !razorpayId.isEmpty()) recharge(paymentLabel);
    }

    public String getSelectedType() {
        return selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
    }

    public String getSelectedTabType() {
        return selectedTabType;
    }

    /** A newly selected tab loads the prices of its kind. */
    public void setSelectedTabType(String selectedTabType) {
        this.selectedTabType = selectedTabType;
        // Reselecting the same tab loads again, since no details are cached here.
        loadDetails(selectedTabType);
    }

    public String getPreSelectedType() {
        return preSelectedType;
    }

    public void setPreSelectedType(String preSelectedType) {
        this.preSelectedType = preSelectedType;
    }

    public StudyMaterialTabModel getTabOne() {
        return tabOne;
    }

    public void setTabOne(StudyMaterialTabModel tabOne) {
        this.tabOne = tabOne;
    }

    public StudyMaterialTabModel getTabTwo() {
        return tabTwo;
    }

    public void setTabTwo(StudyMaterialTabModel tabTwo) {
        this.tabTwo = tabTwo;
    }

    public StudyMaterialTabModel getTabThree() {
        return tabThree;
    }

    public void setTabThree(StudyMaterialTabModel tabThree) {
        this.tabThree = tabThree;
    }
}
