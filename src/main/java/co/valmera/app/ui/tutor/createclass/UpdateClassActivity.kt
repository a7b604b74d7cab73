/*
 * Lets the user edit one existing class entry from a batch timetable and save it through the
 * injected presenter. onCreate checks the intent, copies the batch details into the presenter,
 * wires the click listeners and fills the form from the Timing. The form changes with
 * isOneTimeClass: a one-time class shows an editable name and date, while a recurring one shows a
 * subject picker. Subject, faculty, date and times are picked in SelectActivity or in dialogs and
 * stored in the presenter, which validateInputs and saveClass read back. onUpdateSuccess returns
 * RESULT_OK to the caller and closes the screen.
 */
package co.valmera.app.ui.tutor.createclass

import co.valmera.app.utils.analytics.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import co.valmera.app.databinding.ActivityUpdateClassBinding
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isFalse
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.toVisibility
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import javax.inject.Inject

class UpdateClassActivity : BaseActivity(), CreateClassView {

    companion object {

    }

    /**
     * Filled by activityComponent.inject in setupPresenter, so nothing may touch it before
     * onCreate calls that method.
     */
    @Inject
    lateinit var presenter: Presenter<CreateClassView>

    lateinit var binding: ActivityUpdateClassBinding

    /**
     * Assigned only when onCreate's intent check passes. If the check fails, the activity finishes
     * with this and timing still unset, so nothing may read them on that path.
     */
    lateinit var batchCode: String
    lateinit var timing: Timing

    /**
     * -1 means the extra was missing. onCreate refuses to continue when batchId is -1, and
     * buildTrackingParams branches on the same value.
     */
    var batchId = -1
    var courseId = -1
    var batchOwnerUid = -1
    var batchOwnerName = ""

    /**
     * Injection must come before attachView, and both must come before populateFields, which reads
     * and writes presenter state.
     */
    fun setupPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    override fun onLoadFinished() {

    }

    override fun onLoadError() {

    }

    override fun onLoadEmpty() {

    }

    /**
     * Checks run in order and stop at the first failure, which shows its own message. A recurring
     * class needs a selected subject with id 0 or more. A one-time class needs non-empty name,
     * date, start and end labels. Every class then needs the end time after the start time and a
     * faculty id above -1. For example, subject id 0 passes, but the -1 placeholder fails.
     */
    fun validateInputs(): Boolean {
        if (timing.isOneTimeClass.isFalse()) {
            if (presenter.getSelectedSubject() != null) {
                if (presenter.getSelectedSubject()!!.id < 0) {
                    showMessage(R.string.select_subject)
                    return false
                }
            } else {
                showMessage(R.string.select_subject)
                return false
            }
        } else {
            if (binding.tvClassName.text.isEmpty()) {
                showError(getString(R.string.select_class_name))
                return false
            } else if (binding.tvSelectDate.text.isEmpty()) {
                showError(getString(R.string.select_date))
                return false
            } else if (binding.tvStartDate.text.isEmpty()) {
                showError(getString(R.string.select_start_end_time))
                return false
            } else if (binding.tvEndDate.text.isEmpty()) {
                showError(getString(R.string.select_start_end_time))
                return false

            }
        }

        // Compares the start and end times held by the presenter, which populateFields or the time
        // pickers set, not the label text.
        if (presenter.isEndTimeAfterStartTime().not()) {
            showError(getString(R.string.end_time_should_be_after_start_time))
            return false
        }
        return if (presenter.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
            true
        } else {
            showMessage(R.string.select_faculty)
            false
        }
    }

