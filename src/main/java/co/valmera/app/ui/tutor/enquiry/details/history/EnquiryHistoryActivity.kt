/*
 * Shows the follow-ups of one enquiry that were already marked done or missed. onCreate reads the
 * enquiry from the intent, sets up an empty EnquiryActivityAdapter and asks the details presenter
 * for the history list. onEnquiryActivitiesFetched replaces the adapter's contents with the
 * answer. With no enquiry in the intent, the toolbar has no title and nothing is fetched.
 */
package co.valmera.app.ui.tutor.enquiry.details.history

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.databinding.ActivityEnquiryHistoryBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryActivityAdapter
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsPresenter
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsView
import javax.inject.Inject

/** An enquiry's past follow-ups, each marked done or missed. */
class EnquiryHistoryActivity : BaseActivity(), EnquiryDetailsView {

    @Inject
    lateinit var presenter: EnquiryDetailsPresenter<EnquiryDetailsView>
    lateinit var adapter: EnquiryActivityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityEnquiryHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.attachView(this)
        // Read under the same key that EnquiryDetailsActivity uses, so callers pass it the same
        // way.
        val enquiry = intent.getParcelableExtra<Enquiry>(EnquiryDetailsActivity.PARAM_ENQUIRY)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = enquiry?.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The adapter starts with its own empty list, which updateActivities later refills.
        adapter = EnquiryActivityAdapter(this, ArrayList(), presenter)
        binding.rvActivities.layoutManager = LinearLayoutManager(this)
        binding.rvActivities.adapter = adapter
        enquiry?.let {
            // -1 means the user acts for themselves. For example, caretakerTutorId 7 sends -1 when
            // the user is 7 and sends 7 when the user is 3.
            val tutorId = if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId
            // true asks for the done and missed follow-ups rather than the pending ones.
            presenter.fetchEnquiryActivities(it.id, tutorId, true)
        }
    }

    override fun onEnquiryActivitiesFetched(model: EnquiryListActivityModel?) {
        // A null model or a missing list clears the rows.
        adapter.updateActivities(model?.enquiryActivityModel?.enquiryActivities)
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
