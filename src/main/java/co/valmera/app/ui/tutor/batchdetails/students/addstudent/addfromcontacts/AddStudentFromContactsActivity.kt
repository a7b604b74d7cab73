/*
 * Runs a contact picker that adds the chosen contacts as students, faculty, enquiry caretakers or
 * payment caretakers through AddContactViewModel, picking the mode from intent extras. onCreate
 * builds the binding and view model, reads the extras, passes the country and batch code to the
 * view model, shows SelectContactsFragment and starts observing. Each selection goes to one view
 * model call. A successful add finishes with the added students. A returned error model opens a
 * bottom sheet, which can lead to an error list screen whose OK result also closes this one. The
 * callbacks share selectedContacts, batchCode and studentErrorModel.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment
import co.valmera.app.ui.tutor.batchdetails.students.bau.AddStudentBottomSheetFragment
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.utils.NumberUtils
import co.valmera.app.databinding.ActivityAddStudentFromContactsBinding
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddContactViewModel

class AddStudentFromContactsActivity : BaseActivity(),
        SelectContactsFragment.OnFragmentInteractionListener,
        AddStudentBottomSheetFragment.OnStudentErrorsListener {

    private var _binding: ActivityAddStudentFromContactsBinding? = null
    private val binding get() = _binding!!
    /**
     * Set only in the plain batch flow and null in the caretaker and course flows; it goes to the
     * view model, the bottom sheet and the error list screen.
     */
    private var batchCode: String? = null
    /**
     * Replaced on every selection and later trimmed in place by filterExistingStudents before it
     * is turned into the result.
     */
    private var selectedContacts: ArrayList<ContactModel>? = null
    private var isFaculty: Boolean = false
    private var isEnquiryCaretaker: Boolean = false
    private var isPaymentCaretaker: Boolean = false
    private lateinit var viewModel: AddContactViewModel
    /**
     * The last error model received; openErrorList reads its list, header and footer.
     */
    private var studentErrorModel: StudentErrorModel? = null

    companion object {
        /**
         * onActivityResult matches this code to tell a return from StudentErrorListInfoActivity.
         */
        const val REQUEST_CODE_ERROR_LIST = 3250
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityAddStudentFromContactsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initializeViewModel()
        // initializeData has already called finish here, so returning skips fragment setup and
        // observers for a screen that is closing.
        if (!initializeData()) {
            return
        }
        loadInitialData()
        showSelectContactsFragment()
        observeViewModel()
    }

    private fun initializeViewModel() {
        viewModel = ViewModelProvider(this, viewModelFactory).get(AddContactViewModel::class.java)
    }

    // Returns false when the screen was closed because the batch code is missing
    private fun initializeData(): Boolean {
        // The extras are checked in a fixed order: enquiry caretaker, then payment caretaker, then
        // course id, then batch. Only the batch flow requires a value, so a missing batch code
        // closes the screen.
        if (intent.hasExtra("PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS")) {
            isEnquiryCaretaker = true
        } else if (intent.hasExtra("PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS")) {
            isPaymentCaretaker = true
        } else if (intent.hasExtra("param_course_id")) {
            intent.getIntExtra("param_course_id", -1)
            if (intent.hasExtra("PARAM_ADD_FACULTY")) {
                isFaculty = true
            }
        } else {
            if (intent.getStringExtra("PARAM_BATCH_CODE") == null) {
                showMessage(R.string.error)
                finish()
                return false
            } else {
                batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                intent.getIntExtra("PARAM_BATCH_ID", -1)
                if (intent.hasExtra("PARAM_ADD_FACULTY")) {
                    isFaculty = true
                }
            }
        }
        return true
    }

    private fun loadInitialData() {
        activityComponent.inject(this)
        // Falls back to an empty country code when there are no organization details or no ISO
        // code.
        val countryCode = viewModel.getOrganizationDetails()?.countryISO ?: ""
        viewModel.setCountryCode(countryCode)
        viewModel.setBatchCode(batchCode)
    }

    private fun observeViewModel() {
        viewModel.getAddStudentsLiveData().observe(this, Observer {
            handleContactsResult(it)
        })

        viewModel.getStudentErrorsLiveData().observe(this, Observer {
            handleErrorModelResult(it)
        })
    }

    /**
     * An error only hides the progress and keeps the screen open, so the user can pick contacts
     * again.
     */
    private fun handleContactsResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showProgress()
            ResourceStatus.ERROR -> hideProgress()
            ResourceStatus.SUCCESS -> {
                hideProgress()
                // This is a safe cast: data that is not a list becomes null, and
                // finishWithStudents treats null the same as an empty list.
                finishWithStudents(resource.data as? ArrayList<StudentBaseModel>)
            }
            else -> {}
        }
    }

    /**
     * Only SUCCESS is handled; a null error model shows nothing.
     */
    private fun handleErrorModelResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                hideProgress()
                val errorModel = resource.data as StudentErrorModel?
                if (errorModel != null) {
                    studentErrorModel = errorModel
                    AddStudentBottomSheetFragment.newInstance(errorModel, batchCode).apply {
                        // The sheet reports back through openErrorList and onContactErrorsReceived
                        // on this activity.
                        setStudentErrorsListener(this@AddStudentFromContactsActivity)
                        show(supportFragmentManager, AddStudentBottomSheetFragment::class.java.name)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * If no error model has arrived yet, the list, header and footer extras are all null.
     */
    override fun openErrorList() {
        val intent = Intent(this, StudentErrorListInfoActivity::class.java).apply {
            putParcelableArrayListExtra("extra_param_error_list", studentErrorModel?.errorList)
            putExtra("extra_param_header", studentErrorModel?.header)
            putExtra("extra_param_footer", studentErrorModel?.footer)
            putExtra("extra_param_batch_code", batchCode)
        }
        startActivityForResult(intent, REQUEST_CODE_ERROR_LIST)
    }

    /**
     * Corrected errors go back to the view model, and their outcome returns through the same two
     * LiveData observers.
     */
    override fun onContactErrorsReceived(errorList: ArrayList<ContactErrorModel>) {
        viewModel.resolveContactErrors(errorList)
    }

    /**
     * The caretaker flags win over isFaculty, matching the order in initializeData. Course faculty
     * gets the course id from the launching intent, with -1 as the default.
     */
    override fun onContactsSelected(selectedContacts: ArrayList<ContactModel>) {
        this.selectedContacts = selectedContacts

        if (isPaymentCaretaker) {
            viewModel.addPaymentCaretakers(selectedContacts)
        } else if (isEnquiryCaretaker) {
            viewModel.addEnquiryCaretakers(selectedContacts)
        } else if (isFaculty) {
            if (intent.hasExtra("param_course_id")) {
                intent.getIntExtra("param_course_id", -1).let {
                    viewModel.addFacultyToCourse(selectedContacts, it, 1)
                }
            } else {
                viewModel.addFaculty(selectedContacts, 1)
            }
        } else {
            viewModel.addContacts(selectedContacts)
        }
    }

    override fun onHelpClicked() {
        viewModel.getOrganizationDetails()?.helpAndSupport?.let { cta ->
            cta.deeplink?.let { deeplink ->
                DeeplinkNavigator.openDeeplink(this, deeplink, viewModel.getUserBaseModel().type)
            }
        }
    }

    /**
     * A non-empty server list removes the contacts that match it; otherwise every selected contact
     * is returned. The view model's added name ids are attached in both cases.
     */
    private fun finishWithStudents(list: ArrayList<StudentBaseModel>?) {
        val intent = Intent()
        if (list != null && list.size > 0) {
            intent.putParcelableArrayListExtra("param_added_students", filterExistingStudents(list))
        } else {
            intent.putParcelableArrayListExtra("param_added_students", getContactsAsStudents())
        }
        intent.putParcelableArrayListExtra("PARAM_ADDED_NAME_ID", viewModel.getAddedNameIds())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Wraps each selected contact in StudentBaseModel in selection order; a null selection gives
     * an empty list.
     */
    private fun getContactsAsStudents(): ArrayList<StudentBaseModel> {
        val students = ArrayList<StudentBaseModel>()
        selectedContacts?.let {
            for (i in it) {
                students.add(StudentBaseModel(i))
            }
        }
        return students
    }

    // Removes the selected contacts whose number matches a returned student and returns the rest as students
    private fun filterExistingStudents(list: ArrayList<StudentBaseModel>): ArrayList<StudentBaseModel> {
        val existingContacts = ArrayList<ContactModel>()

        for (contact in selectedContacts!!) {
            for (student in list) {
                // Spaces and hyphens are stripped, so "98765 432-10" becomes "9876543210", which
                // has 10 characters.
                var contactMobile = contact.mobile?.replace(" ".toRegex(), "")?.replace("-".toRegex(), "")?.trim()

                // A non-empty number under 10 characters skips the comparison, so that contact is
                // never removed; a null or empty number is formatted from "".
                if (contactMobile.isNullOrEmpty() || contactMobile.length >= 10) {
                    // The second value of formatNumber, built with the organization's ISO code, is
                    // what gets compared with the student's mobile.
                    contactMobile = NumberUtils().formatNumber(contactMobile ?: "", null, viewModel.getOrganizationDetails()?.countryISO).second

                    if (contactMobile == student.mobile) {
                        existingContacts.add(contact)
                    }
                }
            }
        }

        // This mutates the field itself. For example, if A and B were selected and the server
        // returned A's number, only B remains, and getContactsAsStudents then returns B.
        selectedContacts?.removeAll(existingContacts)
        return getContactsAsStudents()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the error list screen ends with OK, this screen ends with OK too, passing back its
        // own launching intent rather than the returned data.
        if (requestCode == REQUEST_CODE_ERROR_LIST && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Closes the screen directly, so the fragment's back stack entry is not popped on its own,
     * which would leave the frame empty.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, reading binding throws, because the getter uses !!.
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation closes the screen without setting a result.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        binding.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(binding.toolbar)

        when {
            // The title follows the same flag order as the add calls.
            isEnquiryCaretaker || isPaymentCaretaker -> supportActionBar?.setTitle(R.string.add_caretaker)
            isFaculty -> supportActionBar?.setTitle(R.string.add_faculty)
            else -> supportActionBar?.setTitle(R.string.add_student)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun showSelectContactsFragment() {
        setupToolbar()
        // After recreation the fragment manager restores the tagged fragment, so this check avoids
        // adding a second copy, while the toolbar is still set up on every call.
        if (supportFragmentManager.findFragmentByTag("SelectContactsFragment") != null) return
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.frame_layout, SelectContactsFragment.newInstance(false), "SelectContactsFragment").addToBackStack("SelectContactsFragment")
        transaction.commit()
    }
}
