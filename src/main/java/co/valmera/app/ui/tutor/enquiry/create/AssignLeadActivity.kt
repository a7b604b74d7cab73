/*
 * Shows the tutors an enquiry's lead can be assigned to and returns the one tapped to the caller.
 * onCreate inflates the layout, injects and attaches the list presenter, then asks it for
 * assignees. The presenter answers through onAssigneesFetched, which fills the list and sets up
 * the tap that sets the result and closes the screen. Leaving by the up arrow finishes with no
 * result set, so the caller sees RESULT_CANCELED.
 */
package co.valmera.app.ui.tutor.enquiry.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.databinding.ActivityAssignLeadBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.enquiry.list.EnquiryListPresenter
import co.valmera.app.ui.tutor.enquiry.list.EnquiryListView
import javax.inject.Inject

/** Picks the tutor an enquiry is assigned to; the pick comes back as `param_selected_item` with RESULT_OK. */
class AssignLeadActivity : BaseActivity(), EnquiryListView {

    @Inject
    lateinit var presenter: EnquiryListPresenter<EnquiryListView>
    lateinit var binding: ActivityAssignLeadBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssignLeadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection has to run before attachView, because presenter is a lateinit that only this
        // call sets.
        activityComponent.inject(this)
        presenter.attachView(this)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.assign_lead)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fetch comes last, once the view is attached, so the answer has a view to reach.
        presenter.fetchAssignees()
    }

    override fun onAssigneesFetched(assignees: ArrayList<NameId>) {
        // Rows show names only, in the same order as assignees, so a row's position indexes
        // straight into that list.
        binding.lvLeads.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, assignees.map { it.name })
        binding.lvLeads.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("param_selected_item", assignees[position]))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The guard covers a destroy that comes before injection ran, where reading the lateinit
        // presenter would throw.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }
}
