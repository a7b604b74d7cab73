/*
 * Shows one enquiry passed in the launching intent: its contact details, its status and its list
 * of scheduled activities. It lets the user change the status, add or mark activities, edit,
 * delete, message or call the enquiry, and add it as a student to batches. Every change is sent
 * through the injected presenter, which reports back through the EnquiryDetailsView callbacks that
 * rebind the screen. Those callbacks set hasChanged, and that flag decides whether the back button
 * returns RESULT_OK to the caller. The presenter has to be injected and attached before the views
 * are built, because the adapters and the first fetch use it.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import co.valmera.app.ui.tutor.enquiry.details.history.EnquiryHistoryActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.utils.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.valmera.app.databinding.ActivityEnquiryDetailsBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener as MessageDialogListener
import co.valmera.app.utils.ErrorLogger
import androidx.core.view.ViewCompat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

class EnquiryDetailsActivity : BaseActivity(), EnquiryDetailsView {

    private var calendar: Calendar =
        Calendar.getInstance()//reused by the date and time pickers when adding an activity

    /**
     * Set by a status update, an edit result or a newly scheduled activity, and never reset to
     * false.
     */
    private var hasChanged: Boolean = false //set when the enquiry or its activities change, so the caller can refresh

    private lateinit var binding : ActivityEnquiryDetailsBinding
    @Inject
    lateinit var presenter: EnquiryDetailsPresenter<EnquiryDetailsView>
    private var enquiry: Enquiry? = null
    /**
     * Only forwarded to the edit screen; the actions on this screen are gated by canEdit instead.
     */
    private var isEditable: Boolean = true
    /**
     * Built once in setupStatusSheet and reused every time showStatusSheet opens it.
     */
    private var statusBottomSheet: BottomSheetDialog? = null
    /**
     * Created empty in initViews and filled when the presenter delivers activities to
     * onEnquiryActivitiesFetched.
     */
    private var activityAdapter: EnquiryActivityAdapter? = null

    companion object {

        const val PARAM_ENQUIRY = "param_enquiry"
        /**
         * The three request codes tell results apart in onActivityResult; only edit and assign
         * have branches there.
         */
        const val REQUEST_EDIT_ENQUIRY: Int = 9055
        const val REQUEST_ENQUIRY_ASSIGN: Int = 1234
        const val REQUEST_ENQUIRY_SMS: Int = 69

        const val KEY_CURRENT_TUTOR = "PARAM_CURRENT_TUTOR"
        const val KEY_IS_EDITABLE = "PARAM_IS_EDITABLE"
        const val KEY_ENQUIRY_ID = "PARAM_ENQUIRY_ID"
        const val KEY_ENQUIRY_MOBILE = "PARAM_ENQUIRY_MOBILE"
        const val KEY_ASSOCIATED_BATCHES = "param_selectable_list"



    }

    /**
     * Succeeds only when the enquiry parcelable is present and both the tutor and editable keys
     * exist. Otherwise it shows a toast, finishes and returns false, so onCreate skips the
     * presenter and view setup.
     */
    private fun getArgs(): Boolean {

        if (intent == null || intent.getParcelableExtra<Enquiry>(PARAM_ENQUIRY) == null || !intent.hasExtra(
                KEY_CURRENT_TUTOR
            ) || !intent.hasExtra(
                KEY_IS_EDITABLE
            )
        ) {
            showToast(getString(R.string.enquiry_display_error))
            finish()
            return false
        } else {
            enquiry = intent.getParcelableExtra(PARAM_ENQUIRY)
            val tutor = intent.getParcelableExtra<TutorBaseModel>(KEY_CURRENT_TUTOR)
            isEditable = intent.getBooleanExtra(KEY_IS_EDITABLE, false)
            return true
        }

    }

    /**
     * Injection must come first, because presenter is lateinit and attachView would throw before
     * it is set.
     */
    private fun attachPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * The order matters here: the toolbar and detail binding read the enquiry, the adapter needs
     * the presenter, and refreshEnquiry runs last so that its result lands in an adapter that
     * already exists.
     */
    private fun initViews() {
        setupToolbar()
        bindEnquiryDetails()
        // Nested scrolling is turned off, so the activity list scrolls with its parent layout
        // instead of scrolling by itself.
        ViewCompat.setNestedScrollingEnabled(binding.rvActivities, false)
        with(binding) {
            rvActivities.setHasFixedSize(true)
            rvActivities.layoutManager = LinearLayoutManager(this@EnquiryDetailsActivity)
            val activities = arrayListOf<EnquiryActivity>()
            activityAdapter = EnquiryActivityAdapter(this@EnquiryDetailsActivity, activities, presenter)
            activityAdapter?.setOnActivityClickListener(object : EnquiryActivityAdapter.OnActivityClickListener {
                override fun onActivityClicked(activity: EnquiryActivity?) {
                    // Tapping an activity opens the done/missed sheet; a null item from the
                    // adapter is ignored.
                    if (canEdit() && activity != null) {
                        showMarkActivityDialog(activity)
                    }
                }
            })
            rvActivities.adapter = activityAdapter

        }
        setupStatusSheet()
        refreshEnquiry()
        setupClickListeners()
    }

    /**
     * The status sheet closes on a pick and sends the update; the screen rebinds only when the
     * presenter calls onStatusUpdated.
     */
    private fun setupStatusSheet() {
        //attach statuses
        statusBottomSheet = BottomSheetDialog(this)
        val statusView: View =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_update_status, null)
        val statusRv: RecyclerView = statusView.findViewById(R.id.rv_statuses)
        statusRv.setHasFixedSize(true)
        statusRv.layoutManager = LinearLayoutManager(this)
        val statuses: ArrayList<EnquiryStatus> = EnquiryStatus.getEnquiryStatuses(this)
        val statusAdapter = EnquiryStatusAdapter(this, statuses)
        statusAdapter.setOnStatusClickListener(object : EnquiryStatusAdapter.OnStatusClickListener {
            override fun onStatusClicked(status: EnquiryStatus?) {
                statusBottomSheet?.dismiss()
                enquiry?.let {
                    // The tutor argument is -1 when the caretaker is the current user, otherwise
                    // the caretaker's id: caretaker 7 and user 7 gives -1, caretaker 7 and user 3
                    // gives 7. The same rule is repeated in every presenter call below.
                    presenter.updateEnquiryStatus(
                        it.id,
                        status,
                        if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId
                    )
                }

            }

        })
        statusRv.adapter = statusAdapter
        val cancelTv: TextView = statusView.findViewById(R.id.tv_cancel)
        cancelTv.setOnClickListener { statusBottomSheet?.dismiss() }


        statusBottomSheet?.setContentView(statusView)
    }

    /**
     * Uses the enquiry's name as the title, so it must run after getArgs has set the enquiry.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
            .apply {
                setNavigationIcon(R.drawable.ic_arrow_back)
            }

        setSupportActionBar(toolbar)
        supportActionBar?.title = enquiry?.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupClickListeners() {
        with(binding) {
            // The add-student button only fetches batches; the selection screen opens later from
            // onBatchesFetched.
            layoutEnquiryInfo.btnAddStudent.setOnClickListener { loadDetails() }
            btnUpdateStatus.setOnClickListener { showStatusSheet() }
            //call
            layoutEnquiryInfo.btnCall.setOnClickListener { dialPhone() }
            //sms
            layoutEnquiryInfo.btnSms.setOnClickListener { sendSms() }
            //history
            layoutEnquiryInfo.btnHistory.setOnClickListener { openHistory() }
            //edit
            btnEdit.setOnClickListener { openEditEnquiry() }
            // Both edit buttons and the menu item go through openEditEnquiry, so they share one
            // result path.
            layoutEnquiryInfo.btnEdit.setOnClickListener { openEditEnquiry() }
            //add activity
            btnAddCall.setOnClickListener { addCallActivity() }
            btnAddDemo.setOnClickListener { addDemoActivity() }
            btnAddCounselling.setOnClickListener { addCounsellingActivity() }
        }
    }

    /**
     * Sends the enquiry id, mobile and caretaker argument to the compose screen. onActivityResult
     * has no branch for REQUEST_ENQUIRY_SMS, so its result changes nothing here.
     */
    private fun sendSms() {
        startActivityForResult(Intent(this, CreateMessageActivity::class.java)
            .putExtra("param_message_type", "TYPE_ENQUIRY_SMS")
            .putExtra(KEY_ENQUIRY_ID, enquiry?.id)
            .putExtra("CARETAKER_TUTOR_ID", if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId)
            .putExtra(KEY_ENQUIRY_MOBILE, enquiry?.mobile), REQUEST_ENQUIRY_SMS)
    }

    private fun dialPhone() {
        // The mobile number is passed as it is, and may be null.
        ErrorLogger.makeCall(this, enquiry?.mobile)
    }

    private fun openHistory() {
        // Opened without a request code; the history screen cannot set hasChanged.
        with(Intent(this, EnquiryHistoryActivity::class.java)) {
            putExtra(PARAM_ENQUIRY, enquiry)
            startActivity(this)
        }

    }

    private fun openEditEnquiry() {
        if (canEdit()) {
            // On RESULT_OK, onActivityResult replaces the enquiry with the one the edit screen
            // returns.
            startActivityForResult(Intent(this, EditEnquiryActivity::class.java).apply {
                putExtra(PARAM_ENQUIRY, enquiry)
                putExtra(KEY_IS_EDITABLE, isEditable)
            }, REQUEST_EDIT_ENQUIRY)


        }
    }

    private fun showStatusSheet() {
        if (canEdit()) {
            statusBottomSheet?.show()
        }

    }

    /**
     * Also part of the view contract, so the presenter can close this screen with RESULT_OK.
     */
    override fun closeWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // RESULT_OK tells the caller to reload; if nothing changed, RESULT_CANCELED lets it skip
        // that.
        if (hasChanged) {
            closeWithResult()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is set before getArgs, so the layout is inflated even when the screen
        // finishes at once.
        binding = ActivityEnquiryDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (getArgs()) {
            attachPresenter()
            initViews()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_enquiry_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Unlike the back button, the toolbar's up arrow always returns RESULT_OK, whether or
            // not anything changed.
            android.R.id.home -> {
                closeWithResult()
                true
            }
            R.id.item_delete -> {
                if (canEdit()) {
                    showDeleteDialog()
                }
                return true
            }
            R.id.item_edit -> {
                openEditEnquiry()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns true, so every action that checks it is enabled.
     */
    private fun canEdit(): Boolean {
        return true
    }

    override fun onDestroy() {
        // The guard covers the case where getArgs failed and injection never ran.
        if (::presenter.isInitialized) {
            presenter.onDetach()
        }
        super.onDestroy()
    }

    override fun onStatusUpdated(status: EnquiryStatus?) {
        hasChanged = true
        // Stores the raw value, so bindEnquiryDetails looks it up again; a null status clears the
        // stored value.
        enquiry?.status = status?.value
        bindEnquiryDetails()
    }

    /**
     * The two try blocks are separate, so a failure while showing batches does not stop the
     * activity list from updating.
     */
    override fun onEnquiryActivitiesFetched(model: EnquiryListActivityModel?) { //bind activities
        try {
            val batchData = model?.enquiryActivityModel?.batchData
            if (!TextUtils.isEmpty(batchData)) {
                // The batch row is only ever made visible here, so once it appears it stays
                // visible on later refreshes, even if the batch data becomes empty.
                binding.layoutEnquiryInfo.layoutBatches.visibility = View.VISIBLE
                binding.layoutEnquiryInfo.tvBatches.text = model?.enquiryActivityModel?.batchData
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            activityAdapter?.updateActivities(model?.enquiryActivityModel?.enquiryActivities)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Called after the first load, after a status update and after an edit, so every view is reset
     * from the current enquiry each time.
     */
    private fun bindEnquiryDetails() {
        with(binding) {
            layoutEnquiryInfo.tvName.text = enquiry?.name
            layoutEnquiryInfo.tvSubject.text = enquiry?.subject

            // The shared separator is hidden when either the source or the mobile is empty.
            // It is shown again first, so a rebind after an edit restores it.
            layoutEnquiryInfo.viewSeparator.visibility = View.VISIBLE
            // Inside these with blocks, `this` is the source or mobile string. An empty value
            // hides both its view and the shared separator.
            with(enquiry?.source) {
                if (!ViewUtils.isNotEmpty(this)) {
                    layoutEnquiryInfo.tvSource.visibility = View.GONE
                    layoutEnquiryInfo.viewSeparator.visibility = View.GONE
                } else {
                    layoutEnquiryInfo.tvSource.visibility = View.VISIBLE
                    layoutEnquiryInfo.tvSource.text = this
                }
            }

            with(enquiry?.mobile) {
                if (!ViewUtils.isNotEmpty(this)) {
                    layoutEnquiryInfo.viewSeparator.visibility = View.GONE
                    layoutEnquiryInfo.tvMobile.visibility = View.GONE
                } else {
                    layoutEnquiryInfo.tvMobile.visibility = View.VISIBLE
                    layoutEnquiryInfo.tvMobile.text = this
                }
            }

            // A known status shows its name and colour. Its colorCode must be a format
            // Color.parseColor accepts, or that call throws. An unknown value falls back to the
            // raw text in upper case with the royalblue tint.
            EnquiryStatus.valueOfStatusValue(enquiry?.status, this@EnquiryDetailsActivity)?.let {
                tvStatus.text = it.name
                ivStatus.setColorFilter(Color.parseColor(it.colorCode))
            } ?: run {
                tvStatus.text = enquiry?.status?.uppercase(Locale.getDefault())
                ivStatus.setColorFilter(ContextCompat.getColor(this@EnquiryDetailsActivity, R.color.royalblue))
            }

            // The "assigned to" line appears only when a lead name exists; the name is put into
            // the string resource's format.
            if (!enquiry?.assignedLeadName.isNullOrEmpty()) {
                layoutEnquiryInfo.tvAssignedTo.visibility = View.VISIBLE
                layoutEnquiryInfo.tvAssignedTo.text =
                    String.format(Locale.getDefault(), getString(R.string.assigned_to_someone), enquiry?.assignedLeadName)
            } else {
                layoutEnquiryInfo.tvAssignedTo.visibility = View.GONE
            }
            // An empty or null note shows the placeholder string instead of a blank field.
            if (!TextUtils.isEmpty(enquiry?.notes)) {
                tvNotes.text = enquiry?.notes
            } else {
                tvNotes.text = getString(R.string.no_notes_provided)
            }
        }

    }

    /**
     * The fetched batches and the enquiry id go to the multi-select screen; the chosen items come
     * back under REQUEST_ENQUIRY_ASSIGN.
     */
    override fun onBatchesFetched(list: ArrayList<BatchBaseModel>?) {
        startActivityForResult(
            Intent(this, SelectMultiItemActivity::class.java).putParcelableArrayListExtra(
                KEY_ASSOCIATED_BATCHES, list
            ).putExtra(KEY_ENQUIRY_ID, enquiry?.id),
            REQUEST_ENQUIRY_ASSIGN
        )
    }


    private fun loadDetails() {
        presenter.fetchBatches()
    }

    /**
     * Runs once at start and again after a student is added, so the batch line and activity list
     * show the new state.
     */
    private fun refreshEnquiry() {
        enquiry?.let {
            presenter.fetchEnquiryActivities(it.id, if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_EDIT_ENQUIRY && resultCode == Activity.RESULT_OK) {
            hasChanged = true
            // If the result data lacks the enquiry, the field becomes null and the rebind shows
            // empty details.
            enquiry = data?.getParcelableExtra(PARAM_ENQUIRY)
            bindEnquiryDetails()
        } else if (requestCode == REQUEST_ENQUIRY_ASSIGN && resultCode == Activity.RESULT_OK) {
            //add the enquiry as a student to the batches selected in the result data
            if (enquiry?.name == null || enquiry?.mobile == null) {
                // Adding a student needs both a name and a mobile; if either is missing, nothing
                // is sent.
                showToast(getString(R.string.not_enough_details))
            } else {
                enquiry?.let {
                    presenter.addEnquiryAsStudent(
                        it.name,
                        it.mobile,
                        data?.getParcelableArrayListExtra("param_selected_items"),
                        it.id
                    )
                }
            }
        }
    }

    /**
     * Expects the date picker to have already written the year, month and day into calendar.
     * Picking the 5th and then 14:30 leaves calendar at the 5th, 14:30, and that is formatted into
     * endTime. hasChanged is set before the request is sent, whatever the request's outcome.
     */
    private fun setEnquiryActivity(
        activity: EnquiryActivity,
        hour: Int,
        minute: Int
    ) {
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        activity.let {
            it.endTime = presenter.formatCalendar(calendar)
        }
        hasChanged = true
        enquiry?.let {
            presenter.scheduleEnquiryActivity(
                it.id,
                activity,
                if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId
            )
        }
    }

    /**
     * A new sheet is built on each tap. Both choices send the activity id with the literal "done"
     * or "missed" and the caretaker argument.
     */
    private fun showMarkActivityDialog(activity: EnquiryActivity) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val bottomSheetView =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_mark_activity, null)
        val markDoneContainer: LinearLayout = bottomSheetView.findViewById(R.id.ll_mark_done)
        val markMissedContainer: LinearLayout = bottomSheetView.findViewById(R.id.ll_mark_missed)
        markDoneContainer.setOnClickListener {
            bottomSheetDialog.dismiss()
            enquiry?.let {
                presenter.markEnquiryActivity(
                    it.id,
                    activity.id,
                    "done",
                    if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId
                )
            }

        }
        markMissedContainer.setOnClickListener {
            bottomSheetDialog.dismiss()

            enquiry?.let {
                presenter.markEnquiryActivity(
                    it.id,
                    activity.id,
                    "missed",
                    if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId
                )
            }
        }

        val cancelBtn = bottomSheetView.findViewById<TextView>(R.id.tv_cancel)
        cancelBtn.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    /**
     * Only confirming sends the delete request; cancelling just closes the dialog.
     */
    private fun showDeleteDialog() {
        val commonMessageDialog = CommonMessageDialog.newInstance(
            getString(R.string.cancel),
            getString(R.string.delete),
            getString(R.string.delete_enquiry_alert_msg),
            getString(R.string.delete_enquiry_confirmation_msg)
        )
        commonMessageDialog.setListener(object : MessageDialogListener {
            override fun onConfirm() {
                commonMessageDialog.dismiss()
                enquiry?.let {
                    presenter.deleteEnquiry(
                        it.id,
                        if (presenter.caretakerTutorId == presenter.getCurrentUserId()) -1 else presenter.caretakerTutorId
                    )
                }
            }

            override fun onCancel() {
                commonMessageDialog.dismiss()
            }
        })
        commonMessageDialog.show(supportFragmentManager, CommonMessageDialog.TAG)
    }

    /**
     * Refreshing reloads the activities and batch data so that the new student assignment shows
     * up.
     */
    override fun onStudentAdded() {
        this.showToast(getString(R.string.student_added))
        refreshEnquiry()
    }

    /**
     * The three add methods differ only in the type string they set before the date and time
     * pickers run.
     */
    private fun addCallActivity() {
        if (canEdit()) {
            val activity = EnquiryActivity()
            activity.type = "call"
            showDatePicker(activity)
        }

    }

    private fun addDemoActivity() {
        if (canEdit()) {
            val activity = EnquiryActivity()
            activity.type = "demo"
            showDatePicker(activity)
        }

    }

    private fun addCounsellingActivity() {
        if (canEdit()) {
            val activity = EnquiryActivity()
            activity.type = "counselling"
            showDatePicker(activity)
        }
    }

    /**
     * The picker starts at the last date in calendar, because the field is shared and never reset.
     * The minimum date is now, so past days cannot be chosen. Picking a date writes it into
     * calendar and then opens the time picker.
     */
    private fun showDatePicker(activity: EnquiryActivity) {
        val newFragment = DatePickerDialogFragment()
        newFragment.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )
        newFragment.setMinDate(Calendar.getInstance().timeInMillis)
        newFragment.setOnDateSetListener { _year: Int, _month: Int, _day: Int ->
            calendar.set(Calendar.YEAR, _year)
            calendar.set(Calendar.MONTH, _month)
            calendar.set(Calendar.DAY_OF_MONTH, _day)
            showTimePicker(activity)
        }
        newFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }


    /**
     * Starts at the hour and minute already in calendar. A time that the presenter judges to be in
     * the past shows a toast and opens the picker again. The user stays in this loop until they
     * pick a valid time or dismiss the picker.
     */
    private fun showTimePicker(activity: EnquiryActivity) {
        val newFragment = TimePickerDialogFragment()
        newFragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        newFragment.setOnTimeSetListener(TimePickerDialogFragment.OnTimeSetListener { hrs, min ->
            //activity date is before the current time
            if (presenter.isBeforeCurrentTime(calendar, hrs, min)) {
                showToast(getString(R.string.enquiry_time_alert_msg))
                showTimePicker(activity)
            } else {
                setEnquiryActivity(activity, hrs, min)
            }
        })
        newFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)

    }


}
