/*
 * Lets the user add a parent to a student or edit an existing parent. onCreate reads the intent
 * extras and the organization's mobile regex, country ISO and saveUserInfoType from the presenter.
 * It picks edit mode when a number or email was passed, and uses saveUserInfoType to decide which
 * of the mobile and email fields are shown and required. onSaveClick validates the inputs and then
 * calls the presenter's updateParent or addParent. A contact can be picked through
 * AddParentFromContactsActivity under request code 101, and onActivityResult copies the picked
 * name and number into the form.
 */
package co.valmera.app.ui.common.userprofile.editparent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View

import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import co.valmera.app.utils.AppConstants

import co.valmera.app.utils.ViewUtils

import co.valmera.app.databinding.ActivityAddEditParentBinding

import java.util.HashMap

import javax.inject.Inject

import co.valmera.app.utils.analytics.WebEngageTracker


class AddEditParentActivity : BaseActivity(), AddEditParentView {

    @Inject
    lateinit var presenter: AddEditParentPresenter<AddEditParentView>

    lateinit var binding: ActivityAddEditParentBinding

    /**
     * -1 means no id was passed. The save calls also fall back to -1 if this is null.
     */
    private var studentId: Int? = -1
    private var parentId: Int? = -1
    private var userName: String? = ""
    private var userNumber: String? = ""
    private var userEmail: String? = ""
    var mobileRequired : Boolean = false
    var emailRequired : Boolean = false
    var isEditMode: Boolean = false
    /**
     * When ViewUtils.isFalse rejects this value, the prefilled email and mobile fields are
     * disabled and shown with the disabled background.
     */
    private var signedUp = AppConstants.TriState.NO.value
    /**
     * Stays null when the organization has no mobile regex. In that case null is what
     * ViewUtils.isValidMobile receives.
     */
    private var mobilePattern: Regex? = null
    /**
     * Defaults to MOBILE until onCreate replaces it with the organization's setting.
     */
    var saveUserInfoType = AppConstants.ContactChannel.MOBILE.value
    private var countryIso: String = ""

    /**
     * The request code 101 must match the check in onActivityResult, or the picked contact is
     * ignored.
     */
    fun onAddContactClick(view: View) {
        startActivityForResult(AddParentFromContactsActivity.createEditParentIntent(this, true), 101)
    }

    /**
     * The checks run in order: empty name, empty mobile when required, empty email when required,
     * name shorter than 3 characters, then a format check for each active channel. The first
     * failure shows a toast and stops. Example: the name "Al" with a filled mobile gets the
     * 3-character toast.
     */
    fun onSaveClick(view: View) {
        hideKeyboard()
       if(binding.nameInput.text.isNullOrEmpty()) {
           showToast(getString(R.string.name_cant_be_empty))
       }

        else if (TextUtils.isEmpty(binding.mobileInput.text) && mobileRequired ) {
            showToast(getString(R.string.mobile_no_cant_be_empty))

        }else if (TextUtils.isEmpty(binding.emailInput.text) && emailRequired)
        {
            showToast(getString(R.string.email_id_cant_be_empty))
        }
        else if(binding.nameInput.text!!.length <3)
       {
           showToast(getString(R.string.name_should_be_at_least_3_char))
       }

        else {
            // This is the same condition that sets mobileRequired, so a hidden field is never
            // format-checked.
            if (saveUserInfoType == AppConstants.ContactChannel.MOBILE.value || saveUserInfoType == AppConstants.ContactChannel.BOTH.value) {
                if (!ViewUtils.isValidMobile(binding.mobileInput.text.toString(), mobilePattern)) {
                    showToast(getString(R.string.invalid_mobile_info))
                    return
                }
            }

            if (saveUserInfoType == AppConstants.ContactChannel.EMAIL.value || saveUserInfoType == AppConstants.ContactChannel.BOTH.value){
                if (!ViewUtils.isValidEmail(binding.emailInput.text.toString())) {
                    showToast(getString(R.string.invalid_error_info))
                    return
                }
            }

            // Edit mode updates the parent by parentId with the PARENT role. Add mode links the
            // new parent to studentId.
            if (isEditMode){
                WebEngageTracker.trackEvent("Profile_Parent Edit Save", HashMap(), this)
                presenter.updateParent(binding.nameInput.text.toString(), binding.mobileInput.text.toString(), binding.emailInput.text.toString(), parentId ?: -1, AppConstants.UserRole.PARENT.value)
            }

            else{
                WebEngageTracker.trackEvent("Profile_Parent Add Save", HashMap(), this)
                presenter.addParent(binding.nameInput.text.toString(), binding.mobileInput.text.toString(), binding.emailInput.text.toString(), studentId ?: -1)
            }
        }
   }

    fun onBackClick(view: View) {
        onBackPressed()
    }

    override fun fillContact(name: String, mobile: String) {
        binding.nameInput.setText(name)
        binding.mobileInput.setText(mobile)
    }

