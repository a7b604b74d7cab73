package co.valmera.app.ui.base

import android.app.Application
import co.valmera.app.data.DataManager
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** The deeplink bottom-sheet host: a guest who asks to sign up is sent through the sign-in. */
class BottomSheetBaseActivityViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    fun setSignUpClickedFromGuest(clicked: Boolean) = dataManager.setSignUpClickedFromGuest(clicked)
}
