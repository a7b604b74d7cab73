/*
 * Shows one button that opens AttendanceActivity for today's date. It passes the batch from the
 * host listener and the co-owner settings kept in the arguments. The date is today in yyyy-MM-dd,
 * by the device clock and time zone, and PARAM_NO_EVENT_ATTENDANCE is set to true.
 * updateCoownerSettings rewrites the arguments so the next launch uses the new settings.
 */
package co.valmera.app.ui.tutor.batchdetails.attendance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.databinding.FragmentBatchPageBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.attendance.AttendanceActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The batch's attendance page: opens today's attendance sheet of the batch. */
class TutorAttendanceFragment : BaseFragment() {

    interface AttendanceListener {
        fun getBatch(): BatchList?
        fun canEditBatch(): Boolean
    }

    private var binding: FragmentBatchPageBinding? = null
    private var listener: AttendanceListener? = null
    private var tabVisible = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? AttendanceListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentBatchPageBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun setUp(view: View) {
        binding?.btnPageAction?.apply {
            visibility = View.VISIBLE
            setText(R.string.mark_todays_attendance)
            setOnClickListener { openTodaysAttendance() }
        }
    }

    private fun openTodaysAttendance() {
        // Nothing opens until the host supplies a batch; without a listener there is no batch, so
        // the button does nothing.
        val batch = listener?.getBatch() ?: return
        // Only an explicit false from the host blocks the launch.
        if (listener?.canEditBatch() == false) return
        startActivity(Intent(requireContext(), AttendanceActivity::class.java)
            .putExtra("param_batch_details", batch)
            .putExtra("param_coowner_settings", arguments?.getParcelable<BatchCoownerSettings>("param_coowner_settings"))
            .putExtra("PARAM_NO_EVENT_ATTENDANCE", true)
            .putExtra("PARAM_DATE", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())))
    }

    fun setTabVisible(visible: Boolean) {
        tabVisible = visible
    }

    fun updateCoownerSettings(settings: BatchCoownerSettings) {
        // With no arguments the new settings are not kept.
        arguments?.putParcelable("param_coowner_settings", settings)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(settings: BatchCoownerSettings) = TutorAttendanceFragment().apply {
            arguments = Bundle().apply { putParcelable("param_coowner_settings", settings) }
        }
    }
}