    /**
     * This must run before any presenter call, which is why onCreate calls it before reading the
     * organization details.
     */
    fun initPresenter() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("name") && data.hasExtra("number")) {
                val name = data.getStringExtra("name")
                // All non-digits are stripped. Example: "+91 98765-43210" becomes "919876543210",
                // which has 12 digits and starts with 91, so it becomes "9876543210".
                val number = data.getStringExtra("number")?.replace("[^0-9]".toRegex(), "")?.trim()
                // a 12-digit number starting with 91 carries the country code, drop it
                val mobileNumber = if (number?.length ?: 0 > 10 && number?.startsWith("91") == true && (number?.length ?: 0) == 12) {
                    number?.substring(2)
                } else {
                    number
                }
                // The form is filled only when both the name and the number are present.
                if (name != null && mobileNumber != null) {
                    fillContact(name, mobileNumber)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddEditParentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initPresenter()
        studentId = intent.getIntExtra(EXTRA_STUDENT_ID, -1)
        parentId = intent.getIntExtra(EXTRA_PARENT_ID, -1)
        userName = intent.getStringExtra(EXTRA_USER_NAME)
        userNumber = intent.getStringExtra(EXTRA_USER_NUMBER)
        userEmail = intent.getStringExtra(EXTRA_USER_EMAIL)
        signedUp = intent.getIntExtra(SIGNED_UP_KEY, AppConstants.TriState.NO.value)
        // The regex is compiled once here and reused for every validation on this screen.
        val mobileRegex = presenter.getOrganizationDetails()?.mobileRegex
        mobilePattern = if (mobileRegex != null) {
            Regex(mobileRegex)
        } else {
            null
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        userName?.let {
            binding.nameInput.setText(it)
        }

        userEmail?.let {
            binding.emailInput.setText(it)
            binding.emailInput.isEnabled = ViewUtils.isFalse(signedUp)
            if (!ViewUtils.isFalse(signedUp)) {
                binding.emailInput.setBackgroundResource(R.drawable.shape_rectangle_disabled)
            }
        }

        // Edit mode depends only on whether a number or email was passed, not on parentId. An
        // intent with only a name opens in add mode, and only that mode shows the
        // add-from-contacts button.
        if (!ViewUtils.isNotEmpty(userNumber) && !ViewUtils.isNotEmpty(userEmail)) {
            isEditMode = false
            supportActionBar?.title = getString(R.string.add_parent)
            binding.mobileInput.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            binding.emailInput.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            binding.addFromContactsButton.setVisibility(View.VISIBLE)
            binding.addFromContactsLabel.visibility = View.VISIBLE
        } else {
            supportActionBar?.title = getString(R.string.edit_parent)
            isEditMode = true
        }

        if (ViewUtils.isNotEmpty(userNumber)) {
            // All non-digits are stripped before the prefix check below.
            userNumber = userNumber?.replace("[^0-9]".toRegex(), "")?.trim()
            presenter.getOrganizationDetails()?.countryISO?.let {
                countryIso = it
            }
            // If the digits begin with countryIso and are not a valid number as they stand, that prefix is removed
            // before display. Example: with "91", "911234567890" becomes "1234567890"; "9123456789" stays.
            if (userNumber?.startsWith(countryIso) == true && !ViewUtils.isValidMobile(userNumber, mobilePattern)) {
                userNumber = userNumber?.substring(countryIso.length)
            }

            binding.mobileInput.setText(userNumber)
            binding.mobileInput.isEnabled = ViewUtils.isFalse(signedUp)

            // This uses the same condition as the enabled state set above, so a disabled field
            // always shows the disabled background.
            if (!ViewUtils.isFalse(signedUp)) {
                binding.mobileInput.setBackgroundResource(R.drawable.shape_rectangle_disabled)
            }
        }

        // This must run before the required flags are computed, because both flags are derived
        // from saveUserInfoType.
        presenter.getOrganizationDetails()?.let {
            saveUserInfoType = it.saveUserInfoType
        }

        mobileRequired = saveUserInfoType == AppConstants.ContactChannel.MOBILE.value || saveUserInfoType == AppConstants.ContactChannel.BOTH.value
        emailRequired= saveUserInfoType == AppConstants.ContactChannel.EMAIL.value || saveUserInfoType == AppConstants.ContactChannel.BOTH.value

        // A channel that is not required is hidden entirely, and onSaveClick skips its checks.
        binding.mobileLayout.visibility = ViewUtils.toVisibility(mobileRequired)
        binding.emailLayout.visibility = ViewUtils.toVisibility(emailRequired)
        binding.addFromContactsButton.setOnClickListener(this::onAddContactClick)
        binding.saveButton.setOnClickListener(this::onSaveClick)
        binding.backButton.setOnClickListener(this::onBackClick)
    }

    companion object {
        const val EXTRA_STUDENT_ID = "EXTRA_STUDENT_ID"
        const val EXTRA_PARENT_ID = "EXTRA_PARENT_ID"
        const val EXTRA_USER_NAME = "EXTRA_USER_NAME"
        const val EXTRA_USER_NUMBER = "EXTRA_USER_NUMBER"
        const val EXTRA_USER_EMAIL = "EXTRA_USER_EMAIL"
        const val SIGNED_UP_KEY = "SIGNED_UP_KEY"
    }

    /**
     * The toolbar's up arrow behaves the same as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The opener receives RESULT_OK with no data.
     */
    override fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Returns an empty string when the organization details or their ISO code are missing.
     */
    override fun getCountryIso(): String = presenter.getOrganizationDetails()?.countryISO.orEmpty()
}
