/*
 * Collects the remaining sign-up details (a name, plus an email or mobile number) from a user who
 * has already identified with a mobile number or an email, submits them through SignUpViewModel,
 * and routes to the right home screen. onCreate copies the launch extras into fields,
 * setupViewModel subscribes to the sign-up state, and setupViews decides which inputs to show,
 * prefills them and wires the listeners. Text watchers enable the submit button only while the
 * required fields have text. validateAndSubmit either calls submitSignUp directly or first opens
 * OTP verification, whose result comes back through onActivityResult and then submits.
 * onSignUpStateChanged reacts to the view model's result by reopening OTP or by navigating onward.
 */
package co.valmera.app.ui.common.signup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.R
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.signups.CountryResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AppConstants
import com.truecaller.android.sdk.TrueProfile
import co.valmera.app.ui.common.countrypicker.CountryPickerDialog
import co.valmera.app.databinding.ActivitySignupV2Binding
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.analytics.FunnelEvent
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isStudentType
import co.valmera.app.utils.ViewUtils.isValidMobile
import co.valmera.app.utils.extensions.startShakeAnimation
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.analytics.EventTracker
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Implements the country picker callback, so a chosen country replaces selectedCountry and the
 * dial code shown next to the mobile field.
 */
class SignUpActivityV2 : BaseActivity(), CountryPickerDialog.OnCountrySelectedListener {

    /**
     * Assigned first in onCreate; setupViews, the watchers and every handler read and write views
     * through it.
     */
    private lateinit var binding: ActivitySignupV2Binding

    /**
     * Set in setupViewModel and must exist before setupViews runs, because setupViews reads the
     * org settings through it.
     */
    lateinit var viewModel: SignUpViewModel

    /**
     * When passed in, this profile prefills the name and email, is sent with the sign-up call and
     * sets the signup_source analytics property.
     */
    private var truecallerProfile: TrueProfile? = null
    /**
     * Holds the list after groupCountriesByInitial has added header rows; it stays null when the
     * extra is absent, and the picker then gets an empty list.
     */
    private var countries: ArrayList<CountryResponse>? = null
    private var selectedCountry: CountryResponse? = null
    /**
     * Compared case-insensitively with each country's courtryCode to find the country that is
     * selected at start.
     */
    private var countryCode: String? = null
    /**
     * A required extra, so it is non-null once onCreate passes its check; submitSignUp sends it as
     * the mobile number when loginType is 0 and as the email when it is 1.
     */
    private var mobileOrEmail: String? = null
    // 0: signed in with a mobile number, 1: signed in with an email
    private var loginType: Int = 0
    /**
     * Set together with sessionId, either from the launch extras or from onActivityResult after
     * OTP verification, and both are forwarded to signUp.
     */
    private var otpToken: String = ""
    /**
     * Only TriState.YES sends a valid number through OTP verification before submitting.
     */
    private var mobileVerificationRequired : Int = AppConstants.TriState.NO.value
    /**
     * Set for mobile logins because that number was already used to log in; onCountrySelected
     * clears it, so a number under another country goes through the verification check.
     */
    private var skipOtp : Boolean = false
    /**
     * When true, back navigation restarts from the splash screen instead of returning a result to
     * the caller.
     */
    private var startedByGuest: Int = AppConstants.TriState.NO.value

