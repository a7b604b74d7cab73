package co.valmera.app.ui.common.edituserprofile.bottomsheets

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Sends and checks the OTPs of a profile change: to the user's mobile, or to a new e-mail address. */
class OtpVerifyViewModel @Inject constructor(
    private val manager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(manager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    val sentLiveData = MutableLiveData<Resource<BaseResponseModel>>()
    val verifiedLiveData = MutableLiveData<Resource<BaseResponseModel>>()

    /** No e-mail: the OTP goes to the signed-in user's mobile. */
    fun sendOtp(email: String?) =
        load(if (email == null) manager.sendProfileOtp() else manager.checkProfileEmail(email).map { BaseResponseModel() }, sentLiveData)

    /** On a bank update the checked e-mail OTP also saves the collected bank values. */
    fun verifyOtp(email: String?, otp: String, updateType: String, values: Map<String, String>?) {
        val body = JsonObject().apply {
            addProperty("email", email)
            addProperty("otp", otp)
            addProperty("updateType", updateType)
            if (values != null) add("values", JsonObject().also { o -> values.forEach { (k, v) -> o.addProperty(k, v) } })
        }
        load(manager.verifyProfileOtp(body), verifiedLiveData)
    }

    private fun load(call: Single<BaseResponseModel>, target: MutableLiveData<Resource<BaseResponseModel>>) {
        target.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ target.value = Resource.success(it) }, { target.value = Resource.error(it) }))
    }
}
