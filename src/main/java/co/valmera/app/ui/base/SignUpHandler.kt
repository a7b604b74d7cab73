/*
 * Handles the sign-up sheet's buttons for a host BaseActivity. Sign-up records the guest's request
 * through the view model, then opens login. Wait dials the number after a delay, then finishes the
 * activity.
 */
package co.valmera.app.ui.base

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import co.valmera.app.ui.common.signup.bottomSheet.SignUpBottomSheetFragment

/** What the deeplink sheets' buttons do: sign-up goes through the sign-in; a call-back opens the dialer after the wait. */
class SignUpHandler(
    private val activity: BaseActivity,
    private val viewModel: BottomSheetBaseActivityViewModel
) : SignUpBottomSheetFragment.Listener {

    override fun onSignUpAction() {
        viewModel.setSignUpClickedFromGuest(true)
        activity.openLoginScreen()
    }

    override fun onWaitAction(contactNo: String, countryCode: String?, waitTimeMs: Long) {
        // For example, a countryCode of "91" or "+91" with contactNo "9876543210" gives
        // "+919876543210". A null code leaves the bare number.
        val number = listOfNotNull(countryCode?.let { "+" + it.trimStart('+') }, contactNo).joinToString("")
        val handler = Handler(Looper.getMainLooper())
        // Cancels the pending dial if the activity is destroyed during the wait.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) handler.removeCallbacksAndMessages(null)
        }
        activity.lifecycle.addObserver(observer)
        handler.postDelayed({
            activity.lifecycle.removeObserver(observer)
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
            activity.finish()
        }, waitTimeMs)
    }
}
