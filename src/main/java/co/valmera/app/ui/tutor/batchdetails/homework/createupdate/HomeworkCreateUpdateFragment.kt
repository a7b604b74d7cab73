/*
 * A fragment form that creates or edits one homework assignment for a batch and hands the result
 * to its host activity through OnHomeworkActionListener.saveHomework. Arguments set the mode, and
 * in edit mode populateFromDetail copies an existing AssignmentDetail into the fields, calendars,
 * student selection and three attachment lists. Date pickers chain into time pickers. Student
 * selection and image editing happen in other activities whose results come back through
 * onActivityResult. Images, documents and recorded audio each go into their own list, with one
 * adapter per list, and the combined total is capped at 20. On submit the form is validated and a
 * fresh AssignmentDetail is built from the fields.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.createupdate

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isOne
import co.valmera.app.utils.extensions.toVisibility

import co.valmera.app.ui.tutor.composemessage.AttachmentAdapter

import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkViewModel

import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile

import co.valmera.app.databinding.BottomSheetAttachNewBinding
import co.valmera.app.databinding.BottomSheetDialogBinding
import co.valmera.app.databinding.FragmentHomeworkCreateUpdateBinding

import androidx.core.view.ViewCompat

import java.io.File
import java.util.Calendar
import java.util.HashSet

import droidninja.filepicker.FilePicker

import co.valmera.app.utils.AudioFileHelper
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.PermissionUseCase

import droidninja.filepicker.SortOrder

/**
 * The host context must implement OnHomeworkActionListener, and a ViewModel scoped to the activity
 * is shared through HomeworkViewModel; attachment lists and adapters exist only after
 * setupAttachmentLists has run in onViewCreated.
 */
class HomeworkCreateUpdateFragment : BaseFragment() {

    // ===== Companion =====
    companion object {
        val TAG: String = HomeworkCreateUpdateFragment::class.java.simpleName

        @JvmStatic
        fun create(detail: AssignmentDetail?, batchCode: String?, edit: Boolean, totalStudents: Int, batchId: Int): HomeworkCreateUpdateFragment {
            val frag = HomeworkCreateUpdateFragment()
            val args = Bundle()
            args.putParcelable("PARAM_HOMEWORK", detail)
            args.putString("PARAM_BATCH_CODE", batchCode)
            args.putBoolean("PARAM_EDIT", edit)
            args.putInt("PARAM_BATCH_ID", batchId)
            args.putInt("PARAM_TOTAL_STUDENTS", totalStudents)
            frag.arguments = args
            return frag
        }
    }

    private lateinit var viewModel: HomeworkViewModel
    private var binding: FragmentHomeworkCreateUpdateBinding? = null
    private var assignmentDetail: AssignmentDetail? = null
    private var isEditMode = false
    private var batchCode: String? = null
    private var batchId: Int = 0
    private var totalStudents: Int = 0
    /**
     * When true, the selection means "everyone except unselectedStudents"; when false it means
     * "only selectedStudents". It is sent as allSelected 1 or 0 and passed to the selection screen
     * so that screen can restore the choice.
     */
    private var allStudentsSelected: Boolean = true
    /**
     * Nullable because onActivityResult replaces it with getIntegerArrayListExtra, and
     * populateFromDetail replaces it with the detail's list; either source may be null.
     */
    private var selectedStudents: ArrayList<Int>? = ArrayList()
    private var unselectedStudents: ArrayList<Int>? = ArrayList()
    /**
     * Holds the chosen deadline; onTimeSelected swaps in a new Calendar object rather than editing
     * this one.
     */
    private var submissionCalendar: Calendar? = null
    private var startCalendar: Calendar? = null
    /**
     * Seeds the initial date and time of both pickers and the date picker's minimum date; it is
     * now at start, or a past deadline in edit mode.
     */
    private var timeCalendar: Calendar? = null
    private var listener: OnHomeworkActionListener? = null

    /**
     * These three lists stay null until setupAttachmentLists creates them, which is why several
     * methods check them for null before counting.
     */
    private var imageAttachments: ArrayList<Attachment>? = null
    private var documentAttachments: ArrayList<Attachment>? = null
    private var fileAttachments: ArrayList<Attachment>? = null
    private var imageAdapter: AttachmentAdapter? = null
    private var documentAdapter: AttachmentAdapter? = null
    private var fileAdapter: AttachmentAdapter? = null
    private var bottomSheet: BottomSheetDialog? = null
    /**
     * A running total kept separately from the list sizes. It is set from the adapter counts after
     * edit-mode attachments load, changed by removals and recordings, and used as the picker limit
     * only when attachmentsLoaded is true.
     */
    private var attachmentCount = 0
    /**
     * Set only when edit mode loaded a non-null attachment list; it picks which limit the gallery
     * and camera pickers use.
     */
    private var attachmentsLoaded = false

    interface OnHomeworkActionListener {
        fun saveHomework(assignmentDetail: AssignmentDetail)
    }

    private var recorder: MediaRecorder? = null
    private var isRecording = false
    private var recordedAttachment: Attachment? = null
    private var voiceAnimation: LottieAnimationView? = null
    /**
     * Set when recording starts; stopRecording compares it with the stop time to discard
     * recordings of one second or less.
     */
    private var recordStartMillis: Long = 0

    /**
     * Asserts non-null, so it is valid only between onCreateView and onDestroyView, when binding
     * is set to null.
     */
    fun getBinding(): FragmentHomeworkCreateUpdateBinding = binding!!

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment cannot work without a host to receive the saved assignment, so attaching to
        // any other context throws immediately.
        if (context is OnHomeworkActionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentHomeworkCreateUpdateBinding.inflate(inflater, container, false)
        val view = getBinding().root
        // The ViewModel has to exist before onViewCreated, which calls viewModel.setBatchId and
        // reads preferences from it.
        initViewModel()
        return view
    }

