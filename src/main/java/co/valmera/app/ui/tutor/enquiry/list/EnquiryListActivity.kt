/*
 * Lists enquiries and leads from them to the detail, form and filter screens, reloading when any
 * of them returns OK. The filter screen's result is kept as the whole returned Intent.
 * fetchEnquiries turns its selected choices into query parameters for the presenter, and the same
 * extras go back when the filter screen reopens, so it shows the current choices. The presenter's
 * answer arrives in onEnquiriesFetched, which swaps the contents of the list the inner adapter
 * reads.
 */
package co.valmera.app.ui.tutor.enquiry.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.databinding.ActivityEnquiryListBinding
import co.valmera.app.databinding.ItemEnquiryBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.ui.tutor.enquiry.list.filter.EnquiryFilterActivity
import javax.inject.Inject

/**
 * The organisation's enquiries (the drawer's SCREEN_ENQUIRY): a row opens the enquiry, "Add" the form, "Filter" the
 * filter screen, whose choices (kept to reopen it with) narrow the list.
 */
class EnquiryListActivity : BaseActivity(), EnquiryListView {

    @Inject
    lateinit var presenter: EnquiryListPresenter<EnquiryListView>
    lateinit var binding: ActivityEnquiryListBinding
    /**
     * Refilled in place, so the adapter set once in onCreate keeps reading the same list.
     */
    val enquiries = ArrayList<Enquiry>()
    /**
     * Null until a filter screen returns OK. After that it holds the latest such result in full,
     * replacing the one before.
     */
    private var filters: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnquiryListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.attachView(this)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.enquiries)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.rvEnquiries.layoutManager = LinearLayoutManager(this)
        binding.rvEnquiries.adapter = EnquiriesAdapter()
        fetchEnquiries()
    }

    private fun fetchEnquiries() {
        // With no filters the map stays empty and the presenter is sent no conditions.
        val query = HashMap<String, String>()
        filters?.let { data ->
            fun picked(key: String, value: (Selectable) -> String) {
                // A missing key gives an empty list, and only choices marked selected count.
                val chosen = data.getParcelableArrayListExtra<Selectable>(key).orEmpty().filter { it.isSelected }
                // The key loses its prefix and the values are joined with commas. For example,
                // statuses with ids 2 and 5 selected become statuses=2,5, and a group with nothing
                // selected adds no key.
                if (chosen.isNotEmpty()) query[key.removePrefix("param_")] = chosen.joinToString(",", transform = value)
            }
            picked("param_statuses") { it.itemId }
            picked("param_followups") { it.itemId }
            picked("param_assignee") { it.itemId }
            // Sources and class-subject choices are sent by name, where the three above are sent
            // by id.
            picked("param_sources") { it.itemName }
            picked("param_class_sub") { it.itemName }
            // Dates go under their own keys, as the filter screen wrote them.
            data.getStringExtra("param_start_date")?.let { query["startDate"] = it }
            data.getStringExtra("param_end_date")?.let { query["endDate"] = it }
        }
        presenter.fetchEnquiries(query)
    }

    override fun onEnquiriesFetched(enquiries: ArrayList<Enquiry>) {
        this.enquiries.clear()
        this.enquiries.addAll(enquiries)
        binding.rvEnquiries.adapter?.notifyDataSetChanged()
    }

    private fun openEnquiry(enquiry: Enquiry) {
        // Opened for a result so that an OK from the detail screen reloads the list. The current
        // tutor is an empty TutorBaseModel and the enquiry is marked editable.
        startActivityForResult(Intent(this, EnquiryDetailsActivity::class.java)
            .putExtra(EnquiryDetailsActivity.PARAM_ENQUIRY, enquiry)
            .putExtra(EnquiryDetailsActivity.KEY_CURRENT_TUTOR, TutorBaseModel())
            .putExtra(EnquiryDetailsActivity.KEY_IS_EDITABLE, true), REQUEST_CHANGE)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_enquiry_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // Adding and opening a row share REQUEST_CHANGE, because both only need a reload when
            // they return OK.
            R.id.item_add -> startActivityForResult(Intent(this, EditEnquiryActivity::class.java), REQUEST_CHANGE)
            R.id.item_filter -> startActivityForResult(Intent(this, EnquiryFilterActivity::class.java)
                .apply { filters?.extras?.let { putExtras(it) } }, REQUEST_FILTER)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A screen that was backed out of leaves both the list and the filters as they were.
        if (resultCode != Activity.RESULT_OK) return
        // Only a filter result replaces filters. A change result keeps the current filters and
        // reloads with them.
        if (requestCode == REQUEST_FILTER) filters = data
        fetchEnquiries()
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    inner class EnquiriesAdapter : RecyclerView.Adapter<EnquiriesAdapter.Holder>() {
        inner class Holder(val row: ItemEnquiryBinding) : RecyclerView.ViewHolder(row.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemEnquiryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = enquiries.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val enquiry = enquiries[position]
            holder.row.tvName.text = enquiry.name
            // Shows the status name matching the stored value, or the raw value when none matches.
            holder.row.tvStatus.text = EnquiryStatus.valueOfStatusValue(enquiry.status, this@EnquiryListActivity)?.name ?: enquiry.status
            holder.row.root.setOnClickListener { openEnquiry(enquiry) }
        }
    }

    companion object {
        /**
         * These tell the two kinds of result apart, and only REQUEST_FILTER is checked.
         */
        const val REQUEST_CHANGE = 9056
        const val REQUEST_FILTER = 9057
    }
}