    /**
     * Both flags start true; setupViews clears one of them from signUpInfoType (0 drops email, 1
     * drops mobile).
     */
    private var mobileRequired: Boolean = true
    private var emailRequired: Boolean = true
    /**
     * Holds -1 when the extra is missing, which keeps both fields required.
     */
    private var signUpInfoType: Int? = null
    /**
     * 0 hides and 1 shows the optional secondary field; -1 leaves the layout's default visibility.
     */
    private var secondaryFieldVisibility: Int? = null
    private var parentLoginAvailable: Boolean = false
    private var whatsAppId: String? = null
    private var sessionId: Long = 0L
    /**
     * Makes the "name set by your tutor" message appear only once per activity instance.
     */
    private var nameLocked = false
    private var userDetails: UserBaseModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_signup_v2)

        // If any of the three required extras is missing, the activity finishes at once; the
        // return leaves onCreate, so the view model and the views are never set up.
        intent?.let { data ->
            if (data.getStringExtra("param_mobile_number_or_email") == null || data.getParcelableExtra<UserBaseModel>("param_details") == null || data.getStringExtra("param_country_code") == null) {
                finish()
                return
            }

            if (data.getParcelableExtra<TrueProfile>("param_truecaller_profile") != null) {
                truecallerProfile = data.getParcelableExtra("param_truecaller_profile")
            }

            // Token and session are taken only as a pair: a token with a zero or missing session
            // id is ignored and both keep their defaults.
            if (data.getStringExtra("param_otp_token") != null && data.getLongExtra("param_session_id", 0) != 0L) {
                sessionId = data.getLongExtra("param_session_id", 0)
                otpToken = data.getStringExtra("param_otp_token") ?: ""
            }

            mobileOrEmail = data.getStringExtra("param_mobile_number_or_email")
            loginType = data.getIntExtra("param_login_type", 0)
            // A mobile login has already proven its number, so OTP is skipped unless the user
            // later picks another country.
            if(loginType == 0) {
               skipOtp = true
            }

            userDetails = data.getParcelableExtra("param_details")
            countryCode = data.getStringExtra("param_country_code") ?: ""

            mobileVerificationRequired = data.getIntExtra("param_is_mobile_verification_required", AppConstants.TriState.NO.value)
            data.getIntExtra("param_is_retry_via_call_enabled", AppConstants.TriState.YES.value)

            if (data.getParcelableArrayListExtra<CountryResponse>("param_country") != null) {
                countries = data.getParcelableArrayListExtra("param_country")
                // Replaced by the grouped list with header rows, which is the list the picker
                // shows.
                countries = groupCountriesByInitial(countries)
            }

            startedByGuest = intent.getIntExtra("param_startedby_guest",AppConstants.TriState.NO.value)

            data.getIntExtra("param_is_email_required", AppConstants.TriState.NO.value)
            parentLoginAvailable = intent.getIntExtra("param_is_parent_login_available", AppConstants.TriState.NO.value) == AppConstants.TriState.YES.value

            // -1 marks a missing value for both of these extras.
            signUpInfoType = data.getIntExtra("param_sign_up_info_type", -1)
            secondaryFieldVisibility = data.getIntExtra("param_is_secondary_visible", -1)
            whatsAppId = data.getStringExtra("param_whatsapp_id")
        }

        // Order matters: setupViews needs the injected view model and the fields filled in above.
        setupViewModel()
        setupViews()
    }

    private fun setupViewModel() {
        // Injection supplies viewModelFactory before the provider uses it.
        getActivityComponent()?.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(SignUpViewModel::class.java)
        // The observer is tied to this activity's lifecycle, so results are delivered only while
        // it is active.
        viewModel.signUpState().observe(this) { result -> onSignUpStateChanged(result) }
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        // Any value other than 0 or 1 leaves both flags true.
        when {
            signUpInfoType == 0 -> emailRequired = false
            signUpInfoType == 1 -> mobileRequired = false
        }

        // The dial code starts as the organisation's country; onCountrySelected later overwrites
        // it with the picked country's ISO text.
        viewModel.getDataManager().getOrgSettings()?.data?.countryISO?.let { binding.tvCountryCode.text = "+$it" }

        binding.btnBack.setOnClickListener { onBackClicked() }

        // The parent option appears only when the extra allows it and the user's type counts as a
        // student type.
        binding.groupParentLoginOption.visibility = if (parentLoginAvailable && userDetails?.type.isStudentType()) View.VISIBLE else View.GONE

        // For loginType 0, layoutMobileNumber is shown when email is required, and otherwise
        // follows secondaryFieldVisibility; for loginType 1 the mobile section shows when mobile
        // is required, and otherwise follows the same flag, where -1 leaves it untouched.
        when (loginType) {
            0 -> {
                binding.layoutMobileNoSection.visibility = View.GONE
                if (emailRequired) {
                    binding.tvTitleSignUpFlow.text = getString(R.string.almost_done)
                    binding.tvPlease.text = getString(R.string.enter_name_and_email_address)
                    binding.layoutMobileNumber.visibility = View.VISIBLE
                } else {
                    binding.tvTitleSignUpFlow.text = getString(R.string.may_we_know_your_name)
                    binding.tvPlease.text = getString(R.string.please_enter_your_name)
                    when {
                        secondaryFieldVisibility == 0 -> {
                            binding.layoutMobileNumber.visibility = View.GONE
                        }
                        secondaryFieldVisibility == 1 -> {
                            binding.layoutMobileNumber.visibility = View.VISIBLE
                        }
                    }
                }
            }
            1 -> {
                binding.tvTitleSignUpFlow.text = getString(R.string.almost_done)
                binding.tvPlease.text = getString(R.string.enter_name_and_mobile_number)
                binding.layoutMobileNumber.visibility = View.GONE
                when {
                    mobileRequired -> {
                        binding.layoutMobileNoSection.visibility = View.VISIBLE
                    }
                    secondaryFieldVisibility == 1 -> {
                        binding.layoutMobileNoSection.visibility = View.VISIBLE
                    }
                    secondaryFieldVisibility == 0 -> {
                        binding.layoutMobileNoSection.visibility = View.GONE
                    }
                }
            }
        }

        // With no regex in the org settings the validator stays null and is passed to
        // isValidMobile as it is.
        val mobileRegex = viewModel.getDataManager().getOrgSettings()?.data?.mobileRegex
        val mobileRegexValidator = mobileRegex?.let { Regex(it) }

        val countryISO = viewModel.getDataManager().getOrgSettings()?.data?.countryISO

        // Example: with countryISO "91" and mobileOrEmail "9876543210", the banner shows
        // "+91-9876543210"; an email login shows the address unchanged.
        val fullMobileNumber = if (loginType == 0) {
            "+$countryISO" + "-" + mobileOrEmail
        } else {
            mobileOrEmail
        }

        // The font tag makes Html.fromHtml render the identifier in black inside the localized
        // sentence.
        val mobileOrEmailText = "<font color='#000000'>$fullMobileNumber</font>"

        // The overload of fromHtml that takes a flag exists only from API 24; older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.tvLoggedInAlready.text = Html.fromHtml(getString(R.string.you_are_logging_in_using, mobileOrEmailText), Html.FROM_HTML_MODE_LEGACY)
        } else {
            binding.tvLoggedInAlready.text = Html.fromHtml(getString(R.string.you_are_logging_in_using, mobileOrEmailText))
        }

        binding.toggleParentLogin.setOnCheckedChangeListener { _, isChecked -> onParentLoginToggled(isChecked) }

        binding.tvInfoIcon.setOnClickListener { onParentLoginInfoClicked() }

        // countryISO and the regex are captured once here, so every submit validates against the
        // settings read at setup time.
        binding.btnSignUp.setOnClickListener { validateAndSubmit(countryISO, mobileRegexValidator) }

        // The button starts disabled; each watcher calls updateContinueButton after an edit to
        // recompute it.
        binding.btnSignUp.isEnabled = false

        binding.tvCountryCode.setOnClickListener { showCountryPicker() }

        binding.etName.addTextChangedListener(SignUpNameWatcher(binding, this))
        binding.etEmail.addTextChangedListener(SignUpEmailWatcher(binding, this))
        binding.etMobileNo.addTextChangedListener(SignUpMobileWatcher(binding, this))
        // Returns null when there is no list or no match; the picker then opens with nothing
        // selected and submitSignUp falls back to "91".
        selectedCountry = findDefaultCountry()
        // Runs after the watchers are attached, so the setText calls made during prefill also
        // update the submit button.
        prefillUserFields()
    }

    private fun prefillUserFields() {
        userDetails?.let { user ->
            if (user.name.isNullOrEmpty().not()) {
                binding.etName.setText(user.name)
                binding.layoutName.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
                binding.etName.isFocusable = false
                binding.etName.inputType = InputType.TYPE_NULL
                binding.etName.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))

                binding.etName.setOnClickListener {
                    if (!nameLocked) {  // show the hint only once
                        showMessage(getString(R.string.name_has_been_set_by_your_tutor), true)
                        nameLocked = true
                    }
                }
            } else {
                // Without an account name, the Truecaller name is filled in as "first last", with
                // the cursor placed at the end.
                truecallerProfile?.let { profile ->
                    val firstName = profile.firstName
                    val lastName = profile.lastName
                    binding.etName.setText("$firstName $lastName")
                    binding.etName.setSelection(binding.etName.length())
                }

                binding.etName.isEnabled = true
                binding.etName.setTextColor(ContextCompat.getColor(this, R.color.black))
            }

            // For an email login with a stored mobile, a number longer than ten characters loses
            // its prefix before being locked. Example: "919876543210" starts with "91" and becomes
            // "9876543210"; "09876543210" loses the leading zero; a ten-digit number is kept as it
            // is.
            if (loginType == 1 && user.mobile.isNullOrEmpty().not()) {

                val mobileNumber = user.mobile

                val cleanedNumber =
                    when {
                        mobileNumber.length > 10 -> {
                            when {
                                mobileNumber.startsWith("0") -> mobileNumber.substring(1)
                                mobileNumber.startsWith("91") -> mobileNumber.substring(2)
                                mobileNumber.startsWith("+91") -> mobileNumber.substring(3)
                                else -> mobileNumber
                            }
                        }
                        else -> mobileNumber
                    }

                binding.etMobileNo.setText(cleanedNumber)
                binding.etMobileNo.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
                binding.etMobileNo.isFocusable = false
                binding.etMobileNo.inputType = InputType.TYPE_NULL
            }

            // For a mobile login with an account email, the email is locked; in every other case a
            // non-empty Truecaller email fills the field.
            if (loginType == 0 && user.email.isNullOrEmpty().not()) {
                binding.etEmail.setText(user.email)
                binding.etEmail.isFocusable = false
                binding.etEmail.inputType = InputType.TYPE_NULL
                binding.etEmail.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
            } else {
                truecallerProfile?.let {
                    val isTruecallerEmailGiven = it.email.isNotEmpty()
                    if (isTruecallerEmailGiven) binding.etEmail.setText(truecallerProfile?.email)
                }
            }
        }
    }


    private fun showCountryPicker() {
        // Passes this activity as the listener, so a pick comes back through onCountrySelected.
        val countryPickerDialog = CountryPickerDialog(this, selectedCountry, countries ?: arrayListOf(), this)
        countryPickerDialog.setupDialog()
        countryPickerDialog.show()
    }

    /**
     * A non-guest returns mobileOrEmail to the caller as an OK result; a guest gets a cleared task
     * that restarts from the splash screen.
     */
    override fun onBackPressed() {
        if(startedByGuest.isTrue().not()) {
            val intent = Intent()
            intent.putExtra("param_email_num", mobileOrEmail)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }else{
            val intent = Intent(this, KSplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
        super.onBackPressed()
    }

    private fun onBackClicked() {
        onBackPressed()
    }

    /**
     * Checks run in order and stop at the first failure, showing and shaking that field's error:
     * name, then email presence and format (email required on a mobile login) or mobile presence
     * (mobile required on an email login), then mobile format. An empty mobile field, or a country
     * other than the organisation's, skips the format and OTP checks and submits directly.
     */
    private fun validateAndSubmit(
        orgCountryISO: String?,
        mobileRegex: Regex?
    ) {

        if (TextUtils.isEmpty(binding.etName.text.toString())) {
            binding.tvErrorName.text = getString(R.string.fill_this_too)
            binding.tvErrorName.visibility = View.VISIBLE
            startShakeAnimation(binding.tvErrorName)
            return
        }

        if (loginType == 0 && emailRequired) {
            if (TextUtils.isEmpty(binding.etEmail.text.toString())) {
                binding.tvErrorEmail.text = getString(R.string.enter_valid_email)
                binding.tvErrorEmail.visibility = View.VISIBLE
                startShakeAnimation(binding.tvErrorEmail)
                return
            }
            if (!TextUtils.isEmpty(binding.etEmail.text.toString()) && !viewModel.isValidEmail(
                    binding.etEmail.text.toString().trim()
                )
            ) {
                binding.tvErrorEmail.text = getString(R.string.enter_valid_email)
                binding.tvErrorEmail.visibility = View.VISIBLE
                startShakeAnimation(binding.tvErrorEmail)
                return
            }
        } else if (loginType == 1 && mobileRequired) {
            if (TextUtils.isEmpty(binding.etMobileNo.text.toString())) {
                binding.tvErrorPhone.text = getString(R.string.enter_valid_mobile)
                binding.tvErrorPhone.visibility = View.VISIBLE
                startShakeAnimation(binding.tvErrorPhone)
                return
            }
        }

        // The mobile number pattern is only checked when the selected country is the organisation's own
        if (!TextUtils.isEmpty(binding.etMobileNo.text.toString()) && orgCountryISO?.replace(
                "+",
                ""
            ) == binding.tvCountryCode.text.toString().replace("+", "")
        ) {
            // A mobile login checks the number it logged in with; an email login checks the typed
            // number. A valid number submits at once when OTP is skipped or not required;
            // otherwise OTP runs first, and onActivityResult submits afterwards.
            if (isValidMobile(
                    if (loginType == 0) mobileOrEmail else binding.etMobileNo.text.toString(),
                    mobileRegex
                )
            ) {
                if(skipOtp){
                    submitSignUp()
                }else {
                    (if (mobileVerificationRequired == AppConstants.TriState.YES.value) {
                        openOtpVerification()
                    } else submitSignUp())
                }
            } else {
                binding.tvErrorPhone.text = getString(R.string.invalid_mobile_info)
                binding.tvErrorPhone.visibility = View.VISIBLE
                startShakeAnimation(binding.tvErrorPhone)
            }
        } else submitSignUp()
    }

    /**
     * Each identifier comes from the editable field for its kind, and mobileOrEmail fills the
     * other, so both an email and a mobile value are always sent.
     */
    private fun submitSignUp() {
        val name = binding.etName.text.toString().trim()

        val email = if (loginType == 0)
            binding.etEmail.text.toString().trim()
        else
            mobileOrEmail!!

        val mobileNo = if (loginType != 0) {
            binding.etMobileNo.text.toString().trim()
        }else {
            mobileOrEmail!!
        }


        // Example: a selected country with countryISO "+ 44" sends "44"; no selection, or a blank
        // ISO, sends "91".
        val countryCodeToSend = selectedCountry?.takeIf { !it.countryISO.isNullOrEmpty() }?.let { it.countryISO!!.trim().replace("+", "").replace(" ", "").replace(",", "") } ?: "91"


        // A non-student type is kept as it is; a student type becomes PARENT when the toggle is on
        // and STUDENT otherwise, and a null result falls back to 1.
        val finalType: Int? = when {
            userDetails?.type.isStudentType().not() -> userDetails?.type
            binding.toggleParentLogin.isChecked -> AppConstants.UserRole.PARENT.value
            else -> AppConstants.UserRole.STUDENT.value
        }

        viewModel.signUp(
            finalType ?: 1,
            name,
            countryCodeToSend,
            mobileNo,
            email,
            otpToken,
            sessionId,
            truecallerProfile,
            whatsAppId
        )

    }

    /**
     * Opens the login bottom sheet in verification-only mode for one identifier; request code 1354
     * matches the check in onActivityResult.
     */
    private fun openOtpVerification() {

        val deeplinkModel = DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = "verification_only"
            // loginType 1 verifies the typed mobile number, loginType 0 with email required
            // verifies the typed email, and any other case passes an empty string.
            paramTwo = if (loginType == 1)
                binding.etMobileNo.text?.toString()
            else if (loginType == 0 && emailRequired)
                binding.etEmail.text?.toString()
            else ""
        }

        val intent = Intent(this, LoginBottomSheetActivity::class.java).apply {
            putExtra("DEEPLINK_MODEL", deeplinkModel)
        }

        startActivityForResult(intent, 1354)
    }

    /**
     * Linear search in which the first case-insensitive match on courtryCode wins.
     */
    private fun findDefaultCountry(): CountryResponse? {
        val list = countries
        if (list.isNullOrEmpty()) return null

        for (c in list) {
            if (c.courtryCode.equals(countryCode, ignoreCase = true)) {
                return c
            }
        }

        return null
    }

    /**
     * Shows the explanatory parent text only while the toggle is checked.
     */
    private fun onParentLoginToggled(checked: Boolean) {
        binding.tvParentsInfoText.visibility = if (checked) View.VISIBLE else View.GONE
    }

    private fun onParentLoginInfoClicked() {
        showParentLoginInfo()
    }

    /**
     * The inflated layout supplies its own button, which dismisses the dialog; the transparent
     * window background lets the layout's shape show through.
     */
    private fun showParentLoginInfo() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_parent_login_info, null)

        builder.setView(view)
        builder.setCancelable(true)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<AppCompatButton>(R.id.btnUnderStood).setOnClickListener { dismissDialog(dialog) }

        dialog.show()
    }

    private fun dismissDialog(alertDialog: AlertDialog) {
        alertDialog.dismiss()
    }

    /**
     * Picking a country forces the OTP decision again and clears the mobile field unless it is
     * locked; the ISO text shown here is what validateAndSubmit later compares with the org
     * country.
     */
    override fun onCountrySelected(countryResponse: CountryResponse) {
        skipOtp = false
        if (binding.etMobileNo.isFocusable) binding.etMobileNo.setText("")
        selectedCountry = countryResponse
        binding.tvCountryCode.text = countryResponse.countryISO
    }

    /**
     * The name must never be blank; email is needed only for a mobile login with email required,
     * and the mobile number only for an email login with mobile required. Example: a name of "  "
     * counts as blank and keeps the button disabled.
     */
    private fun updateContinueButton() {
        var disabled = false

        if (TextUtils.isEmpty(binding.etName.text) || binding.etName.text.isBlank()) disabled = true

        if (loginType == 0 && emailRequired) {
            if (TextUtils.isEmpty(binding.etEmail.text) || binding.etEmail.text.isBlank()) disabled = true
        }
        if (loginType == 1 && mobileRequired) {
            if (TextUtils.isEmpty(binding.etMobileNo.text) || binding.etMobileNo.text.isBlank()) disabled = true
        }
        binding.btnSignUp.isEnabled = !disabled
    }


    /**
     * The progress bar is visible only while loading; the button is disabled during loading and
     * enabled again on success or error, so the user can retry.
     */
    fun onSignUpStateChanged(resource: Resource<*>) {
        binding.progressBar.visibility = (resource.status == ResourceStatus.LOADING).toVisibility()
        when (resource.status) {
            ResourceStatus.LOADING -> {
                binding.btnSignUp.isEnabled = false
            }

            ResourceStatus.SUCCESS -> {
                // The view model may ask for OTP, which leads back through onActivityResult to
                // another submitSignUp.
                if (resource.data == SignUpAction.OPEN_OTP){
                    openOtpVerification()
                }
                else if (resource.data == SignUpAction.OPEN_HOME) {

                    // A stored referral code is handed to the deeplink navigator before leaving
                    // this screen.
                    viewModel.getDataManager().getReferralCode()?.let { refCode ->
                        DeeplinkNavigator.handleReferralCode(refCode)
                    }

                    navigateAfterSignUp()
                }

                binding.btnSignUp.isEnabled = true
            }

            ResourceStatus.ERROR -> {
                binding.btnSignUp.isEnabled = true
            }

            else -> Unit
        }
    }

    /**
     * Picks student home (after logging the funnel event and the registration event), the login
     * landing screen, or tutor home, checked in that order; the cleared task keeps back from
     * returning here.
     */
    private fun navigateAfterSignUp() {
        val intent: Intent
        when {
            viewModel.isStudentLoggedIn() -> {
                viewModel.logFunnelEvent(FunnelEvent.APP_LAUNCH.eventId, null, null, null, null)
                EventTracker.trackEvent(this@SignUpActivityV2, "new_user_registered", null)
                intent = Intent(this, StudentHomeActivity::class.java)
            }

            viewModel.shouldOpenLoginLanding() -> {
                intent = Intent(this, LoginLandingActivity::class.java)
            }

            else -> {
                intent = Intent(this, HomeActivity::class.java)
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Forwards a pending trial-class request from the launching intent to the destination
        // screen.
        if (getIntent().hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            intent.putExtra(
                "OPEN_TRIAL_CLASS_REQUEST",
                getIntent().getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST")
            )
        }
        startActivity(intent)


        // The user is identified from the data manager's stored name, id and org code before the
        // sign-up and login events are tracked.
        Analytics.identifyUser(
            viewModel.getDataManager().getUserName(),
            viewModel.getDataManager().getUserId(),
            viewModel.getDataManager().getOrgCode(),
            this
        )

        val properties = HashMap<String, Any>()

        if (truecallerProfile != null) properties["signup_source"] = AppConstants.CallerIdProvider.TRUECALLER.value else properties["signup_source"] = AppConstants.CallerIdProvider.DEFAULT.value
        Analytics.trackEvent("signed_up", properties, this)
        Analytics.trackEvent("logged_in", properties, this)
        finish()

    }

    /**
     * Headers are inserted only where the initial differs from the previous entry, so the input
     * must already be sorted by name. Example: [Albania, Algeria, Brazil] becomes [A, Albania,
     * Algeria, B, Brazil], where each header row carries the uppercase initial as countryname.
     * Null input gives an empty list.
     */
    private fun groupCountriesByInitial(countries: ArrayList<CountryResponse>?): ArrayList<CountryResponse> {
        val result = arrayListOf<CountryResponse>()
        if (countries == null) return result

        for ((index, country) in countries.withIndex()) {
            // first element always pushes header then the country
            if (index == 0) {
                val header = CountryResponse().apply {
                    countryname = country.countryname[0].toString().uppercase(Locale.getDefault())
                    setHeader(true)
                }
                result.add(header)
                result.add(country)
            } else {
                val prev = countries[index - 1]
                // Both initials are lowercased before comparing, so "angola" directly after
                // "Albania" stays under the same header.
                val firstChar = country.countryname[0].toString().lowercase(Locale.getDefault())
                val prevFirstChar = prev.countryname[0].toString().lowercase(Locale.getDefault())
                if (firstChar == prevFirstChar) {
                    // same initial — just append item
                    result.add(country)
                } else {
                    // new initial — create header and append item
                    val header = CountryResponse().apply {
                        countryname = country.countryname[0].toString().uppercase(Locale.getDefault())
                        setHeader(true)
                    }
                    result.add(header)
                    result.add(country)
                }
            }
        }

        return result
    }

    /**
     * Only an OK result for request 1354 continues: the returned token and session replace any
     * launch values (empty and 0 if missing), and the sign-up is submitted; a cancel leaves the
     * form as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1354 && resultCode == Activity.RESULT_OK) {
            otpToken = data?.getStringExtra("param_otp_token") ?: ""
            sessionId = data?.getLongExtra("param_session_id", 0L) ?: 0L
            submitSignUp()
        }
    }

    /**
     * Each watcher hides its field's error label after every edit and recomputes the button state;
     * they are nested so they can call the private updateContinueButton.
     */
    private class SignUpNameWatcher(private val binding: ActivitySignupV2Binding, private val activity: SignUpActivityV2) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable) {
            binding.tvErrorName.visibility = View.GONE
            binding.tvErrorName.visibility = View.GONE

            activity.updateContinueButton()
        }
    }

    private class SignUpEmailWatcher(private val binding: ActivitySignupV2Binding, private val activity: SignUpActivityV2) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(editable: Editable) {
            binding.tvErrorEmail.visibility = View.GONE
            binding.tvErrorEmail.visibility = View.GONE

            activity.updateContinueButton()
        }
    }

    private class SignUpMobileWatcher(private val binding: ActivitySignupV2Binding, private val activity: SignUpActivityV2) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(editable: Editable) {
            binding.tvErrorPhone.visibility = View.GONE
            binding.tvErrorPhone.visibility = View.GONE

            activity.updateContinueButton()
        }
    }
}
