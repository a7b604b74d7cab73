/*
 * Shows one student's attendance for a chosen month: totals, a present/absent pie chart, a monthly
 * progress bar, a paged list, and rating and feedback dialogs for each entry. The injected
 * presenter holds the shown month as a Calendar, along with the loading and paging state. The
 * fragment changes the month through arrows or a date picker, calls fetchAttendance, and redraws
 * in onAttendanceLoaded. Months are bounded below by selectedDate, parsed from the host's batch
 * code, and above by the real current month. The host must call setListener before setUp runs, or
 * no date bound is read and no load is requested.
 */
package co.valmera.app.ui.student.attendance

import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.ui.custom.charts.PieChartHelper

import co.valmera.app.utils.ViewUtils

import co.valmera.app.R
import co.valmera.app.data.model.attendance.StudentAttendance
import co.valmera.app.data.model.attendance.StudentAttendanceModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.student.attendance.feedback.PostFeedbackFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageUtils

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.datepicker.MaterialDatePicker

import co.valmera.app.databinding.BottomSheetRatingBinding
import co.valmera.app.databinding.FragmentStudentAttendanceBinding

import androidx.core.view.ViewCompat

import java.util.Calendar

import javax.inject.Inject

import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.DatePickerFactory

import androidx.core.content.ContextCompat

