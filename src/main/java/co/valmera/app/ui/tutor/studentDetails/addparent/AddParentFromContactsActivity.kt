/*
 * Lets the user pick a contact and either saves it as a parent for a student or returns it to the
 * screen that opened this one. createIntent starts the save mode, which needs a batch code and
 * usually a student id. createEditParentIntent starts the return mode, which skips the batch code.
 * onCreate first reads these extras, then sets up the view model and observes its add result,
 * which closes the screen with RESULT_OK on success. The contact picker fragment calls back into
 * onContactsSelected, and that method chooses between returning the contact and saving it.
 */
package co.valmera.app.ui.tutor.studentDetails.addparent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment
import co.valmera.app.databinding.ActivityAddStudentFromContactsBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddContactViewModel

class AddParentFromContactsActivity : BaseActivity(),
    SelectContactsFragment.OnFragmentInteractionListener {

    private lateinit var binding: ActivityAddStudentFromContactsBinding
    private lateinit var viewModel: AddContactViewModel
    var batchCode: String? = null
    var isFromAddEditParent = false

    companion object {
        /**
         * A null or zero studentId is left out of the intent. Without it, onContactsSelected does
         * nothing when the user picks a contact.
         */
        fun createIntent(ctx: Context, batchCode: String, studentId: Int?): Intent {
            val intent = Intent(ctx, AddParentFromContactsActivity::class.java)
            intent.putExtra("PARAM_BATCH_CODE", batchCode)
            if (studentId != null && studentId != 0) {
                intent.putExtra("param_student_id", studentId)
            }
            return intent
        }

        fun createEditParentIntent(ctx: Context, isFromAddEditParent: Boolean): Intent {
            val intent = Intent(ctx, AddParentFromContactsActivity::class.java)
                .putExtra("IS_FROM_ADD_EDIT_PARENT", isFromAddEditParent)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddStudentFromContactsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // In return mode the batch code is never read, so batchCode stays null and is passed to
        // the view model as null.
        if (intent.getBooleanExtra("IS_FROM_ADD_EDIT_PARENT", false)) {
            isFromAddEditParent =
                intent.getBooleanExtra("IS_FROM_ADD_EDIT_PARENT", false)
        } else {
            // Save mode cannot go on without a batch code, so the screen shows an error and closes
            // before the view model is set up.
            if (intent.getStringExtra("PARAM_BATCH_CODE") == null) {
                showToast(R.string.error)
                finish()
                return
            }
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        }
        // Must run after batchCode is set, because initViewModel passes it to the view model.
        initViewModel()

        showSelectContactsFragment()
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.getAddStudentsLiveData().observe(this) {
            handleViewState(it)
        }
    }

    private fun initViewModel() {
        // Injection must happen before viewModelFactory is used on the next line.
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[AddContactViewModel::class.java]
        // Uses an empty country code when there are no organization details.
        val countryISO = viewModel.getOrganizationDetails()?.countryISO ?: ""
        viewModel.setCountryCode(countryISO)
        viewModel.setBatchCode(batchCode)
    }

    private fun handleViewState(state: Resource<Any>) {
        when (state.status) {
            // Only a successful save closes the screen. An error just hides the loader so the user
            // can pick again.
            ResourceStatus.SUCCESS -> {
                hideLoading()
                setResult(RESULT_OK, Intent())
                finish()
            }
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.ERROR -> hideLoading()
        }
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_close_cross)
            setTitleTextColor(ContextCompat.getColor(this@AddParentFromContactsActivity, R.color.white))
            setSupportActionBar(this)
            supportActionBar?.apply {
                setTitle(R.string.add_parent)
                setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun onContactsSelected(selectedContacts: ArrayList<ContactModel>) {
        // Only the first selected contact is used in both modes.
        if (selectedContacts.isEmpty()) return
        if (isFromAddEditParent) {
            val model = selectedContacts[0]
            val intent = Intent()
            intent.putExtra("name", model.name)
            // The caller reads the result extras "name" and "number".
            intent.putExtra("number", model.mobile)
            setResult(RESULT_OK, intent)
            finish()
        } else if (intent.getIntExtra("param_student_id", 0) != 0) {
            viewModel.addContactForStudent(
                selectedContacts[0],
                intent.getIntExtra("param_student_id", 0)
            )
        }

    }

    private fun showSelectContactsFragment() {
        setupToolbar()
        // Stops a second picker from being added when the activity is recreated and the fragment
        // manager has already restored the first one.
        if (supportFragmentManager.findFragmentByTag("SelectContactsFragment") != null) return
        supportFragmentManager.beginTransaction().also {
            it.add(
                R.id.frame_layout,
                SelectContactsFragment.newInstance(true),
                "SelectContactsFragment"
            ).addToBackStack("SelectContactsFragment")
        }.commit()
    }

    /**
     * Closes the activity at once. By default, back would first pop the picker's back-stack entry
     * and leave an empty frame.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
