/*
 * Shows an attendance record's topic in a bottom-sheet dialog and, when the student was present,
 * collects a star rating and optional text for a registered listener. newInstance packs the
 * attendance and presence flag into arguments, and onViewCreated reads them back, fills the views
 * and wires the rating bar, submit and close buttons. Rating changes toggle the text field and
 * swap the submit button's background. Submitting with a zero rating shows a toast instead, and a
 * successful submit does not close the sheet here.
 */
package co.valmera.app.ui.student.attendance.feedback

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.attendance.StudentAttendance
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import co.valmera.app.databinding.FragmentPostFeedbackBinding

class PostFeedbackFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentPostFeedbackBinding

    private var attendance: StudentAttendance? = null
    /**
     * Stays false until onViewCreated reads the arguments; when false the present-only section and
     * the submit button are hidden.
     */
    private var isPresent: Boolean = false
    /**
     * Kept as a plain field rather than in arguments, so it is null after the system recreates the
     * fragment until setListener is called again.
     */
    private var listener: FeedbackListener? = null


    companion object {
        val TAG: String = PostFeedbackFragment::class.java.simpleName

        private const val PARAM_STUDENT_ATTENDANCE = "PARAM_STUDENT_ATTENDANCE"

        private const val PARAM_IS_PRESENT = "PARAM_IS_PRESENT"


        /**
         * A null attendance is allowed and makes the topic fall back to the not-available label.
         */
        fun newInstance(
            attendance: StudentAttendance?,
            isPresent: Boolean
        ): PostFeedbackFragment {
            return PostFeedbackFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(PARAM_STUDENT_ATTENDANCE, attendance)
                    putBoolean(PARAM_IS_PRESENT,  isPresent)
                }
            }
        }
    }


    interface FeedbackListener {
        fun onFeedbackSubmitted(rating: Int, feedback: String?)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPostFeedbackBinding.inflate(inflater, container, false)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to full width while its height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.apply {
            attendance = getParcelable(PARAM_STUDENT_ATTENDANCE)
            isPresent = getBoolean(PARAM_IS_PRESENT,  false)
        }

        bindAttendanceData()

        setupListeners()
    }

    private fun bindAttendanceData() = with(binding) {
        // With a null topic the text reads label_topic formatted with label_not_available;
        // otherwise the topic name itself is inserted.
        val topicName = if (attendance?.topicName == null) {
            getString(R.string.label_not_available)
        } else {
            attendance?.topicName
        }

        topicText.text = getString(R.string.label_topic,  topicName)

        presentLayout.visibility = ViewUtils.toVisibility(isPresent)

        submitButton.visibility  = ViewUtils.toVisibility(isPresent)

        ratingBar.setOnRatingBarChangeListener(this@PostFeedbackFragment::onRatingChanged)

        // Starts with no stars, so submitting shows the select-rating toast until the user picks
        // one.
        ratingBar.rating = 0f

        // Runs once the dialog is shown, so the sheet opens fully expanded instead of at its peek
        // height.
        dialog?.setOnShowListener(this@PostFeedbackFragment::expandBottomSheet)
    }

    private fun expandBottomSheet(di: DialogInterface) {
        // The FrameLayout with this id is the container the material dialog wraps around the
        // content, and its behavior controls the sheet state.
        val bottomSheetInternal = dialog?.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun onRatingChanged(bar: RatingBar, rating: Float, fromUser: Boolean) {
        // Truncates fractions, so 2.5 stars becomes 2 and 0.5 becomes 0, which counts as no
        // rating.
        val rating = rating.toInt()

        binding.feedbackLayout.visibility = ViewUtils.toVisibility(rating != 0)

        // Uses the faded background for a zero rating and the solid one otherwise; the button
        // stays clickable either way.
        ContextCompat.getDrawable(
            requireContext(), if (rating == 0)
                R.drawable.bg_button_click_color_primary_alpha
            else
                R.drawable.bg_button_click_color_primary
        ).also {
            binding.submitButton.background = it
        }
    }

    private fun setupListeners() = with(binding) {
        submitButton.setOnClickListener(this@PostFeedbackFragment::onSubmitClick)

        closeButton.setOnClickListener(this@PostFeedbackFragment::onCloseClick)
    }

    private fun onSubmitClick(view: View) {
        submitFeedback()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun submitFeedback(): Unit = with(binding) {
        val rating = ratingBar.rating.toInt()

        // Example: a rating bar at 0.5 gives 0 here, so the toast appears and nothing reaches the
        // listener.
        if (rating == 0) {
            Toast.makeText(requireContext(), R.string.label_select_rating, Toast.LENGTH_LONG).show()
            return
        }

        // The text is passed even when empty, as an empty string; with no listener set, submitting
        // does nothing.
        listener?.onFeedbackSubmitted(rating, feedbackEditText.text.toString())
    }

    fun setListener(listener: FeedbackListener?){
        this.listener = listener
    }

    // Views cached by id
    private val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache(){
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the cache when the view hierarchy goes away, so no cached views outlive it.
        clearViewCache()
    }
}