class StudentAttendanceFragment : BaseFragment(), AttendanceView,
    AttendanceAdapter.ItemClickListener {
    /**
     * Puts the batch code, batch id and an optional student into the arguments bundle. setUp reads
     * the id and student back under the same keys.
     */
    companion object Factory {
        val TAG = StudentAttendanceFragment::class.java.simpleName

        fun newInstance(batchCode: String?, batchId : Int, student : StudentBaseModel?): StudentAttendanceFragment {
            val args = Bundle()
            args.putString("PARAM_BATCH_CODE", batchCode)
            args.putInt("PARAM_BATCH_ID", batchId)
            args.putParcelable("param_student", student)
            val fragment = StudentAttendanceFragment()
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var binding: FragmentStudentAttendanceBinding
    @Inject
    lateinit var presenter: AttendancePresenter<AttendanceView>

    private var adapter: AttendanceAdapter? = null
    private var listener: AttendanceListener? = null
    /**
     * The earliest month that can be shown. It stays null when the host gives no batch code, which
     * disables the date picker and leaves the month label unset.
     */
    private var selectedDate: Calendar? = null

    private var batchId = 0

    /**
     * Injection and attachView run here, before setUp, so the presenter is ready when setUp uses
     * it. The view stays attached until onDestroy, not onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentStudentAttendanceBinding.inflate(inflater, container, false)
        injectDependencies()
        return binding.root
    }

    override fun setUp(view: View) {
        setupClickListeners()
        val batchCode = listener?.getBatchCode()
        if (ViewUtils.isNotEmpty(batchCode)) {
            // The batch code is parsed with an ISO-8601 style pattern that ends in a literal Z.
            selectedDate = DateUtils2.parseCalendar(batchCode, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }

        // The shown month always starts at the current month, whatever selectedDate is.
        val currentCalendar = Calendar.getInstance()
        presenter.setCalendar(currentCalendar)

        // This must run after both selectedDate and the presenter calendar are set, because it
        // reads both.
        updateMonthLabel()
        // getInt returns 0 for a missing key, so the TriState.NO fallback applies only when
        // arguments itself is null.
        batchId = arguments?.getInt("PARAM_BATCH_ID") ?: AppConstants.TriState.NO.value

        val student : StudentBaseModel? = arguments?.getParcelable("param_student")

        if (student != null) {
            presenter.setStudent(student)
        }

        binding.nestedScrollView.visibility = View.VISIBLE
        ViewCompat.setNestedScrollingEnabled(binding.rvAttendance, false)
        ViewCompat.setNestedScrollingEnabled(binding.nestedScrollView, false)

        setupRecyclerView()
        binding.swipeRefreshLayout.setOnRefreshListener { this.onRefresh() }

        // The first fetch is left to the host through onLoadRequested; setUp never calls
        // fetchAttendance itself.
        listener?.onLoadRequested()
        binding.llMonthPicker.setOnClickListener { this.onDatePickerClick(it) }
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    private fun setupClickListeners() {
        binding.ivPrevMonth.setOnClickListener { this.onPreviousMonthClick(it) }
        binding.ivNextMonth.setOnClickListener { this.onNextMonthClick(it) }
    }

    private fun setupRecyclerView() {
        binding.rvAttendance.setHasFixedSize(true)
        binding.rvAttendance.layoutManager = LinearLayoutManager(activity)

        adapter = AttendanceAdapter(mutableListOf(), activity, presenter, this)
        binding.rvAttendance.adapter = adapter

        binding.rvAttendance.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page once the last item becomes visible
                (recyclerView.layoutManager as LinearLayoutManager?)?.let { lm ->
                    lm.findLastVisibleItemPosition().let {
                        // With 20 items the last index is 19, so 19 + 1 == 20 triggers a load. The
                        // isLoading and hasMore checks stop repeated or pointless requests while a
                        // page is pending, and false asks for the next page rather than a refresh.
                        binding.rvAttendance.adapter?.let { adapter ->
                            if (it + 1 == adapter.itemCount && !presenter.isLoading() && presenter.hasMore()) {
                                presenter.fetchAttendance(batchId, false)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Refetches from scratch with the refresh flag set to true, then marks the data as loaded
     * through setDataLoaded.
     */
    override fun onReload() {
        refreshAttendance()
        setDataLoaded(true)
    }

    private fun refreshAttendance() {
        presenter.fetchAttendance(batchId, true)
    }

    override fun showLoading() {
        binding.swipeRefreshLayout.setRefreshing(true)
    }

    override fun hideLoading() {
        binding.swipeRefreshLayout.setRefreshing(false)
    }

    override fun isRefreshing(): Boolean {
        return !binding.swipeRefreshLayout.isRefreshing
    }

    override fun onRetry() {
        refreshAttendance()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Needs the activity component, so it only works once the fragment is attached to an activity.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    fun setListener(listener: AttendanceListener?) {
        this.listener = listener
    }

    private fun onRefresh() {
        if (!isRefreshing()) {
            onReload()
        }
    }

    private fun onPreviousMonthClick(view: View) {
        showPreviousMonth()
    }

    private fun onNextMonthClick(view: View) {
        showNextMonth()
    }

    /**
     * Does nothing until selectedDate exists, because the picker's lower bound comes from it.
     */
    private fun onDatePickerClick(view: View) {
        selectedDate?.let {
            createDatePicker()?.show(childFragmentManager, "TAG_DATE_PICKER")
        }
    }

    /**
     * For a single date, MaterialDatePicker reports the selection as a Long of epoch milliseconds.
     * That value becomes the presenter's month, and the list is then refetched.
     */
    private fun onDatePicked(selection : Any){
        val date = Calendar.getInstance()
        date.timeInMillis = selection as Long
        presenter.setCalendar(date)
        refreshAttendance()
        updateMonthLabel()
    }

    /**
     * Returns null when selectedDate or the presenter calendar is null. Otherwise it passes
     * selectedDate, the current time and the shown month to DatePickerFactory, in that order.
     */
    private fun createDatePicker(): MaterialDatePicker<*>? {
        val currentDate = presenter.getCalendar()
         val datePickerBuilder = selectedDate?.timeInMillis?.let { startTimestamp ->
            currentDate?.timeInMillis?.let { endTimestamp ->
                val current = Calendar.getInstance().timeInMillis
                DatePickerFactory.create(startTimestamp, current, endTimestamp)
            }
        }

        datePickerBuilder?.addOnPositiveButtonClickListener {onDatePicked(it)}

        return datePickerBuilder
    }

    /**
     * Stops at selectedDate's month and year. If selectedDate is null but the calendar is not, the
     * comparison is false and the month can keep going back.
     */
    private fun showPreviousMonth() {
        val calendar = presenter.getCalendar()
        if (selectedDate?.get(Calendar.MONTH) == calendar?.get(Calendar.MONTH) &&
            selectedDate?.get(Calendar.YEAR) == calendar?.get(Calendar.YEAR)) {
            return
        }
        // Calendar.add rolls the year too, so stepping back from January gives December of the
        // previous year.
        calendar?.add(Calendar.MONTH, -1)
        calendar?.let { presenter.setCalendar(it) }
        refreshAttendance()
        updateMonthLabel()
    }

    /**
     * Stops at today's month, so the arrow never moves the shown month past the present.
     */
    private fun showNextMonth() {
        val calendar = presenter.getCalendar()
        val current = Calendar.getInstance()
        if (calendar != null && calendar.get(Calendar.MONTH) == current.get(Calendar.MONTH) &&
            calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
            return
        }
        calendar?.add(Calendar.MONTH, 1)
        calendar?.let { presenter.setCalendar(it) }
        refreshAttendance()
        updateMonthLabel()
    }

    /**
     * Greys an arrow with grayE5 exactly when that step is blocked: previous at selectedDate's
     * month, next at the current month. It uses the same tests as showPreviousMonth and
     * showNextMonth.
     */
    private fun updateMonthLabel() {
        if (selectedDate == null) {
            return
        }
        val calendar = presenter.getCalendar()
        binding.tvMonth.text = DateUtils2.formatDate(calendar?.time, "MMMM, yyyy")
        if (selectedDate?.get(Calendar.MONTH) == calendar?.get(Calendar.MONTH) &&
            selectedDate?.get(Calendar.YEAR) == calendar?.get(Calendar.YEAR)) {
            binding.ivPrevMonth.setColorFilter(resources.getColor(R.color.grayE5));
        } else {
            binding.ivPrevMonth.setColorFilter(resources.getColor(R.color.color_666666));
        }
        val current = Calendar.getInstance()
        if (calendar != null && calendar.get(Calendar.MONTH) == current.get(Calendar.MONTH) &&
            calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
            binding.ivNextMonth.setColorFilter(resources.getColor(R.color.grayE5));
        } else {
            binding.ivNextMonth.setColorFilter(resources.getColor(R.color.color_666666));
        }
    }

    /**
     * A student (neither tutor nor parent) whose entry has a rating equal to TriState.NO gets the
     * feedback form. Every other case opens the read-only rating sheet.
     */
    override fun onAttendanceClicked(attendance: StudentAttendance) {
        if (!presenter.isTutor() && !presenter.isParent() && attendance.rating == AppConstants.TriState.NO.value) {
            showPostFeedback(attendance, attendance.isPresent == 1)
        } else {
            showRatingSheet(attendance)
        }
    }

    private fun onRatingSheetCloseClick(
        ratingSheet: BottomSheetDialog,
        it: View
    ) {
        ratingSheet.dismiss()
    }

    private fun onRatingSheetDismissClick(
        ratingSheet: BottomSheetDialog,
        it: View
    ) {
        ratingSheet.dismiss()
    }

    /**
     * The rating bar is disabled so it only displays. A rating at or below TriState.NO shows the
     * not_updated text and hides the bar.
     */
    private fun showRatingSheet(studentAttendance: StudentAttendance) {
        val ratingSheet = BottomSheetDialog(requireActivity())
        val sheetBinding = BottomSheetRatingBinding.inflate(layoutInflater)
        sheetBinding.ratingBar.isEnabled = false
        if (studentAttendance.rating <= AppConstants.TriState.NO.value) {
            sheetBinding.tvFeedback.setText(R.string.not_updated)
            sheetBinding.ratingBar.visibility = View.GONE
        } else {
            sheetBinding.ratingBar.rating = studentAttendance.rating.toFloat()
            sheetBinding.tvFeedback.text = studentAttendance.feedback
        }
        sheetBinding.tvTopic.text = getString(
            R.string.label_topic,
            studentAttendance.topicName ?: getString(R.string.label_not_available)
        )
        // The remark row is shown only to tutors.
        if (presenter.isTutor()) {
            sheetBinding.llRemark.visibility = View.VISIBLE
            sheetBinding.tvRemark.text =
                getString(R.string.label_remark,
                    studentAttendance.remark ?: getString(R.string.label_not_available))
        }
        // Both close and done only dismiss the sheet; nothing from the sheet is saved.
        sheetBinding.ivClose.setOnClickListener { this.onRatingSheetDismissClick(ratingSheet, it) }
        sheetBinding.btnDone.setOnClickListener { this.onRatingSheetCloseClick(ratingSheet, it) }
        ratingSheet.setContentView(sheetBinding.root)
        ratingSheet.show()
    }

    /**
     * Wires the dialog to a PostFeedbackCallback, which dismisses it and posts the result.
     */
    private fun showPostFeedback(attendance: StudentAttendance, absent: Boolean) {
        val feedbackDialog = PostFeedbackFragment.newInstance(attendance, absent)
        feedbackDialog.setListener(PostFeedbackCallback(feedbackDialog, attendance))
        feedbackDialog.show(childFragmentManager, PostFeedbackFragment.TAG)
    }

    /**
     * Clears the presenter's loading flag first, so the scroll listener can ask for the next page
     * again.
     */
    override fun onAttendanceLoaded(
        attendanceData: StudentAttendanceModel.AttendanceData?,
        isRefresh: Boolean
    ) {
        presenter.setLoading(false)
        if (attendanceData != null) {
            binding.tvTotalPresent.text =
                attendanceData.totalPresentCount.toString()
            binding.tvTotalAttendance.text =
                attendanceData.totalAttendance.toString()
            // isRefresh is passed on, so the adapter can tell a fresh load from an added page.
            adapter?.updateData(attendanceData.studentAttendances, isRefresh)

            // Skipped when there is no attendance, which avoids dividing by zero. For example, 15
            // present out of 20 gives slices of 75 and 25.
            if (attendanceData.totalAttendance > 0) {
                val attendanceValues = arrayListOf(
                    attendanceData.totalPresentCount.toFloat() / attendanceData.totalAttendance.toFloat() * 100,
                    (attendanceData.totalAttendance.toFloat() - attendanceData.totalPresentCount.toFloat()) / attendanceData.totalAttendance.toFloat() * 100
                )
                PieChartHelper()
                    .setupChart(binding.pcAttendance, attendanceValues, activity)
            }

            // The percent is truncated to an integer: 2 of 3 gives 66.66, which becomes 66. Below
            // 31 uses progress_0_30, below 60 uses progress_31_60, and anything else uses
            // progress_61_100, so 30 is low, 45 is middle and 60 is high. When the month total is
            // 0 this block is skipped and the bar keeps its earlier values.
            if (attendanceData.monthTotalCount > 0) {
                val percent =
                    (attendanceData.monthPresentCount.toFloat() / attendanceData.monthTotalCount * 100).toInt()
                binding.pbMonthAttendance.progress = percent
                binding.tvMonthPercent.text = getString(R.string.label_attendance_this_month_percent, percent)
                binding.tvMonthRatio.text =
                    getString(
                        R.string.label_attendance_ratio,
                        attendanceData.monthPresentCount,
                        attendanceData.monthTotalCount
                    )
                val progressColor = when {
                    percent < 31 -> R.color.progress_0_30
                    percent < 60 -> R.color.progress_31_60
                    else -> R.color.progress_61_100
                }
                // Tints only the progress layer of the bar's LayerDrawable and leaves the
                // background layer unchanged.
                ImageUtils.tintDrawable(
                    (binding.pbMonthAttendance.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress),
                    ContextCompat.getColor(requireContext(), progressColor)
                )
            }

            // The empty view depends on the adapter's item count after updateData, not on the list
            // in this response. A null response or a missing adapter also shows the empty view.
            adapter?.let {
                if (it.itemCount > 0) {
                    binding.llNoAttendance.visibility = View.GONE
                    binding.layoutAttendance.visibility = View.VISIBLE
                } else {
                    binding.llNoAttendance.visibility = View.VISIBLE
                    binding.layoutAttendance.visibility = View.GONE
                }
            } ?: run {
                binding.llNoAttendance.visibility = View.VISIBLE
                binding.layoutAttendance.visibility = View.GONE
            }
        } else {
            binding.llNoAttendance.visibility = View.VISIBLE
            binding.layoutAttendance.visibility = View.GONE
        }
    }

    /**
     * Implemented by the host: getBatchCode supplies the earliest date string, and onLoadRequested
     * starts the first load from setUp.
     */
    interface AttendanceListener {
        fun onLoadRequested()
        fun getBatchCode() : String?
    }

    /**
     * Declared inner so it can reach presenter and batchId. It writes the rating and feedback onto
     * the attendance object, turns empty feedback into null, and sends the result with
     * postFeedback.
     */
    inner class PostFeedbackCallback(
        private val postFeedbackFragment: PostFeedbackFragment,
        private val attendance: StudentAttendance
    ) : PostFeedbackFragment.FeedbackListener {
        override fun onFeedbackSubmitted(rating: Int, feedback: String?) {
            postFeedbackFragment.dismiss()
            attendance.rating = rating
            if (!TextUtils.isEmpty(feedback)) {
                attendance.feedback = feedback
            } else {
                attendance.feedback = null
            }
            presenter.postFeedback(batchId, attendance)
        }

    }
}