    /**
     * Order matters here: arguments and default dates come first, then the lists and adapters,
     * then the edit-mode fill that writes into those lists, and the listeners last.
     */
    override fun onViewCreated(view: View) {
        // Params
        val args = arguments
        if (args != null) {
            isEditMode = args.getBoolean("PARAM_EDIT")
            totalStudents = args.getInt("PARAM_TOTAL_STUDENTS")
            // The existing homework is read only in edit mode; a create form starts with
            // assignmentDetail null.
            if (isEditMode) assignmentDetail = args.getParcelable("PARAM_HOMEWORK")
            batchCode = args.getString("PARAM_BATCH_CODE")
            batchId = args.getInt("PARAM_BATCH_ID")
            viewModel.setBatchId(batchId.toString())
        }

        // Defaults + initial dates
        submissionCalendar = Calendar.getInstance().apply { add(Calendar.MINUTE, 10); add(Calendar.HOUR_OF_DAY, 24) }
        startCalendar = Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }
        // Starting at now makes the date picker's minimum date today unless edit mode moves it
        // back.
        timeCalendar = Calendar.getInstance()
        submissionCalendar?.time?.time?.let { getBinding().tvSubmissionDateTime.setText(DateUtils2.formatDateTime(it)) }
        startCalendar?.time?.time?.let { getBinding().tvStartDateTime.setText(DateUtils2.formatDateTime(it)) }

        // Disable nested scrolling on the notes field and the attachment lists
        getBinding().etNotes.movementMethod = ScrollingMovementMethod()
        ViewCompat.setNestedScrollingEnabled(getBinding().etNotes, false)
        ViewCompat.setNestedScrollingEnabled(getBinding().rvImages, false)
        ViewCompat.setNestedScrollingEnabled(getBinding().rvDocuments, false)
        ViewCompat.setNestedScrollingEnabled(getBinding().rvFiles, false)

        // Adapters + student label + attach sheet
        setupAttachmentLists()
        updateStudentsLabel()
        setupAttachSheet()

        // The SMS checkbox defaults to the stored preference; in edit mode populateFromDetail may
        // override it with the homework's own value.
        getBinding().cbSendSms.isChecked = viewModel.getDataManager().getSmsPreference().isOne()
        // Populate in edit mode
        if (isEditMode) populateFromDetail()

        // Visibility toggles
        getBinding().startDateLayout.visibility = (viewModel.isStartDateEnabled()).toVisibility()
        getBinding().tvStartDateLabel.visibility = (viewModel.isStartDateEnabled()).toVisibility()

