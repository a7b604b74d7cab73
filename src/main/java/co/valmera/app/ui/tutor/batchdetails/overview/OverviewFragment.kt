/*
 * The page shows one text block that describes the batch, and a button that asks the host to open
 * the timings screen. The batch comes from the arguments, or from the host's getBatch when the
 * arguments have none. The host also carries out reloads through refreshBatch. showBatch(batch)
 * and updateTimings redraw the text, while updateBatch only stores the batch.
 */
package co.valmera.app.ui.tutor.batchdetails.overview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.databinding.FragmentBatchPageBinding
import co.valmera.app.ui.base.BaseFragment

/** The batch's first page: its name, code, owner, active students and timings, and the way to its timings screen. */
class OverviewFragment : BaseFragment() {

    /**
     * The hosting activity implements this; onAttach picks it up only when the activity actually
     * does.
     */
    interface OverviewListener {
        fun getBatch(): BatchList?
        fun getArchived(): Boolean
        fun setArchived(archived: Boolean)
        fun isArchived(): Boolean
        fun openBatchTimings()
        fun requestAction(type: Int, openSettings: Boolean)
        fun showFaculty()
        fun setCanEdit(canEdit: Boolean)
        fun setShowRequests(showRequests: Boolean)
        fun openAttendance()
        fun setTimings(newDaysList: ArrayList<Day>?, changed: Boolean)
        fun openBatchEdit()
        fun loadData()
        fun setRefreshing(refreshing: Boolean)
        fun onDataLoaded()
        fun getOrganizationDetails(): OrganizationDetails?
        fun refreshBatch(batchCode: String?, batchId: String) {}
    }

    private var binding: FragmentBatchPageBinding? = null
    private var listener: OverviewListener? = null
    private var batch: BatchList? = null
    /**
     * Extra timing text shown after the batch's own timings; null or empty adds nothing.
     */
    private var timings: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener leaves this null, and every listener call
        // then does nothing.
        listener = context as? OverviewListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentBatchPageBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun setUp(view: View) {
        // Read again on each setUp, which overwrites any batch stored before it.
        batch = arguments?.getParcelable(PARAM_BATCH_DETAILS)
        binding?.btnPageAction?.apply {
            visibility = View.VISIBLE
            setText(R.string.batch_timings)
            setOnClickListener { listener?.openBatchTimings() }
        }
        showBatch()
    }

    private fun showBatch() {
        // When neither source has a batch, nothing is drawn and the page is not marked as loaded.
        val b = batch ?: listener?.getBatch() ?: return
        // Each timing goes on its own line after the overview. For example, timings [Mon, Wed]
        // plus extra text Sat add three lines.
        binding?.tvPageText?.text = getString(R.string.batch_overview, b.name, b.batchCode, b.ownerName, b.currentStudentsCount ?: 0) +
                b.timings.orEmpty().joinToString("") { "\n$it" } + (timings?.takeIf { it.isNotEmpty() }?.let { "\n$it" } ?: "")
        setDataLoaded(true)
    }

    /** Loads the batch again (its students and classes may have changed) through the batch screen, which shows it here. */
    fun refreshData() {
        val b = batch ?: listener?.getBatch() ?: return
        // The id is passed as text. The interface's default refreshBatch does nothing, so the host
        // must override it for a reload to happen.
        listener?.refreshBatch(b.batchCode, b.batchId.toString())
    }

    fun showBatch(batch: BatchList) {
        this.batch = batch
        showBatch()
    }

    fun refreshBatchDetails() = refreshData()

    fun updateBatch(batch: BatchList?) {
        // This does not redraw; the new batch appears on the next showBatch or updateTimings call.
        this.batch = batch
    }

    fun updateTimings(timings: String?) {
        this.timings = timings
        showBatch()
    }

    fun updateCoownerSettings(settings: BatchCoownerSettings?) {
        // Stored in the arguments only; the page text does not change.
        arguments?.putParcelable(PARAM_COOWNER_SETTINGS, settings)
    }

    override fun onDestroyView() {
        // The binding is released with the view, so the fragment does not keep the old views;
        // binding calls do nothing until a new view is created.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "OverviewFragment"
        private const val PARAM_BATCH_DETAILS = "param_batch_details"
        private const val PARAM_COOWNER_SETTINGS = "param_coowner_settings"

        fun newInstance(batch: BatchList?, settings: BatchCoownerSettings?) = OverviewFragment().apply {
            arguments = Bundle().apply {
                putParcelable(PARAM_BATCH_DETAILS, batch)
                putParcelable(PARAM_COOWNER_SETTINGS, settings)
            }
        }
    }
}
