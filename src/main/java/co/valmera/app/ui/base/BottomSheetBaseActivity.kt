/*
 * Hosts a single bottom sheet chosen from the DeeplinkModel in its launch intent, or finishes at
 * once when the link matches neither sheet. Sign-up and wait callbacks from the sheets are
 * forwarded to a presenter, and both the close button and a sheet's dismiss go through
 * onBackPressed.
 */
package co.valmera.app.ui.base

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.WaitBottomSheetFragment
import co.valmera.app.ui.common.signup.bottomSheet.SignUpBottomSheetFragment

import co.valmera.app.databinding.ActivityBottomSheetBaseBinding

import java.util.Locale


class BottomSheetBaseActivity : BaseActivity(), SignUpBottomSheetFragment.Listener, WaitBottomSheetFragment.Listener {

    private lateinit var viewModel: BottomSheetBaseActivityViewModel
    private lateinit var binding: ActivityBottomSheetBaseBinding

    /**
     * Lazy because viewModel is only assigned in onCreate; the handler is built on the first
     * forwarded callback, after the view model exists.
     */
    val presenter: SignUpBottomSheetFragment.Listener by lazy { SignUpHandler(this, viewModel) }

    override fun onSignUpAction() {
        presenter.onSignUpAction()
    }

    private fun handleDeeplink() {
        // A missing intent, extras or model yields null, which matches no branch and ends in
        // finish().
        val deeplinkModel = intent?.extras?.getParcelable<DeeplinkModel>("DEEPLINK_MODEL")
       when {
            // Checked first, so a link whose paramOne matches the sign-up alias opens that sheet
            // even when screen is UTIL_BROWSER; paramOne is lowercased with the default locale
            // before comparison.
            deeplinkModel?.paramOne?.lowercase(Locale.getDefault()) == BottomSheetType.SIGNUP.alias -> {
                val signUpBottomSheetFragment = SignUpBottomSheetFragment.newInstance(deeplinkModel)
                // Added into R.id.container with its alias as tag instead of being shown as a
                // dialog like the wait sheet.
                supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .add(R.id.container, signUpBottomSheetFragment, BottomSheetType.SIGNUP.alias).commit()
            }
            deeplinkModel?.screen == "UTIL_BROWSER" -> {
                val waitBottomSheetFragment = WaitBottomSheetFragment.newInstance(deeplinkModel)
                waitBottomSheetFragment.show(supportFragmentManager, WaitBottomSheetFragment::class.java.name)
            }
            else -> {
                finish()
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBottomSheetBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, viewModelFactory)[BottomSheetBaseActivityViewModel::class.java]
        // Portrait is locked on every API level except O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        handleDeeplink()
        binding.ivClose.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onWaitAction(contactNo : String, countryCode: String?, waitTimeMs: Long) {
        presenter.onWaitAction(contactNo, countryCode, waitTimeMs)
    }

    override fun onDismissAction() {
        onBackPressed()
    }
}