    /**
     * Sends an empty Intent with RESULT_OK so the caller can tell the edit was saved, then
     * finishes.
     */
    override fun onUpdateSuccess() {
        Analytics.trackEvent("Timetable_edit class save click", buildTrackingParams(), this)
        showMessage(R.string.class_uploaded_successfully)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Request code 1234 is shared by the subject and faculty pickers, so the returned
     * param_add_option_type extra decides which one this result belongs to.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234) {
            val addOptionType: AppConstants.CourseHierarchyLevel? = data?.getSerializableExtra("param_add_option_type") as? AppConstants.CourseHierarchyLevel
            when (resultCode) {
                // On OK, both the list and the chosen item are replaced, and the label is redrawn
                // in the selected text colour.
                Activity.RESULT_OK -> {
                    if (addOptionType === AppConstants.CourseHierarchyLevel.Subject) {
                        // data!! cannot fail here: addOptionType came from data, so a null data
                        // leaves it null and neither branch runs.
                        presenter.setSubjectList(data!!.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList())
                        presenter.setSelectedSubject(data.getParcelableExtra("param_selected_item"))
                        binding.tvSelectSubject.text = presenter.getSelectedSubject()?.name
                        binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))
                    } else if (addOptionType === AppConstants.CourseHierarchyLevel.Faculty) {
                        presenter.setFacultyList(data!!.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList())
                        presenter.setSelectedFaculty(data.getParcelableExtra("param_selected_item"))
                        binding.tvSelectFaculty.text = presenter.getSelectedFaculty()?.name
                        binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
                    }

                }

