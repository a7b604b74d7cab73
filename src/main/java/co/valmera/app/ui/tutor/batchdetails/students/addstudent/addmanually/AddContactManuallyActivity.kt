/*
 * Collects one contact (name plus mobile, email or both) through a form, checks it, and sends it
 * through AddContactViewModel, either as a contact list or for an existing student id. onCreate
 * needs the batch code and add type extras, builds the view model before the input fields because
 * setupInputFields reads organization details from it, and then observes two LiveData streams. A
 * successful add returns the built student list to the caller as RESULT_OK. An error payload opens
 * AddStudentBottomSheetFragment, whose callbacks send fixed contacts back to the view model or
 * open StudentErrorListInfoActivity. The fields contacts and errorModel carry state from
 * submission and error delivery to those later callbacks.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.batchdetails.students.bau.AddStudentBottomSheetFragment
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.databinding.ActivityAddContactBinding
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddContactViewModel

class AddContactManuallyActivity : BaseActivity(), AddStudentBottomSheetFragment.OnStudentErrorsListener {
    override fun onHelpClicked() {
        // Navigation happens only when the organization has helpAndSupport with a non-null
        // deeplink; the target passed on comes from the data manager's help deeplink and the
        // user's type.
        viewModel.getOrganizationDetails()?.helpAndSupport?.apply {
            deeplink?.let {
                DeeplinkNavigator.navigate(
                    this@AddContactManuallyActivity,
                    viewModel.getDataManager().getHelpDeeplink(),
                    viewModel.getUserBaseModel().type
                )
            }
        }
    }


    lateinit var viewModel: AddContactViewModel
    var activityBinding: ActivityAddContactBinding? = null
    /**
     * Stays null until submitContact passes validation; buildStudentList reads it when the add
     * succeeds.
     */
    var contacts: ArrayList<ContactModel>? = null
    /**
     * Holds the latest error payload so openErrorList can pass on its list, header and footer.
     */
    var errorModel: StudentErrorModel? = null
    /**
     * 4 submits a contact list, 5 only changes the title to add parent; onCreate sets it from the
     * intent.
     */
    var addType = 0
    /**
     * Decides which fields are shown and required; setupInputFields replaces this default with the
     * organization's setting.
     */
    var saveUserInfoType = AppConstants.ContactChannel.MOBILE.value
    var batchCode: String? = null
    /**
     * These two flags are set only in setupInputFields and control which checks submitContact
     * runs.
     */
    var mobileEnabled = false
    var emailEnabled = false
    /**
     * Null when the organization has no mobileRegex, and passed as is to ViewUtils.isValidMobile.
     */
    var mobileValidator: Regex? = null
    /**
     * Throws if read before onCreate inflates the layout.
     */
    val binding: ActivityAddContactBinding
        get() = activityBinding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityBinding = ActivityAddContactBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Needs a non-null batch code string and the add type key; otherwise an error is shown and
        // the activity finishes without setting a result.
        if (intent != null && intent.getStringExtra("PARAM_BATCH_CODE") != null && intent.hasExtra("param_add_type")) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            addType = intent.getIntExtra("param_add_type", 4)
            // Must run before setupInputFields and observeViewModel, since both use the lateinit
            // viewModel.
            setupViewModel()
            setupInputFields()
            observeViewModel()
        } else {
            showError(getString(R.string.error))
            finish()
        }
    }

    fun setupInputFields() {
        // Example: EMAIL hides the mobile field and makes only email required, while any value
        // other than BOTH or EMAIL, including the MOBILE fallback for missing details, shows
        // mobile only.
        saveUserInfoType = viewModel.getOrganizationDetails()?.saveUserInfoType ?: AppConstants.ContactChannel.MOBILE.value
        mobileValidator = viewModel.getOrganizationDetails()?.mobileRegex?.let { Regex(it) }
        ViewUtils.setInternational(viewModel.getOrganizationDetails()?.isInternational)
        setupToolbar()
        when (saveUserInfoType) {
            AppConstants.ContactChannel.BOTH.value -> {
                mobileEnabled = true
                emailEnabled = true
                binding.llEnterDetails.mobileLayout.visibility = View.VISIBLE
                binding.llEnterDetails.emailLayout.visibility = View.VISIBLE
            }
            AppConstants.ContactChannel.EMAIL.value -> {
                mobileEnabled = false
                emailEnabled = true
                binding.llEnterDetails.mobileLayout.visibility = View.GONE
                binding.llEnterDetails.emailLayout.visibility = View.VISIBLE
            }
            else -> {
                mobileEnabled = true
                emailEnabled = false
                binding.llEnterDetails.mobileLayout.visibility = View.VISIBLE
                binding.llEnterDetails.emailLayout.visibility = View.GONE
            }
        }

    }

    fun setupViewModel() {
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[AddContactViewModel::class.java]
        // Passes an empty country code when organization details or countryISO are missing.
        viewModel.setCountryCode(viewModel.getOrganizationDetails()?.countryISO ?: "")
        viewModel.setBatchCode(batchCode)
    }

    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)
        // Only type 5 gets the parent title; every other type, including 4, shows add student.
        if (addType == 5) {
            supportActionBar?.setTitle(R.string.add_parent)
        } else {
            supportActionBar?.setTitle(R.string.add_student)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun observeViewModel() {
        viewModel.getAddStudentsLiveData().observe(this) { resource ->
            onAddResourceChanged(resource)
        }
        viewModel.getStudentErrorsLiveData().observe(this) { resource ->
            onErrorResourceChanged(resource)
        }
    }

    fun onAddResourceChanged(data: Resource<*>) {
        // ERROR only hides the loader with no message here; SUCCESS returns the students built
        // from contacts under param_added_students and closes.
        when (data.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.ERROR -> hideLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val intent = Intent()
                intent.putParcelableArrayListExtra("param_added_students", buildStudentList())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else -> {}
        }
    }

    /**
     * Makes one StudentBaseModel per submitted contact, or an empty list when submitContact never
     * reached the point of filling contacts.
     */
    fun buildStudentList(): ArrayList<StudentBaseModel> {
        val studentBaseModels = ArrayList<StudentBaseModel>()
        contacts?.forEach { contactModel -> studentBaseModels.add(StudentBaseModel(contactModel)) }
        return studentBaseModels
    }

    fun onErrorResourceChanged(data: Resource<*>) {
        // Only SUCCESS with a non-null payload opens the sheet; every other status is ignored
        // here.
        when (data.status) {
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val model = data.data as StudentErrorModel?
                if (model != null) {
                    errorModel = model
                    val addStudentBottomSheetFragment =
                        AddStudentBottomSheetFragment.newInstance(model, batchCode)
                    // Without this listener the sheet's callbacks would not reach
                    // onContactErrorsReceived or openErrorList.
                    addStudentBottomSheetFragment.setStudentErrorsListener(this)

                    addStudentBottomSheetFragment.show(
                        supportFragmentManager,
                        AddStudentBottomSheetFragment::class.java.name
                    )
                }
            }
            else -> {}
        }
    }

    override fun onContactErrorsReceived(errorList: ArrayList<ContactErrorModel>) {
        // Sends the contacts fixed in the sheet back to the view model for another attempt.
        viewModel.resolveContactErrors(errorList)
    }
    override fun openErrorList() {
        val intent = Intent(this, StudentErrorListInfoActivity::class.java)
        intent.putParcelableArrayListExtra(
            "extra_param_error_list", errorModel?.getErrorList()
        )
        intent.putExtra("extra_param_header", errorModel?.getHeader())
        intent.putExtra("extra_param_footer", errorModel?.getFooter())
        intent.putExtra("extra_param_batch_code", batchCode)
        startActivityForResult(intent, 3250)
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // Reuses a single-option menu and retitles its one item as done, which starts
        // submitContact.
        menu?.findItem(R.id.option_1)?.setTitle(R.string.done)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The close icon finishes without setting a result.
                finish()
                true
            }

            R.id.option_1 -> {
                submitContact()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    fun submitContact() {
        // Checks run in a fixed order and stop at the first failure: empty fields, then name
        // length, then mobile and email format. Example: in mobile-only mode, name "Al" with an
        // empty mobile shows the mandatory number message, not the length message.
        hideKeyboard()
        if (binding.llEnterDetails.etName.text.isEmpty()) {
            showMessage(getString(R.string.name_cannot_empty))
            return
        }
        if (mobileEnabled && binding.llEnterDetails.etMobile.text.isEmpty()) {
            showMessage(getString(R.string.mandatory_number))
            return
        }
        if (emailEnabled && binding.llEnterDetails.etEmail.text.isEmpty()) {
            showMessage(R.string.mandatory_email)
            return
        }
        if (binding.llEnterDetails.etName.text.length < 3) {
            showMessage(R.string.name_should_be_at_least_3_char)
            return
        }
        if (mobileEnabled && !ViewUtils.isValidMobile(binding.llEnterDetails.etMobile.text.toString(), mobileValidator)) {
            showMessage(getString(R.string.enter_valid_mobile_numer))
            return
        }
        if (emailEnabled && !ViewUtils.isValidEmail(binding.llEnterDetails.etEmail.text.toString())) {
            showMessage(getString(R.string.enter_valid_email_id))
            return
        }
        // A new list on each submit keeps retries from piling up contacts.
        contacts = ArrayList()
        val model = ContactModel()
        model.name = binding.llEnterDetails.etName.text.toString()
        // Mobile and email are both copied even when their field is hidden, so a hidden field
        // gives whatever text it holds, usually an empty string.
        model.mobile = binding.llEnterDetails.etMobile.text.toString()
        model.email = binding.llEnterDetails.etEmail.text.toString()
        contacts?.add(model)

        // Type 4 submits the contact list; otherwise the contact is added for the given student id
        if (addType == 4) {
            contacts?.let { viewModel.addContacts(it) }
        } else if (intent.getIntExtra("param_student_id", 0) != 0) {
            viewModel.addContactForStudent(model, intent.getIntExtra("param_student_id", 0))
        }
    }
}
