/*
 * Runs the screen for adding a class to a batch: either a recurring class on chosen weekdays, or a
 * one-time class on a date when the presenter allows it. onCreate reads the batch from the intent,
 * hands it to the presenter, then builds the day adapter, wires the listeners and sets which
 * fields are visible, in that order. Subject and faculty picks go out to SelectActivity with
 * request code 1234 and come back through onActivityResult into the presenter. Done runs
 * validateInputs and then saveClass, which calls presenter.createClass; the presenter answers
 * through onClassCreated, which returns the days to the caller and closes the screen.
 */
package co.valmera.app.ui.tutor.createclass

import co.valmera.app.utils.analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.databinding.CreateClassBinding
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ErrorLogger
import java.io.Serializable
import java.util.Calendar
import javax.inject.Inject

/**
 * Also listens to DayAdapter, so day taps and timing-row taps inside the list come back to
 * toggleDay and onTimeClicked here.
 */
class CreateClassActivity : BaseActivity(), CreateClassView, DayAdapter.OnDayToggleListener {

    /**
     * Set by injectDependencies, which also attaches this view; as a lateinit it throws if read
     * before onCreate reaches that call.
     */
    @Inject
    lateinit var presenter: Presenter<CreateClassView>
    /**
     * Holds the selected days and their timings; it is the only store of the day selection, and
     * toggleDay reads and rewrites it on every tap. Null until initDayAdapter runs.
     */
    private var dayAdapter: DayAdapter? = null
    lateinit var binding: CreateClassBinding
    private var batchCode: String? = null
    /**
     * Assigned only when the intent carries a batch id; otherwise the screen finishes before any
     * listener that reads it is set.
     */
    private lateinit var batchName: String
    /**
     * -1 in these three ints means the extra was not supplied.
     */
    private var courseId = -1
    private var batchId = -1
    private var ownerUid = -1
    private var ownerName: String = ""
    /**
     * Expected as yyyy-MM-dd, because showOneTimeClassViews converts it from that pattern into
     * DateUtils2.DATE_FORMAT.
     */
    private var selectedDate: String? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CreateClassBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        injectDependencies()

        // PARAM_BATCH_ID gates the whole screen; without it an error toast is shown and the
        // activity finishes with no listeners wired.
        if (intent != null && intent.getIntExtra("PARAM_BATCH_ID", -1) != -1) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            batchName = intent.getStringExtra("PARAM_BATCH_NAME") ?: ""
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            ownerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")!!
            ownerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
            selectedDate = intent.getStringExtra("PARAM_DATE_SELECTED")

            // These calls come before initDayAdapter, so the presenter already holds the batch
            // when updateViewVisibility asks whether one-time classes are allowed.
            presenter.setBatchId(batchId)
            presenter.setBatchDetails(batchCode, ownerUid, ownerName)