                // On cancel, only the returned list is stored and the previous selection and label
                // stay unchanged. A missing list becomes an empty ArrayList.
                Activity.RESULT_CANCELED -> {
                    if (addOptionType === AppConstants.CourseHierarchyLevel.Subject) {
                        presenter.setSubjectList(data?.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList())

                    } else if (addOptionType === AppConstants.CourseHierarchyLevel.Faculty) {
                        presenter.setFacultyList(data?.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList())
                    }


                }
            }

        }
    }

    /**
     * setupPresenter runs before the intent check, so onDestroy can always detach the presenter,
     * even when the activity finishes at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateClassBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setupPresenter()
        // The batch code, timing and batch id are required. If any is missing, an error is shown
        // and the activity finishes without populating the form. The course id and owner extras
        // are optional and fall back to -1 or an empty string.
        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null || intent.getParcelableExtra<Parcelable>("PARAM_TIMING") == null || intent.getIntExtra("PARAM_BATCH_ID", -1)==-1) {
            showMessage(R.string.error_while_updating_batch)
            finish()
        } else {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")!!
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            timing = intent.getParcelableExtra("PARAM_TIMING")!!
            intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
            batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME") ?: ""
            presenter.setBatchId(batchId)
            presenter.setBatchDetails(batchCode, batchOwnerUid, batchOwnerName)
            setClickListeners()
            populateFields()
        }

    }

    /**
     * Detaches before super.onDestroy so the presenter stops calling into a view that is being
     * destroyed.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The home arrow finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * With a batch id, the event carries BatchId and BatchCode; otherwise it carries CourseId.
     * tutorId is added only for a tutor. Example: batchId 42 and code "B1" for a non-tutor gives
     * {BatchId=42, BatchCode=B1}.
     */
    fun buildTrackingParams(): HashMap<String, Any> {
        val obj = HashMap<String, Any>()
        if (batchId != -1) {
            obj["BatchId"] = batchId
            obj["BatchCode"] = batchCode
        } else {
            obj["CourseId"] = courseId
        }
        if (presenter.isTutor())
            obj["tutorId"] = presenter.getTutorDetails().getTutorId()
        return obj
    }

    /**
     * Times are not passed here because the presenter already holds them. A one-time class sends
     * its classId, the typed name and the picked date converted from DateUtils2.DATE_FORMAT back
     * to yyyy-MM-dd. A recurring class sends null name and date with TriState.NO. In class mode it
     * uses timing.classId, and otherwise timing.id.
     */
    fun saveClass() {
        if (validateInputs()) {
            if (timing.isOneTimeClass.isTrue()) {
                presenter.updateClass(timing.classId, batchId, binding.tvClassName.text.toString(),
                        DateUtils2.convertDateFormat(binding.tvSelectDate.text.toString(), DateUtils2.DATE_FORMAT, "yyyy-MM-dd"),
                        timing.isOneTimeClass)
            } else {
                if (presenter.isClassMode()) {
                    presenter.updateClass(timing.classId, batchId, null, null, AppConstants.TriState.NO.value)
                } else {
                    presenter.updateClass(timing.id, batchId, null, null, AppConstants.TriState.NO.value)
                }
            }

        }
    }

    /**
     * Shows the name and date rows only for one-time classes, seeds the presenter's subject,
     * faculty and times from the Timing, then copies them into the labels.
     */
    fun populateFields() {
        binding.tvClassNameLabel.visibility = timing.isOneTimeClass.isTrue().toVisibility()
        binding.llClassName.visibility = timing.isOneTimeClass.isTrue().toVisibility()
        binding.llSelectDate.visibility = timing.isOneTimeClass.isTrue().toVisibility()
        binding.tvSelectDateLabel.visibility = timing.isOneTimeClass.isTrue().toVisibility()
        if (timing.isOneTimeClass.isTrue()) {
            binding.tvSubjectLabel.visibility = View.GONE
            binding.llSelectSubject.visibility = View.GONE
            binding.tvClassName.setText(timing.subjectName)
            // The stored date is yyyy-MM-dd and is shown in DateUtils2.DATE_FORMAT; saveClass
            // reverses this conversion.
            binding.tvSelectDate.text = DateUtils2.convertDateFormat(timing.date, "yyyy-MM-dd", DateUtils2.DATE_FORMAT)
        } else {
            binding.tvSubjectLabel.visibility = View.VISIBLE
            binding.llSelectSubject.visibility = View.VISIBLE
            // Wraps the timing's subject in a NameId, so validateInputs sees a selection even
            // before the user opens the picker. A null name falls back to the temp_in_caps string.
            val subject = NameId()
            subject.name = timing.subjectName ?: getString(R.string.temp_in_caps)
            subject.id = timing.subjectId
            presenter.setSelectedSubject(subject)
            binding.tvSelectSubject.text = presenter.getSelectedSubject()?.name
            binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))
        }

        // Faculty is seeded the same way for both class kinds, with the same fallback name for
        // null.
        val faculty = NameId()
        faculty.name = timing.facultyName ?: getString(R.string.temp_in_caps)
        faculty.id = timing.facultyId
        presenter.setSelectedFaculty(faculty)


        // In class mode the timing's times pass through DateUtils2.convertTime before storage;
        // otherwise they are stored as received.
        if (presenter.isClassMode()) {
            timing.start.let { presenter.setStartTime(DateUtils2.convertTime(it)) }
            presenter.setEndTime(DateUtils2.convertTime(timing.end))
        } else {
            timing.start.let { presenter.setStartTime(it) }
            presenter.setEndTime(timing.end)
        }
        binding.tvSelectFaculty.text = presenter.getSelectedFaculty()?.name
        binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))

        // Labels are written only when a time is present, so an empty time leaves the label empty
        // and validateInputs rejects a one-time class.
        if (presenter.getStartTime().isNotEmpty()) {
            binding.tvStartDate.text = co.valmera.app.utils.DateUtils2.formatTime(presenter.getStartTime())
        }
        if (presenter.getEndTime().isNotEmpty()) {
            binding.tvEndDate.text = co.valmera.app.utils.DateUtils2.formatTime(presenter.getEndTime())
        }
    }

    /**
     * The dialog opens at the presenter's current end time, split into hour and minute by Day.
     */
    fun showEndTimePicker() {
        hideKeyboard()
        val timePickerDialogFragment = TimePickerDialogFragment()
        timePickerDialogFragment.setTime(Day.getHour(this.presenter.getEndTime()), Day.getMinute(this.presenter.getEndTime()), false)
        timePickerDialogFragment.setOnTimeSetListener { hourOfDay, minute -> onEndTimePicked(hourOfDay, minute) }
        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Same as the end picker, but seeded from and writing back to the start time.
     */
    fun showStartTimePicker() {
        hideKeyboard()
        val timePickerDialogFragment = TimePickerDialogFragment()
        timePickerDialogFragment.setTime(Day.getHour(this.presenter.getStartTime()), Day.getMinute(this.presenter.getStartTime()), false)
        timePickerDialogFragment.setOnTimeSetListener { hourOfDay, minute -> onStartTimePicked(hourOfDay, minute) }
        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Called once from onCreate, only after the presenter and batch fields are set, because every
     * handler reads them.
     */
    fun setClickListeners() {
        binding.llSelectDate.setOnClickListener { view -> onDateClick(view) }
        binding.llSelectSubject.setOnClickListener { view -> onSubjectClick(view) }
        binding.llSelectFaculty.setOnClickListener { view -> onAddFacultyClick(view) }
        binding.btnSave.setOnClickListener { view -> onSaveClick(view) }
        binding.llStartTime.setOnClickListener { view -> onStartTimeClick(view) }
        binding.llEndTime.setOnClickListener { view -> onEndTimeClick(view) }
    }

    /**
     * The picker opens on today and sets today as the minimum date. The same Calendar is handed to
     * onDatePicked, which overwrites its date fields.
     */
    private fun onDateClick(view: View) {

        // Get Current Date
        val cal = Calendar.getInstance()
        val datePickerDialogFragment = DatePickerDialogFragment()
        datePickerDialogFragment.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))
        datePickerDialogFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerDialogFragment.setOnDateSetListener { year, month, dayOfMonth -> this@UpdateClassActivity.onDatePicked(cal, year, month, dayOfMonth) }

        datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)


    }

    /**
     * Month is the zero-based Calendar value from the picker. Only the label changes here;
     * saveClass reads the date from that label.
     */
    private fun onDatePicked(instance: Calendar, year: Int, month: Int, dayOfMonth: Int) {
        instance[Calendar.YEAR] = year
        instance[Calendar.MONTH] = month
        instance[Calendar.DAY_OF_MONTH] = dayOfMonth
        binding.tvSelectDate.text = DateUtils2.formatDate(instance.time, DateUtils2.DATE_FORMAT)
    }

    /**
     * Sends the current subject list and selection, with batchId as the add-option id and the
     * course id. The result comes back through onActivityResult with code 1234.
     */
    private fun onSubjectClick(view: View) {
        val intent = Intent(this@UpdateClassActivity, SelectActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", presenter.getSubjectList())
        intent.putExtra("param_selected_item", presenter.getSelectedSubject())
        intent.putExtra("param_add_option_type", AppConstants.CourseHierarchyLevel.Subject)
        intent.putExtra("param_add_option_id", batchId)
        intent.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
        intent.putExtra("PARAM_COURSE_KEY", courseId)
        startActivityForResult(intent, 1234)
    }

    /**
     * Unlike the subject picker, this sends batchCode rather than batchId as the add-option id.
     */
    private fun onAddFacultyClick(view: View) {
        val intent = Intent(this@UpdateClassActivity, SelectActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", presenter.getFacultyList())
        intent.putExtra("param_selected_item", presenter.getSelectedFaculty())
        intent.putExtra("param_add_option_type", AppConstants.CourseHierarchyLevel.Faculty)
        intent.putExtra("param_add_option_id", batchCode)
        startActivityForResult(intent, 1234)
    }

    private fun onSaveClick(view: View) {
        saveClass()
    }

    private fun onStartTimeClick(view: View) {
        showStartTimePicker()
    }

    private fun onEndTimeClick(view: View) {
        showEndTimePicker()
    }

    /**
     * Builds an "hour:minute:00" string, each part passed through padWithZero, stores it in the
     * presenter and shows it formatted.
     */
    private fun onEndTimePicked(hourOfDay: Int, minute: Int) {
        val hour = hourOfDay.toString() + ""
        val mins = minute.toString() + ""
        val time = "${DateUtils2.padWithZero(hour)}:${DateUtils2.padWithZero(mins)}:00"
        presenter.setEndTime(time)
        binding.tvEndDate.text = DateUtils2.formatTime(time)
    }

    /**
     * Mirrors onEndTimePicked, but for the start time.
     */
    private fun onStartTimePicked(hourOfDay: Int, minute: Int) {
        val hour = hourOfDay.toString() + ""
        val mins = minute.toString() + ""
        val time = "${DateUtils2.padWithZero(hour)}:${DateUtils2.padWithZero(mins)}:00"
        presenter.setStartTime(time)
        binding.tvStartDate.text = DateUtils2.formatTime(time)
    }

    override fun onLoadStarted() {

    }

}
