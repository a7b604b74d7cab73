/*
 * Lets the user create a timetable event, or edit an existing one, by collecting a name, batches
 * and a date and time and handing them to the injected presenter. onCreate inflates the layout and
 * attaches the presenter as its view. initViews then fills the fields from the intent extras when
 * PARAM_IS_UPDATING is true, and it wires the click listeners last. Batches are fetched once
 * through the presenter and picked in SelectMultiItemActivity, while the date and time come from
 * two dialogs shown one after the other and are kept in eventCalendar. The presenter answers
 * through onEventCreated, onEventUpdated or onSelectBatchError, and the first two close the screen
 * with RESULT_OK.
 */
package co.valmera.app.ui.tutor.home.timetable.create

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.databinding.ActivityCreateEventBinding
import co.valmera.app.utils.DateUtils2
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

class CreateEventActivity : BaseActivity(), UserProfile2 {

    lateinit var binding: ActivityCreateEventBinding

    @Inject
    lateinit var presenter: MvpPresenter<UserProfile2>
    /**
     * Null until the presenter has supplied batches. After that it caches the list that is sent to
     * the selector and then replaced by the selector's result.
     */
    var selectedBatches: ArrayList<BatchBaseModel>? = null
    /**
     * Starts at the current time and holds the chosen date and time. Edit mode overwrites it from
     * the extras, and the pickers change its fields one group at a time.
     */
    var eventCalendar: Calendar = Calendar.getInstance()
    var eventId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCreateEventBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection has to come before initViews, because the listeners that initViews sets call
        // the lateinit presenter.
        injectDependencies()
        initViews()
    }

    private fun setClickListeners() {
        // In edit mode the batch field gets no listener, so the batches of an existing event
        // cannot be changed on this screen.
        if (!intent.getBooleanExtra(PARAM_IS_UPDATING, false))
            binding.batchInput.setOnClickListener { onBatchFieldClick() }
        binding.saveButton.setOnClickListener { onSaveClick() }
        binding.dateTimeInput.setOnClickListener {
            showDatePicker()
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1234 is the request code that openBatchSelector uses. The selector returns its picks
        // under "PARAM_ITEMS", and these replace the cached list and are shown through
        // presenter.getBatchNames.
        if (requestCode == 1234 && resultCode == RESULT_OK && data != null) {
            selectedBatches = data.getParcelableArrayListExtra("PARAM_ITEMS")
            binding.batchInput.setText(presenter.getBatchNames(selectedBatches))

        }

    }

    override fun onSelectBatchError() {
        showMessage(R.string.select_batch_exclamation)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onEventUpdated() {
        showMessage(getString(R.string.event_updated_successfully))
        setResult(RESULT_OK, Intent())
        finish()
    }

    override fun onEventCreated(isUpdating: Boolean, isSuccess: Boolean?) {
        showMessage(getString(R.string.event_created_successfully))
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun onBatchFieldClick() {
        // The first click asks the presenter for batches, which arrive through onBatchesSelected.
        // Later clicks reopen the selector with the cached list.
        if (selectedBatches != null)
            openBatchSelector()
        else
            presenter.fetchBatches()
    }

    override fun onBatchesSelected(batches: ArrayList<BatchBaseModel>?) {
        selectedBatches = batches
        openBatchSelector()
    }

    private fun openBatchSelector() {
        val intent = Intent(this, SelectMultiItemActivity::class.java)
        intent.putParcelableArrayListExtra(
            "param_selectable_list",
            selectedBatches
        )
        startActivityForResult(intent, 1234)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.create_event)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun initViews() {
        setupToolbar()
        if (intent.getBooleanExtra(PARAM_IS_UPDATING, false)) {

            // All five extras must be present. Otherwise an error is shown and the method returns
            // before setClickListeners, so no click listeners are attached.
            if (intent.hasExtra(PARAM_BATCH_NAME) && intent.hasExtra(PARAM_EVENT_NAME) && intent.hasExtra(PARAM_EVENT_DATE) && intent.hasExtra(
                    PARAM_EVENT_TIME
                ) && intent.hasExtra(PARAM_EVENT_ID)
            ) {
                binding.batchInput.setText(intent.getStringExtra(PARAM_BATCH_NAME))
                binding.batchInput.isClickable = false
                binding.batchInput.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorSecondaryText
                    )
                )
                binding.eventNameInput.setText(intent.getStringExtra(PARAM_EVENT_NAME))
                eventId = intent.getIntExtra(PARAM_EVENT_ID, 0)
                val format =
                    SimpleDateFormat(DateUtils2.getDateTimePattern(), Locale.getDefault())
                try {
                    // The date and time extras are joined through the
                    // comma_separated_full_date_time template and then parsed with DateUtils2's
                    // date-time pattern, so together they must match that pattern.
                    eventCalendar.time = format.parse(
                        String.format(
                            getString(R.string.comma_separated_full_date_time),
                            intent.getStringExtra(PARAM_EVENT_DATE),
                            intent.getStringExtra(PARAM_EVENT_TIME)
                        )
                    )
                    binding.dateTimeInput.setText(DateUtils2.formatDateTime(eventCalendar.time.time))
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            } else {
                showMessage(getString(R.string.error_editing))
                return
            }

        }

        setClickListeners()
    }


    private fun onSaveClick() {
        // The checks run in order and only the first failure is shown: an empty name, then a batch
        // field still showing the select_batch text with nothing selected, then a time field still
        // showing select_time. In edit mode the batch field holds the event's batch name, so the
        // batch check passes without selectedBatches.
        when {
            binding.eventNameInput.text.isNullOrEmpty() -> {
                showErrorMessage(getString(R.string.name_cannot_be_empty))
            }
            (binding.batchInput.text.toString() == getString(
                R.string.select_batch
            )) && selectedBatches == null
            -> {
                showErrorMessage(getString(R.string.select_batch_exclamation))
            }
            binding.dateTimeInput.text.toString() == getString(R.string.select_time) -> {
                showErrorMessage(getString(R.string.select_event_time))
            }
            else -> {
                val eventName = binding.eventNameInput.text.toString()
                // The calendar is sent as "yyyy-MM-dd HH:mm:ss" text. Its seconds are whatever the
                // calendar already held, because the pickers set only the hour and minute.
                val eventDate = DateUtils2.formatDate(
                    eventCalendar.time.time,
                    "yyyy-MM-dd HH:mm:ss"
                )
                if (intent.getBooleanExtra(PARAM_IS_UPDATING, false)) {
                    presenter.updateEvent(eventId, eventDate, eventName, binding.notifyCheckBox.isChecked)
                } else {
                    presenter.createEvent(
                        eventName,
                        selectedBatches,
                        eventDate, binding.notifyCheckBox.isChecked
                    )
                }
            }
        }
    }

    private fun showDatePicker() {

        val datePickerDialogFragment = DatePickerDialogFragment()
        // Calendar months are zero-based, so March is passed as 2. The listener's three values are
        // stored back as year, month and day, in that order.
        datePickerDialogFragment.setDate(
            eventCalendar.get(Calendar.YEAR),
            eventCalendar.get(Calendar.MONTH),
            eventCalendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialogFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerDialogFragment.setOnDateSetListener { positiveResponse, nativeResponse, alternateResponse ->
            eventCalendar.set(Calendar.YEAR, positiveResponse)
            eventCalendar.set(Calendar.MONTH, nativeResponse)
            eventCalendar.set(Calendar.DAY_OF_MONTH, alternateResponse)
            // Choosing a date always opens the time picker next, so the date-time field is updated
            // only once a time is accepted.
            showTimePicker()
        }
        datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)

    }

    private fun showTimePicker() {
        val timePickerDialogFragment = TimePickerDialogFragment()
        timePickerDialogFragment.setTime(
            eventCalendar.get(Calendar.HOUR_OF_DAY), eventCalendar.get(
                Calendar.MINUTE
            ), false
        )
        timePickerDialogFragment.setOnTimeSetListener { hourOfDay, minute ->
            // A time before now is rejected and the picker is shown again
            if (presenter.isBeforeCurrentTime(
                    eventCalendar, hourOfDay, minute
                )
            ) {
                showMessage(getString(R.string.event_time_after_current_time))
                showTimePicker()
            } else {
                // Hour and minute are written only after the check passes. A rejected time leaves
                // eventCalendar's old time in place, but the date picked just before it stays set.
                eventCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                eventCalendar.set(Calendar.MINUTE, minute)
                binding.dateTimeInput.setText(DateUtils2.formatDateTime(eventCalendar.time.time))
            }
        }
        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Intent extra keys a caller sets to open this screen in edit mode. initViews requires every
     * key except PARAM_IS_UPDATING whenever PARAM_IS_UPDATING is true.
     */
    companion object {
        const val PARAM_IS_UPDATING = "PARAM_IS_UPDATING"
        const val PARAM_BATCH_NAME = "PARAM_BATCH_NAME"
        const val PARAM_EVENT_NAME = "PARAM_EVENT_NAME"
        const val PARAM_EVENT_DATE = "PARAM_EVENT_DATE"
        const val PARAM_EVENT_TIME = "PARAM_EVENT_TIME"
        const val PARAM_EVENT_ID = "PARAM_EVENT_ID"
    }

}
