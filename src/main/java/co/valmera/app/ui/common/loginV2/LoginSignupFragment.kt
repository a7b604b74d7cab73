/*
 * Asks for the credential the OTP will go to and hands a valid one to the hosting activity. The
 * organisation's settings travel as JSON in the arguments and are parsed once, on first use. Login
 * type 1 means e-mail; any other value means a mobile number. A credential set before the view
 * exists is held and applied when the view is built.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.databinding.FragmentLoginSignupBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.utils.ViewUtils
import com.google.gson.Gson

/** The login sheet's credential page: the mobile number (or e-mail, as the organisation logs in) to send the OTP to. */
class LoginSignupFragment : BaseFragment(), LoginPageCallbacks {

    interface Callbacks {
        fun onLevel2Credentials(credentials: String)
    }

    private lateinit var binding: FragmentLoginSignupBinding
    // In the arguments, so a restored page keeps the organisation's login type and number pattern.
    private val settings by lazy { Gson().fromJson(arguments?.getString("param_settings"), OrgSettingsResponse.OrgSettings::class.java) ?: OrgSettingsResponse.OrgSettings() }
    /**
     * Holds a credential given before onCreateView, which applies it. After that,
     * setPrefilledCredentials also writes the field straight away.
     */
    private var prefilled: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLoginSignupBinding.inflate(inflater, container, false)
        val isEmail = settings.loginType == 1
        binding.tvTitle.setText(if (isEmail) R.string.enter_your_email_address else R.string.enter_your_mobile_number)
        binding.etCredential.inputType = if (isEmail) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else InputType.TYPE_CLASS_PHONE
        prefilled?.let { binding.etCredential.setText(it) }
        binding.btnContinue.setOnClickListener { submit() }
        return binding.root
    }

    private fun submit() {
        val input = binding.etCredential.text.toString().trim()
        // Input that passes the e-mail check is accepted whatever the login type. Otherwise it
        // must pass the mobile check, using the organisation's pattern when one is set.
        val valid = if (ViewUtils.isValidEmail(input)) true
        else ViewUtils.isValidMobile(input, settings.mobileRegex?.let { Regex(it) })
        if (!valid) {
            binding.tvError.visibility = View.VISIBLE
            binding.tvError.setText(if (settings.loginType == 1) R.string.check_entered_email else R.string.check_entered_number)
            return
        }
        // Hides an error left from an earlier try. A host activity that is not Callbacks receives
        // nothing.
        binding.tvError.visibility = View.GONE
        (activity as? Callbacks)?.onLevel2Credentials(input)
    }

    /** Fills the credential (flow 100 a new entry, 101 one coming back to be changed). */
    fun setPrefilledCredentials(credentials: Pair<Int, String?>) {
        prefilled = credentials.second
        // The binding exists only after onCreateView, so before that the value waits in prefilled.
        if (this::binding.isInitialized) binding.etCredential.setText(prefilled)
    }

    /**
     * Returning null marks back as not handled, so the sheet deals with it instead of
     * BaseFragment.onBackPressed.
     */
    override fun handleBackPress(): Unit? = null

    companion object {
        fun newInstance(settings: OrgSettingsResponse.OrgSettings) = LoginSignupFragment().apply { arguments = Bundle().apply { putString("param_settings", Gson().toJson(settings)) } }
    }
}
