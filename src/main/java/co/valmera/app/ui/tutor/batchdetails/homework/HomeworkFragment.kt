/*
 * Whenever the screen opens, loads a batch's homework and its active-student count from the
 * application's data manager. Each homework is listed by topic and formatted due date. Taps and
 * the button open the same create-or-edit form, which gets the homework or null, an edit flag, the
 * batch code and id, and a student total. The two requests run independently, so the count may
 * still be 0 when the form opens.
 */
package co.valmera.app.ui.tutor.batchdetails.homework

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.databinding.FragmentBatchPageBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.HomeworkCreateUpdateActivity
import co.valmera.app.utils.DateUtils2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The batch's homework page: its homework with due dates; a tap edits one, the button sets a new one. */
class HomeworkFragment : BaseFragment() {

    interface HomeworkListener {
        fun isHomeworkSelected(): Boolean
        fun setFabVisible(visible: Boolean)
        fun canEditBatch(): Boolean
    }

    private var binding: FragmentBatchPageBinding? = null
    private var listener: HomeworkListener? = null
    private val disposables = CompositeDisposable()
    private var homework = ArrayList<AssignmentDetail>()
    /**
     * Zero until the count request succeeds; a failed request leaves the previous value.
     */
    private var totalStudents = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? HomeworkListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentBatchPageBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun setUp(view: View) {
        // Placeholder text shown until the first load replaces or clears it.
        binding?.tvPageText?.setText(R.string.no_homework_yet)
        binding?.lvItems?.setOnItemClickListener { _, _, position, _ -> openForm(homework[position]) }
    }

    override fun onScreenOpened() = refreshHomework()

    fun refreshHomework() {
        val dataManager = (requireContext().applicationContext as ValmeraApplication).dataManager
        val batchCode = arguments?.getString("PARAM_BATCH_CODE")
        disposables.add(dataManager.getBatchHomework(batchCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showHomework(it) }, { onError(it.message) }))
        // Only the active-student count is read from this response, and errors are ignored.
        disposables.add(dataManager.getBatchStudents(dataManager.getAccessToken(), batchCode, 1, null, 1, 0, null)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ totalStudents = it.studentsList?.activeStudentsCount ?: 0 }, { }))
    }

    private fun showHomework(list: ArrayList<AssignmentDetail>) {
        // Results that arrive after the view is gone are dropped.
        val b = binding ?: return
        homework = list
        setDataLoaded(true)
        b.tvPageText.text = if (list.isEmpty()) getString(R.string.no_homework_yet) else ""
        b.lvItems.adapter = SimpleAdapter(requireContext(),
            list.map { mapOf("text" to it.topic, "sub" to getString(R.string.homework_due, DateUtils2.formatDateTime(it.submissionDate))) },
            android.R.layout.simple_list_item_2, arrayOf("text", "sub"), intArrayOf(android.R.id.text1, android.R.id.text2))
    }

    fun onFabClick() {
        // Only an explicit false blocks; with no listener the form still opens.
        if (listener?.canEditBatch() == false) return
        openForm(null)
    }

    /** The homework form: a new homework, or [detail] to edit. */
    private fun openForm(detail: AssignmentDetail?) {
        startActivity(Intent(requireContext(), HomeworkCreateUpdateActivity::class.java)
            .putExtra("PARAM_HOMEWORK", detail)
            .putExtra("PARAM_EDIT", detail != null)
            .putExtra("PARAM_BATCH_CODE", arguments?.getString("PARAM_BATCH_CODE"))
            .putExtra("PARAM_BATCH_ID", arguments?.getInt("PARAM_BATCH_ID"))
            .putExtra("PARAM_TOTAL_STUDENTS", detail?.totalStudentsInBatch ?: totalStudents))
    }

    fun updateCoownerSettings(settings: BatchCoownerSettings?) {
        arguments?.putParcelable("param_coowner_settings", settings)
    }

    override fun onDestroyView() {
        // Pending loads are dropped before the binding is released.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, ownerId: Int, settings: BatchCoownerSettings?) =
            HomeworkFragment().apply {
                arguments = Bundle().apply {
                    putString("PARAM_BATCH_CODE", batchCode)
                    putString("PARAM_BATCH_NAME", batchName)
                    // openForm reads the batch id back from here.
                    putInt("PARAM_BATCH_ID", batchId)
                    putInt("PARAM_BATCH_OWNER_ID", ownerId)
                    putParcelable("param_coowner_settings", settings)
                }
            }
    }
}