        // Click listeners
        setupClickListeners()
    }

    /**
     * Each date has two click targets, the row and its text field, and both open the same picker;
     * both student views open the selection screen.
     */
    private fun setupClickListeners() {
        getBinding().lateSubmissionLayout.setOnClickListener { view -> toggleLateSubmission(view) }
        getBinding().notifyAfterDeadlineLayout.setOnClickListener { view -> toggleNotifyAfterDeadline(view) }
        getBinding().sendSmsLayout.setOnClickListener { view -> toggleSendSms(view) }

        getBinding().submissionDateLayout.setOnClickListener { view -> onSubmissionDateClick(view) }
        getBinding().tvSubmissionDateTime.setOnClickListener { view -> onSubmissionDateFieldClick(view) }
        getBinding().startDateLayout.setOnClickListener { view -> onStartDateClick(view) }
        getBinding().tvStartDateTime.setOnClickListener { view -> onStartDateFieldClick(view) }

        getBinding().selectStudentsView.setOnClickListener { view -> onSelectStudentsClick(view) }
        getBinding().studentsLayout.setOnClickListener { view -> onStudentsRowClick(view) }

        getBinding().addAttachmentView.setOnClickListener { view -> onAttachClick(view) }
        getBinding().helpView.setOnClickListener { view -> onHelpClick(view) }

        getBinding().btnSubmit.setOnClickListener { view -> onSubmitClick(view) }
    }

    /**
     * A value of -1 means "not set" for the dates and for the three tri-state flags, so those
     * fields keep their defaults.
     */
    private fun populateFromDetail() {
        val detail = assignmentDetail ?: return
        getBinding().etTopic.setText(if (detail.topic == null) "" else detail.topic)
        getBinding().etNotes.setText(if (detail.notes != null) detail.notes else "")

        if (detail.submissionDate != -1L) {
            submissionCalendar?.timeInMillis = detail.submissionDate
            // For a deadline already in the past, timeCalendar moves back to it so the date
            // picker's minimum date does not block the existing day.
            if (detail.submissionDate < System.currentTimeMillis()) timeCalendar?.timeInMillis = detail.submissionDate
        }
        if (detail.startDate != -1L) startCalendar?.timeInMillis = detail.startDate
        submissionCalendar?.time?.time?.let { getBinding().tvSubmissionDateTime.setText(DateUtils2.formatDateTime(it)) }
        startCalendar?.time?.time?.let { getBinding().tvStartDateTime.setText(DateUtils2.formatDateTime(it)) }

        getBinding().tvSubmissionDateLabel.visibility = (getBinding().tvSubmissionDateTime.text.isNotEmpty()).toVisibility()

        // The batch size from the detail replaces the argument value and is used by the label
        // arithmetic below.
        totalStudents = detail.totalStudentsInBatch
        // With all selected, the label shows total minus exclusions. For example, 30 students with
        // 4 unselected gives "26 students"; with no exclusions it shows the all-students text.
        if (assignmentDetail?.allSelected.isOne()) {
            allStudentsSelected = true
            val unselected = detail.unselectedStudents
            if (unselected != null && unselected.size > 0) {
                val others = unselected.size
                getBinding().tvSelectedStudents.visibility = android.view.View.VISIBLE
                getBinding().tvSelectedStudents.setText("${totalStudents - others} ${getString(R.string.text_students)}")
            } else {
                getBinding().tvSelectedStudents.visibility = android.view.View.VISIBLE
                getBinding().tvSelectedStudents.setText(R.string.all_students)
            }
        } else {
            allStudentsSelected = false
            // In the other mode the label is the selected count minus the unselected count, with a
            // null or empty list counting as 0. For example, 12 selected and 0 unselected gives
            // "12 students".
            val others = if (detail.unselectedStudents != null && detail.unselectedStudents.size > 0) detail.unselectedStudents.size else 0
            val me = if (detail.selectedStudents != null && detail.selectedStudents.size > 0) detail.selectedStudents.size else 0
            getBinding().tvSelectedStudents.visibility = android.view.View.VISIBLE
            getBinding().tvSelectedStudents.setText("${me - others} ${getString(R.string.text_students)}")
        }
        selectedStudents = detail.selectedStudents
        unselectedStudents = detail.unselectedStudents

        // Attachments
        val attachments = detail.attachments
        if (attachments != null) {
            // Existing attachments are sorted by the file type of their url: images, then
            // documents, and everything else goes to the files list.
            attachments.forEach { attachment ->
                val type = viewModel.getFileType(attachment.url)
                if (FileUtils.isImage(type)) imageAttachments?.add(attachment)
                else if (FileUtils.isDocument(type)) documentAttachments?.add(attachment)
                else fileAttachments?.add(attachment)
            }
            attachmentsLoaded = true
            imageAdapter?.notifyDataSetChanged()
            documentAdapter?.notifyDataSetChanged()
            fileAdapter?.notifyDataSetChanged()
            val images = imageAdapter
            val documents = documentAdapter
            val files = fileAdapter
            if (images != null && documents != null && files != null) {
                // The counter starts from the three adapter counts after loading, so later picker
                // limits account for attachments that already exist.
                attachmentCount = images.itemCount + documents.itemCount + files.itemCount
            }
        }

        // The checkboxes are ticked only when the stored value equals YES; any other value except
        // -1 unticks them.
        if (detail.notifyAfterDeadline != -1) getBinding().cbNotifyAfterDeadline.isChecked = (detail.notifyAfterDeadline == AppConstants.TriState.YES.value)
        if (detail.lateSubmission != -1) getBinding().cbLateSubmission.isChecked = (detail.lateSubmission == AppConstants.TriState.YES.value)
        if (detail.sendSms != -1) getBinding().cbSendSms.isChecked = (detail.sendSms == AppConstants.TriState.YES.value)
        getBinding().btnSubmit.setText(R.string.save_changes)
    }

    // ========= Click Handlers (extracted) =========
    private fun onSelectStudentsClick(v: View?) { openStudentSelection() }
    private fun onStudentsRowClick(v: View?) { openStudentSelection() }
    private fun onAttachClick(v: View?) { showAttachSheet() }
    private fun onHelpClick(v: View?) { showHelpSheet() }
    private fun onSubmitClick(v: View?) { validateAndSubmit() }
    private fun toggleLateSubmission(v: View?) { getBinding().cbLateSubmission.isChecked = !getBinding().cbLateSubmission.isChecked }
    private fun toggleNotifyAfterDeadline(v: View?) { getBinding().cbNotifyAfterDeadline.isChecked = !getBinding().cbNotifyAfterDeadline.isChecked }
    private fun toggleSendSms(v: View?) { getBinding().cbSendSms.isChecked = !getBinding().cbSendSms.isChecked }
    private fun onSubmissionDateClick(v: View?) { showDatePicker(false) }
    private fun onSubmissionDateFieldClick(v: View?) { showDatePicker(false) }
    private fun onStartDateClick(v: View?) { showDatePicker(true) }
    private fun onStartDateFieldClick(v: View?) { showDatePicker(true) }

    /**
     * Request codes are matched to the screen that was opened: 130 is the student selection and
     * 12345 is the doodle editor. 233 carries SELECTED_PHOTOS and 234 carries SELECTED_DOCS from
     * the file picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val topic = if (getBinding().etTopic.text != null) getBinding().etTopic.text.toString() else ""
        if (requestCode == 130) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The extra names match those sent by openStudentSelection; the lists may come
                // back null.
                allStudentsSelected = data.getBooleanExtra("EXTRA_IS_ALL_SELECTED", false)
                selectedStudents = data.getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS")
                unselectedStudents = data.getIntegerArrayListExtra("EXTRA_UNSELECTED_ITEMS")
                updateStudentsLabel()
            }
        } else if (requestCode == 233) {
            // Picked photos are not attached directly; onImagesPicked filters them and sends them
            // through the doodle editor first.
            if (resultCode == Activity.RESULT_OK && data != null && data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null) {
                val paths = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (paths!!.isNotEmpty()) {
                    onImagesPicked(paths)
                }
            }
        } else if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS") != null) {
                val paths = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                if (paths!!.isNotEmpty()) {
                    onDocsPicked(paths)
                }
            }
        } else if (requestCode == 12345) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The editor returns the edited files under EDITED_IMAGE_PATHS; the non-null
                // assertion assumes the extra is always present when the result is OK.
                val selectedFileList: ArrayList<SelectedFile> = data.getParcelableArrayListExtra<SelectedFile>("EDITED_IMAGE_PATHS")!!
                val addMoreEnabled = data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)

                // When the editor asks for more images, the photo picker reopens with the current
                // files preselected instead of attaching them; without camera and storage
                // permissions, it asks for them and stops here.
                if (addMoreEnabled) {
                    if (!hasPermission(Manifest.permission.CAMERA) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        askPermissions(PermissionUseCase.CameraStoragePermission(1008, viewModel.getPermissionEnums(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                        return
                    }

                    val filesToEdit = ArrayList<Uri>()
                    for (elem in selectedFileList) {
                        val fileUri: Uri? = elem.uri
                        if (fileUri != null) {
                            filesToEdit.add(fileUri)
                        }
                    }
                    val totalFiles = (fileAdapter?.getItemCount() ?: 0) +
                            (imageAdapter?.getItemCount() ?: 0) +
                            (documentAdapter?.getItemCount() ?: 0)

                    // Capacity is what remains of the 20 cap, clamped at 0. For example, 17
                    // attachments leave 3, and 22 give -2, which becomes 0.
                    val remainingFiles = 20 - totalFiles

                    val currentPermittedLimit = if (remainingFiles < 0) 0 else remainingFiles

                    FilePicker.newInstance()
                        .setMaxCount(currentPermittedLimit)
                        .setActivityTheme(R.style.FilePickerTheme)
                        .enableCameraSupport(true)
                        .setSelectedFiles(filesToEdit)
                        .sortDocumentsBy(SortOrder.NONE)
                        .pickPhotos(requireActivity())

                    return
                }

                // When no more images are requested, each edited file path becomes an image
                // Attachment appended to the list.
                for (selectedFile in selectedFileList) {
                    imageAttachments?.add(FileUtils.fromUri("" + selectedFile.path, requireContext()))
                }
                imageAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Each granted permission resumes the flow that requested it. Camera plus storage opens the
     * photo picker, storage alone opens the document picker, and microphone opens the recording
     * dialog; a refusal shows a toast.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        when (permissionUseCase) {
            is PermissionUseCase.CameraStoragePermission -> {
                if (permissionUseCase.isGranted()) {
                    openCameraPicker()
                } else {
                    showToast(getString(R.string.camera_storage_permission_required))
                }
            }
            is PermissionUseCase.StoragePermission -> {
                if (permissionUseCase.isGranted()) {
                    openGalleryPicker()
                } else {
                    showToast(getString(R.string.storage_permission_required))
                }
            }
            is PermissionUseCase.MicrophonePermission -> {
                if (permissionUseCase.isGranted()) {
                    showAudioRecordDialog()
                } else {
                    showToast(getString(R.string.microphone_storage_permission_required))
                }
            }
            is PermissionUseCase.Request -> {}
        }
        super.onPermissionResult(permissionUseCase)
    }

    override fun onDestroy() {
        // The listener is dropped when the fragment is destroyed, so buildDetailAndNotify calls it
        // through a null-safe call.
        listener = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding after the view is destroyed means any later getBinding call throws.
        binding = null
    }

    // Initialize ViewModel
    private fun initViewModel() {
        getActivityComponent().inject(this)
        // The ViewModel comes from the activity's store, so other fragments of the same activity
        // get the same instance.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[HomeworkViewModel::class.java]
    }

    // Open calendar and time picker dialogs
    private fun showDatePicker(isStartDate: Boolean) {
        clearFocusAndHideKeyboard()

        val dateTimeCalendar = Calendar.getInstance()
        val datePickerDialogFragment = DatePickerDialogFragment()

        timeCalendar?.let {
            datePickerDialogFragment.setDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH))
            // Days before timeCalendar's day cannot be picked, which keeps a create form from
            // choosing a past date.
            datePickerDialogFragment.setMinDate(it.timeInMillis)
        }

        // The same calendar is passed as both the date target and the time target, so the date
        // fields set here carry into the time step.
        datePickerDialogFragment.setOnDateSetListener {year: Int, month: Int, day: Int ->
            onDateSelected(dateTimeCalendar, dateTimeCalendar, isStartDate, year, month, day)
        }

        datePickerDialogFragment.show(childFragmentManager, DatePickerDialogFragment.TAG)
    }

    private fun onDateSelected(dateCalendar: Calendar, timeCalendar: Calendar, isStartDate: Boolean, year: Int, month: Int, day: Int) {
        dateCalendar.set(Calendar.YEAR, year)
        dateCalendar.set(Calendar.MONTH, month)
        dateCalendar.set(Calendar.DAY_OF_MONTH, day)
        // Choosing a date always chains straight into the time picker for the same calendar.
        showTimePicker(timeCalendar, isStartDate)
    }

    private fun showTimePicker(dateTimeCalendar: Calendar, isStartDate: Boolean) {
        val timePickerDialogFragment = TimePickerDialogFragment()

        timeCalendar?.let {
            // The time picker opens at timeCalendar's hour and minute, not at the previously
            // chosen time.
            timePickerDialogFragment.setTime(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), false)
        }

        timePickerDialogFragment.setOnTimeSetListener {hour: Int, minute: Int ->
            onTimeSelected(dateTimeCalendar, isStartDate, hour, minute)
        }

        timePickerDialogFragment.show(childFragmentManager, TimePickerDialogFragment.TAG)
    }

    private fun onTimeSelected(dateTimeCalendar: Calendar, isStartDate: Boolean, hour: Int, minute: Int) {
        // In create mode, a time in the past for the picked date is rejected and the time picker
        // reopens. The calendar already holds the date, so the retry keeps it. Edit mode skips
        // this check.
        if (!isEditMode && viewModel.isTimeInPast(dateTimeCalendar, hour, minute)) {
            if (isStartDate)
                showToast(getString(R.string.submission_start_date_cant_be_current))
            else
                showToast(getString(R.string.submission_date_cant_be_current))

            showTimePicker(dateTimeCalendar, isStartDate)
            return
        }

        dateTimeCalendar[Calendar.HOUR_OF_DAY] = hour
        dateTimeCalendar[Calendar.MINUTE] = minute

        if (isStartDate) {
            getBinding().tvStartDateTime.setText(DateUtils2.formatDateTime(dateTimeCalendar.time.time))
            // The field now points at the picker's calendar object, which later picks build
            // afresh.
            startCalendar = dateTimeCalendar
        } else {
            getBinding().tvSubmissionDateTime.setText(DateUtils2.formatDateTime(dateTimeCalendar.time.time))
            submissionCalendar = dateTimeCalendar
        }

        // The submission label shows only while the deadline text is non-empty.
        getBinding().tvSubmissionDateLabel.visibility = if (getBinding().tvSubmissionDateTime.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Clearing focus from both text fields before opening a picker or sheet keeps the keyboard
     * from staying open over it.
     */
    private fun clearFocusAndHideKeyboard() {
        getBinding().etTopic.clearFocus()
        getBinding().etNotes.clearFocus()
        hideKeyboard()
    }

    // Local paths of all attachments that have not been uploaded yet
    val allAttachmentPaths: ArrayList<String>
        get() {
            val allFilesPath = ArrayList<String>()
            allFilesPath.addAll(getLocalPaths(imageAttachments))
            allFilesPath.addAll(getLocalPaths(fileAttachments))
            allFilesPath.addAll(getLocalPaths(documentAttachments))
            return allFilesPath
        }

    /**
     * Checks stop at the first failure and show one toast. The order is: students chosen, topic
     * present, topic of at least 3 characters, deadline text present, start text present when
     * enabled, then validateDates. For example, the topic "ab" fails with the too-short message.
     */
    private fun validateForm(): Boolean {
        if (getBinding().tvSelectedStudents.visibility == android.view.View.GONE) {
            showToast(getString(R.string.please_select_students))
            return false
        }
        if (getBinding().etTopic.getText().length > 0) {
            if (getBinding().etTopic.text.toString().length < 3) {
                showToast(getString(R.string.topic_name_more_than_2_chars))
            } else if (getBinding().tvSubmissionDateTime.text.isEmpty()) {
                showToast(getString(R.string.please_select_submission_date))
            } else if (viewModel.isStartDateEnabled() && getBinding().tvStartDateTime.text.isEmpty()) {
                showToast(getString(R.string.select_start_date))
                return false
            } else {
                return validateDates()
            }
        } else {
            showToast(getString(R.string.Topic_name_required))
        }
        return false
    }

    /**
     * When start dates are enabled, the start and deadline texts must differ and the deadline must
     * not be before the start. For example, a start of 10:00 and a deadline of 09:30 fail with a
     * toast; with submissionCalendar null it returns false without a toast.
     */
    private fun validateDates(): Boolean {
        if (viewModel.isStartDateEnabled()) {
            val submissionDateCalendar = submissionCalendar
            if (submissionDateCalendar != null) {
                if (getBinding().tvStartDateTime.text != getBinding().tvSubmissionDateTime.text && !submissionDateCalendar.time.before(startCalendar?.time)) {
                    return true
                }
                showToast(getString(R.string.submission_deadline_should_be_after_start_date_and_time))
            }
            return false
        } else {
            return true
        }
    }

    // Open student selection screen
    private fun openStudentSelection() {
        val intent = Intent(activity, SelectHomeworkStudentActivity::class.java)
        intent.putExtra("EXTRA_BATCH_CODE", batchCode)
        intent.putExtra("EXTRA_IS_ALL_SELECTED", allStudentsSelected)
        intent.putExtra("EXTRA_SELECTED_ITEMS", selectedStudents)
        intent.putExtra("EXTRA_UNSELECTED_ITEMS", unselectedStudents)
        intent.putExtra("EXTRA_TOTAL_STUDENTS_COUNT", totalStudents)
        startActivityForResult(intent, 130)
    }

    /**
     * Each of the three lists is created fresh and given to its own adapter and RecyclerView with
     * a vertical layout. Removal callbacks route back to the matching onXRemoved method.
     */
    private fun setupAttachmentLists() {
        getBinding().rvImages.setHasFixedSize(true)
        getBinding().rvImages.layoutManager = LinearLayoutManager(getBaseActivity())
        imageAttachments = ArrayList()
        imageAdapter = AttachmentAdapter(getBaseActivity(), imageAttachments, viewModel, false, true)
        getBinding().rvImages.adapter = imageAdapter
        imageAdapter?.setOnRemoveListener { attachment -> onImageRemoved(attachment) }

        getBinding().rvDocuments.setHasFixedSize(true)
        getBinding().rvDocuments.layoutManager = LinearLayoutManager(getBaseActivity())
        documentAttachments = ArrayList()
        documentAdapter = AttachmentAdapter(getBaseActivity(), documentAttachments, viewModel, false, true)
        getBinding().rvDocuments.adapter = documentAdapter
        documentAdapter?.setOnRemoveListener { attachment -> onDocumentRemoved(attachment) }

        getBinding().rvFiles.setHasFixedSize(true)
        getBinding().rvFiles.layoutManager = LinearLayoutManager(getBaseActivity())
        fileAttachments = ArrayList()
        fileAdapter = AttachmentAdapter(getBaseActivity(), fileAttachments, viewModel, false, true)
        getBinding().rvFiles.adapter = fileAdapter
        fileAdapter?.setOnRemoveListener { attachment -> onFileRemoved(attachment) }
    }

    private fun onImageRemoved(attachment: Attachment) {
        // For images and documents, the counter drops only when the attachment's id is not -1; the
        // list entry is removed either way.
        if (attachment.id != -1) attachmentCount -= 1
        imageAttachments?.remove(attachment)
        imageAdapter?.notifyDataSetChanged()
    }

    private fun onDocumentRemoved(attachment: Attachment) {
        if (attachment.id != -1) attachmentCount -= 1
        documentAttachments?.remove(attachment)
        documentAdapter?.notifyDataSetChanged()
    }

    private fun onFileRemoved(attachment: Attachment) {
        // Files, which include recordings, lower the counter on every removal.
        attachmentCount -= 1
        fileAttachments?.remove(attachment)
        fileAdapter?.notifyDataSetChanged()
    }

    /**
     * The sheet is built once here and reused by showAttachSheet. The audio row is made visible
     * and clickable only when recording is enabled as YES. The document row leads to the storage
     * check and document picker, and the camera row leads to the camera check and photo picker.
     */
    private fun setupAttachSheet() {
        val sheetBinding = BottomSheetAttachNewBinding.inflate(layoutInflater)
        val contentView: View = sheetBinding.root
        bottomSheet = BottomSheetDialog(getBaseActivity())

        if (viewModel.getRecordingEnabled() == AppConstants.TriState.YES.value) {
            sheetBinding.optionAudio.visibility = android.view.View.VISIBLE
            sheetBinding.optionAudio.setOnClickListener { view -> onGalleryOptionClick(view) }
        }
        sheetBinding.optionDocument.setOnClickListener { view -> onCameraOptionClick(view) }
        sheetBinding.optionCamera.setOnClickListener { view -> onFileOptionClick(view) }
        sheetBinding.optionCancel.setOnClickListener { view -> onSheetCancelClick(view) }
        sheetBinding.optionClose.setOnClickListener { view -> onSheetDismissClick(view) }
        bottomSheet?.setContentView(contentView)
    }

    /**
     * Reached from the audio row: it closes the sheet and starts the recording flow.
     */
    private fun onGalleryOptionClick(view: View?) {
        bottomSheet?.dismiss()
        onAudioRecordClick()
    }

    /**
     * Reached from the document row: it closes the sheet and checks storage permission before
     * opening the document picker.
     */
    private fun onCameraOptionClick(view: View?) {
        bottomSheet?.dismiss()
        checkGalleryPermission()
    }

    /**
     * Reached from the camera row: it closes the sheet and checks camera and storage permission
     * before opening the photo picker.
     */
    private fun onFileOptionClick(view: View?) {
        bottomSheet?.dismiss()
        checkCameraPermission()
    }

    private fun onSheetCancelClick(view: View?) {
        bottomSheet?.dismiss()
    }

    private fun onSheetDismissClick(view: View?) {
        bottomSheet?.dismiss()
    }

    /**
     * Opens the sheet only while room remains under the 20-item cap. For example, 18 attachments
     * leave 2 and the sheet opens; 20 leave 0 and a toast shows instead.
     */
    private fun showAttachSheet() {
        clearFocusAndHideKeyboard()
        if (imageAttachments == null || documentAttachments == null || fileAttachments == null) return
        val remaining = 20 - (imageAttachments!!.size + documentAttachments!!.size + fileAttachments!!.size)
        if (remaining < 1) {
            showToast(getString(R.string.cant_add_more_than_20_file))
        } else {
            bottomSheet?.show()
        }
    }

    /**
     * Opens the document picker with current image and document uris preselected, after checking
     * that fewer than 20 attachments exist.
     */
    private fun openGalleryPicker() {
        if (imageAttachments == null || documentAttachments == null || fileAttachments == null) return
        val total = imageAttachments!!.size + documentAttachments!!.size + fileAttachments!!.size
        if (total >= 20) {
            showToast(getString(R.string.cant_add_more_than_20_file))
            return
        }
        val alreadySelectedUris = ArrayList<Uri>()
        // The limit depends on the branch: after edit-mode loading it is 20 minus attachmentCount,
        // and otherwise 20 minus only the files-list count.
        if (attachmentsLoaded) {
            alreadySelectedUris.addAll(FileUtils.getUris(imageAttachments!!))
            alreadySelectedUris.addAll(FileUtils.getUris(documentAttachments!!))
            FilePicker.newInstance()
                .setMaxCount(20 - attachmentCount)
                .setSelectedFiles(alreadySelectedUris)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortOrder.NAME)
                .pickDocuments(requireActivity())
        } else {
            alreadySelectedUris.addAll(FileUtils.getUris(imageAttachments!!))
            alreadySelectedUris.addAll(FileUtils.getUris(documentAttachments!!))
            FilePicker.newInstance()
                .setMaxCount(20 - (fileAdapter?.itemCount ?: 0))
                .setSelectedFiles(alreadySelectedUris)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortOrder.NAME)
                .setActivityTheme(R.style.FilePickerTheme)
                .pickDocuments(requireActivity())
        }
    }

    /**
     * A HashSet keeps each picked image uri once, and non-images are dropped. Images already
     * attached by local path are removed so they are not edited twice, and the rest go to the
     * doodle editor even when the set is empty.
     */
    private fun onImagesPicked(paths: ArrayList<Uri>) {
        val newlySelectedUris = HashSet<Uri>()
        val filesToEdit = ArrayList<SelectedFile>()
        // Keep only image files from the picked list
        for (uri1 in paths) {
            val filePath = FileUtils.getPathFromUri(requireContext(), uri1.toString())
            val type = viewModel.getFileType(filePath)
            if (FileUtils.isImage(type)) {
                newlySelectedUris.add(uri1)
            }
        }
        // Do not add previously selected images
        if (imageAttachments != null) {
            for (attachment in imageAttachments!!) {
                // Only attachments with a local path are compared; uploaded ones with no local
                // path never match a picked uri.
                if (attachment.localPath.isNotEmpty() && newlySelectedUris.contains(attachment.pathUri)) {
                    newlySelectedUris.remove(attachment.pathUri)
                }
            }
        }
        for (uri2 in newlySelectedUris) {
            val filePath = FileUtils.getPathFromUri(requireContext(), uri2.toString())
            val filePath1 = File(filePath).absolutePath
            filesToEdit.add(SelectedFile(filePath1, uri2))
        }
        openDoodleEditor(filesToEdit)
    }

    private fun openDoodleEditor(filesToEdit: ArrayList<SelectedFile>) {
        val intent = Intent(requireContext(), DoodleActivity::class.java)
        intent.putParcelableArrayListExtra("FILE_PATHS_LIST", filesToEdit)
        startActivityForResult(intent, 12345)
    }

    /**
     * The picker returns the whole current selection, including earlier picks, so this reconciles
     * against it. For example, with local docs A and B attached and B and C picked, A is removed,
     * B is kept unchanged and C is added. Uploaded docs without a local path are never removed
     * here.
     */
    private fun onDocsPicked(paths: ArrayList<Uri>) {
        val newlySelectedUris = HashSet(paths)
        val docsToDelete = ArrayList<Attachment>()
        // Keep only document files from the picked list
        for (uri in paths!!) {
            val filePath = FileUtils.getPathFromUri(requireContext(), uri.toString())
            val type = viewModel.getFileType(filePath)
            if (!FileUtils.isDocument(type)) {
                newlySelectedUris.remove(uri)
            }
        }
        // Do not add previously selected documents
        // docsToDelete will contain all the files that were selected but is not present in new file picker.
        if (documentAttachments != null) {
            for (attachment in documentAttachments!!) {
                if (attachment.localPath.isNotEmpty()) {
                    if (newlySelectedUris.contains(attachment.pathUri)) {
                        newlySelectedUris.remove(attachment.pathUri)
                    } else {
                        docsToDelete.add(attachment)
                    }
                }
            }
        }
        // Remove documents that were deselected in the picker
        documentAttachments?.removeAll(docsToDelete)
        for (uri in newlySelectedUris) {
            documentAttachments?.add(FileUtils.fromUri(uri.toString(), requireContext()))
        }
        documentAdapter?.notifyDataSetChanged()
    }

    /**
     * The same as openGalleryPicker, with the same two limit branches and preselected uris, but it
     * opens the photo picker, and those results come back under SELECTED_PHOTOS.
     */
    private fun openCameraPicker() {
        if (imageAttachments == null || documentAttachments == null || fileAttachments == null) return
        val total = imageAttachments!!.size + documentAttachments!!.size + fileAttachments!!.size
        if (total >= 20) {
            showToast(getString(R.string.cant_add_more_than_20_file))
            return
        }
        val alreadySelectedUris = ArrayList<Uri>()
        if (attachmentsLoaded) {
            alreadySelectedUris.addAll(FileUtils.getUris(imageAttachments!!))
            alreadySelectedUris.addAll(FileUtils.getUris(documentAttachments!!))
            FilePicker.newInstance()
                .setMaxCount(20 - attachmentCount)
                .setSelectedFiles(alreadySelectedUris)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortOrder.NAME)
                .pickPhotos(requireActivity())
        } else {
            alreadySelectedUris.addAll(FileUtils.getUris(imageAttachments!!))
            alreadySelectedUris.addAll(FileUtils.getUris(documentAttachments!!))
            FilePicker.newInstance()
                .setMaxCount(20 - (fileAdapter?.itemCount ?: 0))
                .setSelectedFiles(alreadySelectedUris)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortOrder.NAME)
                .setActivityTheme(R.style.FilePickerTheme)
                .pickPhotos(requireActivity())
        }
    }

    /**
     * With storage permission the document picker opens directly; otherwise the request goes out
     * and onPermissionResult resumes it on grant.
     */
    private fun checkGalleryPermission() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openGalleryPicker()
        } else {
            askPermissions(PermissionUseCase.StoragePermission(1009, viewModel.getPermissionEnums(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * Both storage and camera are needed; missing either one requests both together as a single
     * use case.
     */
    private fun checkCameraPermission() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            openCameraPicker()
        } else {
            askPermissions(PermissionUseCase.CameraStoragePermission(1008, viewModel.getPermissionEnums(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * A new dialog is built on each call and recording is press-and-hold: pressing starts it and
     * releasing stops it and closes the dialog.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showAudioRecordDialog() {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.layout_dialog_audio_record)
        voiceAnimation = dialog.findViewById(R.id.lavVoice)
        dialog.findViewById<Button>(R.id.btnStartStopRecording).setOnTouchListener { view, event -> onRecordTouch(dialog, view, event) }
        dialog.show()
    }

    /**
     * Returns true for press and release so the button keeps receiving the gesture. A release
     * stops only when recording actually started, so a failed start leaves the dialog open.
     */
    private fun onRecordTouch(dialog: Dialog, popupView: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startRecording()
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (isRecording) {
                    if (dialog.isShowing) dialog.dismiss()
                    stopRecording()
                }
                return true
            }
        }
        return false
    }

    private fun startRecording() {
        // If no recording file can be created, nothing starts and no message is shown.
        val audioFile = AudioFileHelper.createRecordingFile(requireContext()) ?: return
        // Records mono AAC audio in an MPEG-4 container, limited to 300000 ms (5 minutes), at
        // 16000 bits per second and a 48000 Hz sample rate.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(audioFile.path)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioChannels(1)
            setMaxDuration(300000)
            setAudioEncodingBitRate(16000)
            setAudioSamplingRate(48000)
        }
        try {
            recorder?.prepare()
            recorder?.start()
            recordStartMillis = System.currentTimeMillis()
            isRecording = true
            // The pending attachment holds only the local file path; it joins the files list in
            // stopRecording if the recording is long enough.
            recordedAttachment = Attachment().also { it.localPath = audioFile.path }
            voiceAnimation?.playAnimation()

            val vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // VibrationEffect exists from API 26, so older devices use the plain duration
            // overload.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(100L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(100L)
            }
            showMessage(R.string.recording_started)
        } catch (e: Exception) {
            showMessage(R.string.recording_failed)
            Log.e("AUDIO", "prepare() failed ${e.message}")
            // A failure before isRecording is set releases the recorder at once so no
            // half-prepared instance stays around.
            if (!isRecording) {
                recorder?.release()
                recorder = null
            }
        }
    }

    /**
     * The recorder is released and cleared on both paths, because MediaRecorder.stop can throw
     * when no audio was captured.
     */
    private fun stopRecording() {
        isRecording = false
        voiceAnimation?.cancelAnimation()
        val vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(100L)

        try {
            recorder?.stop()
            recorder?.release()
            recorder = null
        } catch (e: Exception) {
            e.printStackTrace()
            recorder?.release()
            recorder = null
        }

        // Recordings of one second or less are discarded. For example, a 1000 ms press is dropped,
        // while 1001 ms is kept.
        if ((System.currentTimeMillis() - recordStartMillis) <= 1000L) {
            showMessage(R.string.recording_too_short)
            recordedAttachment = null
        }
        // A kept recording raises the counter and is added to the files list, the same list that
        // holds non-image, non-document attachments from edit mode.
        recordedAttachment?.let {
            attachmentCount += 1
            fileAttachments?.add(it)
            fileAdapter?.notifyDataSetChanged()
            val title = if (getBinding().etTopic.text != null) getBinding().etTopic.text.toString() else ""
            Toast.makeText(requireContext(), R.string.recording_completed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The 20-item cap is checked only when the lists exist. Recording then needs both microphone
     * and storage permission, and on grant onPermissionResult opens the dialog.
     */
    private fun onAudioRecordClick() {
        if (imageAttachments == null || documentAttachments == null || fileAttachments == null) {
        } else {
            val remaining = 20 - (imageAttachments!!.size + documentAttachments!!.size + fileAttachments!!.size)
            if (remaining < 1) {
                showToast(getString(R.string.cant_add_more_than_20_file))
                return
            }
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            askPermissions(
                PermissionUseCase.MicrophonePermission(
                    1010,
                    viewModel.getPermissionEnums(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                )
            )
        } else {
            showAudioRecordDialog()
        }
    }

    /**
     * Replaces the first entry whose local path matches, choosing the list by the file type of the
     * attachment's local path. Images and documents go to their own lists and audio goes to the
     * files list; other types and unmatched paths change nothing.
     */
    fun refreshAttachment(attachment: Attachment) {
        val attachmentType = viewModel.getFileType(attachment.localPath)
        if (FileUtils.isImage(attachmentType)) {
            if (imageAttachments == null) return
            for (i in imageAttachments!!.indices) {
                if (imageAttachments!![i].localPath == attachment.localPath) {
                    imageAdapter?.updateItem(i, attachment)
                    return
                }
            }
        } else if (FileUtils.isDocument(attachmentType)) {
            if (documentAttachments == null) return
            for (i in documentAttachments!!.indices) {
                if (documentAttachments!![i].localPath == attachment.localPath) {
                    documentAdapter?.updateItem(i, attachment)
                    return
                }
            }
        } else if (FileUtils.isAudio(attachmentType)) {
            if (fileAttachments == null) return
            for (i in fileAttachments!!.indices) {
                if (fileAttachments!![i].localPath == attachment.localPath) {
                    fileAdapter?.updateItem(i, attachment)
                    return
                }
            }
        }
    }

    /**
     * Returns a new list on each read, in the order images, files, then documents, holding the
     * same Attachment objects the adapters show.
     */
    val allAttachments: ArrayList<Attachment>
        get() {
            val allFiles = ArrayList<Attachment>()
            if (imageAttachments != null) {
                allFiles.addAll(imageAttachments!!)
            }
            if (fileAttachments != null) {
                allFiles.addAll(fileAttachments!!)
            }
            if (documentAttachments != null) {
                allFiles.addAll(documentAttachments!!)
            }
            return allFiles
        }

    private fun getLocalPaths(attachments: ArrayList<Attachment>?): ArrayList<String> {
        val localPaths = ArrayList<String>()
        if (attachments != null) {
            for (attachment in attachments) {
                // Only attachments without an uploaded url
                if (attachment.url.trim { it <= ' ' }.isEmpty()) {
                    localPaths.add(attachment.localPath)
                }
            }
        }
        return localPaths
    }

    /**
     * Builds a new AssignmentDetail rather than editing the loaded one, copying only the id in
     * edit mode. Flags are always YES or NO, never -1, and empty notes become null. The payload
     * carries no attachments; allAttachments and allAttachmentPaths are public and expose them
     * separately.
     */
    private fun buildDetailAndNotify() {
        val payload = AssignmentDetail()
        assignmentDetail?.let { payload.id = it.id }
        payload.topic = getBinding().etTopic.text.toString()
        submissionCalendar?.let { payload.submissionDate = it.getTimeInMillis() }
        startCalendar?.let { payload.startDate = it.getTimeInMillis() }
        payload.notes = if (getBinding().etNotes.getText().length > 0) getBinding().etNotes.text.toString() else null

        payload.sendSms = (if (getBinding().cbSendSms.isChecked) AppConstants.TriState.YES else AppConstants.TriState.NO).value
        payload.notifyAfterDeadline = (if (getBinding().cbNotifyAfterDeadline.isChecked) AppConstants.TriState.YES else AppConstants.TriState.NO).value
        payload.lateSubmission = (if (getBinding().cbLateSubmission.isChecked) AppConstants.TriState.YES else AppConstants.TriState.NO).value

        payload.selectedStudents = selectedStudents
        payload.unselectedStudents = unselectedStudents
        payload.allSelected = if (allStudentsSelected) 1 else 0

        listener?.saveHomework(payload)
    }

    /**
     * Makes the label visible, which validateForm relies on. With all selected and 4 of 30
     * excluded it shows "26 students"; otherwise, when the selected count equals the batch size,
     * it shows the all-students text.
     */
    private fun updateStudentsLabel() {
        getBinding().tvSelectedStudents.visibility = android.view.View.VISIBLE
        if (allStudentsSelected) {
            if (unselectedStudents != null && unselectedStudents!!.size > 0) {
                getBinding().tvSelectedStudents.text =
                    "${totalStudents - unselectedStudents!!.size} ${getString(R.string.text_students)}"
            } else {
                getBinding().tvSelectedStudents.setText(R.string.all_students)
            }
        } else {
            if (selectedStudents != null && selectedStudents!!.size == totalStudents) {
                getBinding().tvSelectedStudents.setText(R.string.all_students)
            } else {
                getBinding().tvSelectedStudents.text =
                    "${selectedStudents?.size} ${getString(R.string.text_students)}"
            }
        }
    }

    /**
     * The picker rejects past times only when they are chosen, so a create form checks again at
     * submit in case the deadline has passed since. A null deadline compares against 0 and is
     * rejected; edit mode skips this.
     */
    private fun validateAndSubmit() {
        val currentDateTime = Calendar.getInstance()
        if (validateForm()) {
            if (!isEditMode && currentDateTime.timeInMillis.toLong() > (submissionCalendar?.timeInMillis ?: 0L)) {
                showToast(getString(R.string.submission_date_cant_be_current))
                return
            } else {
                buildDetailAndNotify()
            }
        }
    }

    /**
     * A new help sheet is built on each call, and its close button dismisses that instance.
     */
    private fun showHelpSheet() {
        val sheet = BottomSheetDialog(getBaseActivity())
        val view = BottomSheetDialogBinding.inflate(layoutInflater)
        val layout = view.root

        view.btnClose.setOnClickListener { it -> dismissSheet(sheet, it) }
        sheet.setContentView(layout)
        sheet.show()
    }

    private fun dismissSheet(sheet: BottomSheetDialog, it: View?) {
        sheet.dismiss()
    }
}
