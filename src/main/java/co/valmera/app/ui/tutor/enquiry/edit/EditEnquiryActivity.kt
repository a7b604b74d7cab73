/*
 * Hosts EnquiryDetailsFragment to create or edit an enquiry, and saves it through the list
 * presenter. The fragment calls saveEnquiry with the filled entity. The presenter creates or
 * updates depending on whether an enquiry came in, then answers through onEnquirySaved, which
 * returns the saved enquiry and closes. The fragment is added only on first creation; after
 * recreation it is left as the fragment manager restored it.
 */
package co.valmera.app.ui.tutor.enquiry.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.databinding.ActivityEditEnquiryBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.enterdetails.EnquiryDetailsFragment
import co.valmera.app.ui.tutor.enquiry.list.EnquiryListPresenter
import co.valmera.app.ui.tutor.enquiry.list.EnquiryListView
import javax.inject.Inject

/**
 * Hosts the enquiry form: a new enquiry (with its first follow-up) when no `param_enquiry` is given, else that
 * enquiry to edit. The saved enquiry comes back as `param_enquiry` with RESULT_OK.
 */
class EditEnquiryActivity : BaseActivity(), EnquiryDetailsFragment.OnEnquiryActionListener, EnquiryListView {

    @Inject
    lateinit var presenter: EnquiryListPresenter<EnquiryListView>
    /**
     * Null means a new enquiry. It decides the title, the fragment's new flag and whether saving
     * creates or updates.
     */
    private var enquiry: Enquiry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityEditEnquiryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.attachView(this)
        enquiry = intent.getParcelableExtra(EnquiryDetailsActivity.PARAM_ENQUIRY)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = enquiry?.name ?: getString(R.string.enquiries)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Skipped after recreation, because fl_container already holds the restored fragment and
        // replacing it would drop its state.
        if (savedInstanceState == null) {
            // Defaults to editable when the caller passes nothing, as the list's Add action does.
            val editable = intent.getBooleanExtra(EnquiryDetailsActivity.KEY_IS_EDITABLE, true)
            // The name and mobile extras pre-fill the form and may be null. commitNow puts the
            // fragment in place before onCreate returns.
            supportFragmentManager.beginTransaction().replace(R.id.fl_container,
                EnquiryDetailsFragment.newInstance(enquiry, enquiry == null,
                    intent.getStringExtra(EnquiryDetailsFragment.PARAM_NAME), intent.getStringExtra(EnquiryDetailsFragment.PARAM_MOBILE), editable), EnquiryDetailsFragment.TAG).commitNow()
        }
    }

    /**
     * With no incoming enquiry the id is null and a new one is created. Editing enquiry 42 updates
     * 42.
     */
    override fun saveEnquiry(entity: Enquiry) = presenter.saveEnquiry(entity, enquiry?.id)

    override fun onEnquirySaved(enquiry: Enquiry) {
        // Returns the enquiry the server answered with, not the entity that was sent.
        setResult(Activity.RESULT_OK, Intent().putExtra(EnquiryDetailsActivity.PARAM_ENQUIRY, enquiry))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Skips detaching when the destroy came before injection set the presenter.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }
}