            initDayAdapter()
        } else {
            showToast(getString(R.string.error_in_displaying_batch))
            finish()
        }
    }

    override fun onDestroy() {
        // Detaching before super lets the presenter drop its reference to this view while the
        // activity is torn down.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow finishes without setResult, so the caller receives the default
        // RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDaySelected(dayNumber: Int, dayName: String?) {
        // A null name is ignored, since toggleDay needs it to build a new DayV2.
        dayName?.let { toggleDay(dayNumber,it) }
    }

    /**
     * Wires every control on the screen and, at the end, applies a day preselected by the caller,
     * which needs dayAdapter to exist already.
     */
    private fun setupClickListeners() {
        // updateViewVisibility checks the regular button after this listener is registered, so
        // when that changes the checked state the regular layout is applied straight away.
        binding.rgClassType.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId){
                R.id.rb_regular_class -> { showRegularClassViews() }
                R.id.rb_one_time_class -> { showOneTimeClassViews() }
            }
        }

        // Days button listeners
        binding.tvSunday.setOnClickListener { toggleDay(0, getString(R.string.sunday)) }
        // Day numbers run from 0 for Sunday to 6 for Saturday and must match the when in
        // toggleDay, which maps each number back to its TextView.
        binding.tvMonday.setOnClickListener { toggleDay(1, getString(R.string.monday)) }
        binding.tvTuesday.setOnClickListener { toggleDay(2, getString(R.string.tuesday)) }
        binding.tvWednesday.setOnClickListener { toggleDay(3, getString(R.string.wednesday)) }
        binding.tvThursday.setOnClickListener { toggleDay(4, getString(R.string.thursday)) }
        binding.tvFriday.setOnClickListener { toggleDay(5, getString(R.string.friday)) }
        binding.tvSaturday.setOnClickListener { toggleDay(6, getString(R.string.saturday)) }

        // Sends the current subject list and selection to SelectActivity so it can show them and
        // let new items be added.
        binding.llSelectSubject.setOnClickListener {
            val intentForSelectScreen = Intent(this, SelectActivity::class.java)
            intentForSelectScreen.putParcelableArrayListExtra("param_selectable_list", presenter.getSubjectList())
            intentForSelectScreen.putExtra("param_selected_item", presenter.getSelectedSubject())
            intentForSelectScreen.putExtra(
                "param_add_option_type",
                AppConstants.CourseHierarchyLevel.Subject
            )
            intentForSelectScreen.putExtra("param_add_option_id", batchId)
            intentForSelectScreen.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
            intentForSelectScreen.putExtra("PARAM_COURSE_KEY", courseId)
            // Subject and faculty share request code 1234; onActivityResult tells them apart by
            // the returned param_add_option_type, not by the code.
            startActivityForResult(intentForSelectScreen, 1234)
        }
        binding.llSelectFaculty.setOnClickListener {
            val intentForSelectScreen = Intent(this, SelectActivity::class.java)
            intentForSelectScreen.putParcelableArrayListExtra("param_selectable_list", presenter.getFacultyList())
            intentForSelectScreen.putExtra("param_selected_item", presenter.getSelectedFaculty())
            intentForSelectScreen.putExtra(
                "param_add_option_type",
                AppConstants.CourseHierarchyLevel.Faculty
            )
            // Unlike the subject picker, the faculty picker is keyed by batchCode, not batchId.
            intentForSelectScreen.putExtra("param_add_option_id", batchCode)
            startActivityForResult(intentForSelectScreen, 1234)
        }
        // Opens on today's date; the chosen date is written only to tvSelectDate, and saveClass
        // later parses it back from that text.
        binding.llSelectDate.setOnClickListener {
            val calendar = Calendar.getInstance()
            val datePickerDialogFragment = DatePickerDialogFragment()
            datePickerDialogFragment.setDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // The minimum is the current moment, so only today or later can be picked.
            datePickerDialogFragment.setMinDate(Calendar.getInstance().timeInMillis)
            datePickerDialogFragment.setOnDateSetListener { year, month, day ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                binding.tvSelectDate.text =
                    DateUtils2.formatDate(calendar.time, DateUtils2.DATE_FORMAT)
            }
            datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
        }
        // Both time rows share showTimePicker; the flag decides whether the presenter stores the
        // value as start or end time.
        binding.llStartTime.setOnClickListener { showTimePicker(binding.tvStartTime, true) }
        binding.llEndTime.setOnClickListener { showTimePicker(binding.tvSelectEndTime, false) }
        binding.btnDone.setOnClickListener {
            trackEvent("batch_timetable_add_class_done")
            // trackEvent catches its own exceptions, so a failed analytics call cannot stop
            // saveClass from running.
            saveClass()
        }

        // Both extras must be present, the number must not be -1 and the name must be non-empty;
        // otherwise no day is preselected.
        if (intent.hasExtra("PARAM_DAY_SELECTED") && intent.hasExtra("PARAM_DAY_SELECTED_STR")) {
            val dayNumber = intent.getIntExtra("PARAM_DAY_SELECTED", -1)
            val dayName = intent.getStringExtra("PARAM_DAY_SELECTED_STR") ?: ""
            if (dayNumber != -1 && !TextUtils.isEmpty(dayName)) {
                toggleDay(dayNumber, dayName)
            }
        }
    }

    /**
     * Starts with no days selected; listeners are wired after the adapter exists because the
     * preselected day is toggled into it.
     */
    private fun initDayAdapter() {
        // Initialize the day adapter with empty list
        dayAdapter = DayAdapter(ArrayList(), this)
        binding.rvDays.setAdapter(dayAdapter)
        setupClickListeners()
        updateViewVisibility()
    }

    override fun onSubjectUpdated() {
        // A null selection leaves the label and its placeholder colour unchanged.
        if (presenter.getSelectedSubject() != null) {
            binding.tvSelectSubject.text = presenter.getSelectedSubject()?.name
            binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    /**
     * Analytics errors are only logged, so they never block returning the result to the caller.
     */
    override fun onClassCreated() {
        try {
            val map: HashMap<String, Any> = HashMap()
            map["batch_id"] = batchId
            map["batch_name"] = batchName
            map["tutor_id"] = presenter.getDataManager().getTutorId()
            Analytics.trackEvent("batch_details_timing_saved", map, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        Toast.makeText(this, getString(R.string.class_created_successfully), Toast.LENGTH_SHORT).show()
        val intent = Intent()
        // getDays yields an ArrayList, so it goes into the intent as Serializable; it is null only
        // if the adapter was never created, and it can be empty after a one-time class.
        val data = dayAdapter?.getDays()
        intent.putExtra("PARAM_DAYS", data as Serializable?)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onFacultyUpdated() {
        if (presenter.getSelectedFaculty() != null) {
            binding.tvSelectFaculty.text = presenter.getSelectedFaculty()?.name
            binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    /**
     * Handles the subject or faculty picker; the returned level decides which presenter list and
     * selection are updated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1234) {

            // With no data the level is null and neither branch below runs.
            val levelMentioned = data?.getSerializableExtra("param_add_option_type") as? AppConstants.CourseHierarchyLevel

            when (resultCode) {
                RESULT_OK -> {
                    if (levelMentioned == AppConstants.CourseHierarchyLevel.Subject){
                        // data is non-null here, since levelMentioned could only have been read
                        // from it; a missing list becomes an empty ArrayList.
                        presenter.setSubjectList(data!!.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())

                        // The selection can come back null, in which case the label text is set to
                        // null.
                        presenter.setSelectedSubject(data.getParcelableExtra("param_selected_item"))
                        binding.tvSelectSubject.text = presenter.getSelectedSubject()?.name
                        binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                    else if (levelMentioned == AppConstants.CourseHierarchyLevel.Faculty){
                        presenter.setFacultyList(data!!.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())

                        presenter.setSelectedFaculty(data.getParcelableExtra("param_selected_item"))
                        binding.tvSelectFaculty.text = presenter.getSelectedFaculty()?.name
                        binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                }
                // A cancel still replaces the stored list, so items added on the select screen are
                // kept; a cancel with no data names no level and leaves the lists as they are.
                RESULT_CANCELED  -> {
                    if (levelMentioned == AppConstants.CourseHierarchyLevel.Subject){
                        presenter.setSubjectList(data?.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())
                    }
                    else if (levelMentioned == AppConstants.CourseHierarchyLevel.Faculty){
                        presenter.setFacultyList(data?.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())
                    }
                }
            }
        }
    }

    /**
     * Injection must come before attachView, because presenter is the injected field.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Rebuilds the selection as a map keyed by day number, flips the given day and writes the set
     * back. Example: days {1} and a tap on 3 gives {1, 3}; a second tap on 1 gives {3}. A re-added
     * day is a fresh DayV2, so timings edited for it earlier are not kept.
     */
    private fun toggleDay(dayNumber: Int, dayName: String) {

        val daysData: MutableList<DayV2>? = dayAdapter?.getDays()

        // A number outside 0..6 gives no view, so nothing is added or removed, but the adapter
        // still gets its unchanged set back.
        val dayView: TextView? = when (dayNumber) {
            0 -> binding.tvSunday
            1 -> binding.tvMonday
            2 -> binding.tvTuesday
            3 -> binding.tvWednesday
            4 -> binding.tvThursday
            5 -> binding.tvFriday
            6 -> binding.tvSaturday
            else -> null
        }

        // Create a map of existing selected days
        val selectedDays = HashMap<Int, DayV2>()
        // If two entries share a day number, the later one wins in the map.
        daysData?.forEach { day ->
            selectedDays[day.dayNumber] = day
        }

        dayView?.let {
            val colorGrey = R.drawable.shape_circle_filled_white
            val drawableGrey = ErrorLogger.getDrawable(colorGrey, this)

            // White circle with dark text marks an unselected day; blue-filled circle with white
            // text marks a selected one.
            if (selectedDays.containsKey(dayNumber)) {
                // Day is selected, remove it
                selectedDays.remove(dayNumber)
                dayView.setTextColor(ContextCompat.getColor(this, R.color.color_DE000000))
                dayView.background = ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white, this)
            } else {
                // Day is not selected, add it
                selectedDays[dayNumber] = DayV2(dayName, dayNumber, true)
                dayView.setTextColor(ContextCompat.getColor(this, R.color.white))
                dayView.background = ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white_blue, this)
            }
        }

        // Update the adapter with selected days
        dayAdapter?.setDays(selectedDays.values)
    }

    /**
     * Neither presenter callback needs any work on this screen.
     */
    override fun onDataLoaded() {
    }

    override fun onDataRefreshed() {
    }

    /**
     * The class-type choice and every one-time field are shown only when the presenter allows
     * one-time classes; otherwise the screen stays in day-based mode.
     */
    private fun updateViewVisibility(){
        binding.llClassName.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.llSelectDate.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.llStartTime.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.llEndTime.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.tvClassNameLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.tvDateLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.tvStartTimeLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.tvEndTimeLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.tvClassTypeLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())
        binding.rgClassType.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassAllowed())

        if (presenter.isOneTimeClassAllowed()) {
            // Checking regular fires the radio group listener, which hides the one-time fields
            // again and shows the day fields, so the screen opens in regular mode.
            binding.rbRegularClass.isChecked = true
        }
    }

    /**
     * Seeds the picker with the current time and builds HH:mm:00 from the pick before formatting
     * it. Example: 9 and 5 give 09:05:00. saveClass parses the TextView text with hh:mm aa, so
     * what formatTime returns has to fit that pattern.
     */
    private fun showTimePicker(view: TextView, isStartTime: Boolean) {
        val calendar = Calendar.getInstance()
        val timePickerDialogFragment = TimePickerDialogFragment()
        timePickerDialogFragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(
            Calendar.MINUTE),false)

        timePickerDialogFragment.setOnTimeSetListener { hour, minute ->
            val time = DateUtils2.formatTime(DateUtils2.padWithZero(hour.toString()) + ":" +
                DateUtils2.padWithZero(minute.toString()) + ":00")

            // The presenter keeps the same text so that isEndTimeAfterStartTime can compare the
            // two.
            if (isStartTime) {
                presenter.setStartTime(time)
            } else {
                presenter.setEndTime(time)
            }

            view.text = time
        }

        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Returns false for an empty list, or when any selected day has a timing whose end equals or
     * comes before its start. Example: 10:00:00 to 09:30:00 fails, and 10:00:00 to 10:00:00 fails.
     * Unselected days and days with no timings pass.
     */
    fun areTimingsValid(daysData: ArrayList<DayV2>): Boolean{
        if (daysData.size>0){
            daysData.forEach { day ->
                for (i in day.timingList.indices) {
                    if (day.isSelected && day.timingList[i].dayStartTime == day.timingList[i].dayEndTime) {
                        return false
                    }
                    // HH:mm:ss matches the strings that onTimeClicked writes into each timing.
                    if (day.isSelected && DateUtils2.parseDate(day.timingList[i].dayEndTime, "HH:mm:ss")!!.before(DateUtils2.parseDate(day.timingList[i].dayStartTime, "HH:mm:ss"))){
                        return false
                    }
                }
            }
        } else return false
        return true
    }

    /**
     * One-time mode sends a single Timing and no days; regular mode sends the adapter's days and
     * no timing. Either way the result arrives through onClassCreated.
     */
    private fun saveClass(){
        if (validateInputs()) {

            if (presenter.isOneTimeClassAllowed() && !binding.rbRegularClass.isChecked) {
                // The 12-hour text in the views is turned into 24-hour HH:mm, e.g. 02:30 PM
                // becomes 14:30.
                val startTime = DateUtils2.convertDateFormat(binding.tvStartTime.text.toString(), "hh:mm aa", "HH:mm")
                val endTime = DateUtils2.convertDateFormat(binding.tvSelectEndTime.text.toString(), "hh:mm aa", "HH:mm")
                val timing = Timing(0, startTime, endTime)
                // The displayed date is converted back to yyyy-MM-dd, the format in which the
                // caller supplied selectedDate.
                timing.date = DateUtils2.convertDateFormat(binding.tvSelectDate.text.toString(), DateUtils2.DATE_FORMAT, "yyyy-MM-dd")
                timing.className = binding.tvClassName.text.toString()
                timing.setIsOneTimeClass(AppConstants.TriState.YES.value)
                // The weekday is derived from the chosen date instead of the day buttons, which
                // are hidden in this mode.
                timing.day = DateUtils2.getDayOfWeek(binding.tvSelectDate.text.toString(), DateUtils2.DATE_FORMAT)
                // Use the calendar date as the day for the one-time class

                presenter.createClass(null, batchId, timing)
            } else {
                val daysData = dayAdapter?.getDays()
                daysData?.let { presenter.createClass(it, batchId, null) }
            }
        }
    }

    /**
     * Two paths: one-time mode checks faculty, class name, date, both times and their order;
     * regular mode checks days, timings, subject and faculty. The first failing check shows its
     * message and returns false.
     */
    private fun validateInputs(): Boolean {

        // One-time class: only validated when its radio button is checked
        if (presenter.isOneTimeClassAllowed() && !binding.rbRegularClass.isChecked){
            if (!binding.rbOneTimeClass.isChecked){
                return true
            }
            // Faculty is required in both modes; an id of -1 or below counts as nothing chosen.
            if (presenter.getSelectedFaculty() == null || presenter.getSelectedFaculty()!!.id <= -1) {
                showError(R.string.select_faculty)
                return false
            }
            if (binding.tvClassName.text.isEmpty()) {
                showToast(getString(R.string.select_class_name))
                return false
            }

            if (binding.tvSelectDate.text.isEmpty()) {
                showToast(getString(R.string.select_date))
                return false
            }

            if (binding.tvStartTime.text.isEmpty() || binding.tvSelectEndTime.text.isEmpty()) {
                showToast(getString(R.string.select_start_end_time))
                return false
            }

            // Compares the values stored by showTimePicker, not the TextView text.
            if (!presenter.isEndTimeAfterStartTime()) {
                showToast(getString(R.string.end_time_should_be_after_start_time))
                return false
            }

            return true
        }

        // A null adapter is treated as no days selected.
        val daysData: ArrayList<DayV2> = dayAdapter?.getDays() ?: ArrayList()

        if (daysData.size < 1) {
            showToast(getString(R.string.select_atleast_one_day_for_class))
            return false
        }

        if (!areTimingsValid(daysData)){
            showToast(getString(R.string.batch_time_invalid))
            return false
        }

        // With no subject, the message depends on faculty: if a faculty is chosen only the subject
        // is asked for; otherwise a combined subject-and-faculty toast is shown.
        if (presenter.getSelectedSubject() == null || presenter.getSelectedSubject()!!.id <= -1){
            if (presenter.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
                showError(R.string.select_subject)
                return false
            }

            showToast(getString(R.string.please_select_subject_faculty))
            return false
        }

        if (presenter.getSelectedFaculty() == null || presenter.getSelectedFaculty()!!.id <= -1) {
            showError(R.string.select_faculty)
            return false
        }

        return true
    }

    /**
     * Called by DayAdapter for one timing row; the picker starts at that row's current time and
     * the new value is written straight into the DayV2 in the adapter's list.
     */
    override fun onTimeClicked(
        day: DayV2,
        timingPosition: Int,
        dayNumber: Int,
        isStartTime: Boolean
    ) {

        val currentTime = if (isStartTime) {
            day.timingList[timingPosition].dayStartTime
        } else {
            day.timingList[timingPosition].dayEndTime
        }

        val timePickerDialogFragment = TimePickerDialogFragment()
        timePickerDialogFragment.setTime(Day.getHour(currentTime), Day.getMinute(currentTime),false)
        timePickerDialogFragment.setOnTimeSetListener { hour: Int, minute: Int ->
            val time = DateUtils2.padWithZero(hour.toString()) + ":" +
                DateUtils2.padWithZero(minute.toString()) + ":00"
            if (isStartTime) {
                day.timingList[timingPosition].dayStartTime = time
            } else {
                day.timingList[timingPosition].dayEndTime = time
            }
            // updateDay is called because the timing was changed in place and the list has to
            // redraw that day.
            dayAdapter?.updateDay(day, dayNumber)
        }
        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Hides the day and subject controls, so subject is not required in one-time mode, and shows
     * the name, date and time fields.
     */
    private fun showOneTimeClassViews(){
        binding.tvDaysLabel.visibility = View.GONE
        binding.llSelectSubject.visibility = View.GONE
        binding.llDays.visibility = View.GONE
        binding.viewDivider.visibility = View.GONE
        binding.rvDays.visibility = View.GONE
        binding.tvClassNameLabel.visibility = View.VISIBLE
        binding.llClassName.visibility = View.VISIBLE
        binding.tvStartTimeLabel.visibility = View.VISIBLE
        binding.tvDateLabel.visibility = View.VISIBLE

        binding.llSelectDate.visibility = (View.VISIBLE)
        binding.llStartTime.visibility = (View.VISIBLE)
        binding.tvEndTimeLabel.visibility = (View.VISIBLE)
        binding.llEndTime.visibility = (View.VISIBLE)

        // The date is reset from selectedDate on each switch into one-time mode, replacing any
        // date picked before.
        binding.tvSelectDate.text = (DateUtils2.convertDateFormat(selectedDate, "yyyy-MM-dd", DateUtils2.DATE_FORMAT))

    }

    /**
     * Only visibility changes; text already entered in the one-time fields is kept.
     */
    private fun showRegularClassViews(){
        binding.tvDaysLabel.visibility = View.VISIBLE
        binding.llSelectSubject.visibility = View.VISIBLE
        binding.llDays.visibility = View.VISIBLE
        binding.viewDivider.visibility = View.VISIBLE
        binding.rvDays.visibility = View.VISIBLE
        binding.tvClassNameLabel.visibility = View.GONE
        binding.llClassName.visibility = View.GONE
        binding.tvStartTimeLabel.visibility = View.GONE
        binding.tvDateLabel.visibility = View.GONE

        binding.llSelectDate.visibility = (View.GONE)
        binding.llStartTime.visibility = (View.GONE)
        binding.tvEndTimeLabel.visibility = (View.GONE)
        binding.llEndTime.visibility = (View.GONE)
    }

    /**
     * tutor_id is added only for tutors and batch_id only when it is set; any exception is logged
     * instead of thrown.
     */
    private fun trackEvent (eventName: String?) {
        try {
            val map = HashMap<String, Any>()
            if (presenter.isTutor()){
                map["tutor_id"] = presenter.getTutor()!!.id
            }

            if (batchId != -1) map["batch_id"] = batchId
            map["batch_name"] = batchName
            map["screen_name"] = "create_classes_screen"
            Analytics.trackEvent(eventName, map, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

}
