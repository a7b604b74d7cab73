/*
 * Builds one editable row per student from the BatchStats argument. On save, it checks the maximum
 * and each entry, then hands the result to the host through MarksListener. Each row pairs a
 * student's StudentMarks with its row binding, and save writes the edited marks and absence back
 * into those same objects. The host receives them only if it implements MarksListener; otherwise
 * saving does nothing.
 */
package co.valmera.app.ui.tutor.testdetails.editmarks

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.databinding.FragmentEditTestMarksBinding
import co.valmera.app.databinding.ItemEditMarksBinding
import co.valmera.app.ui.base.BaseFragment

/**
 * Mark entry for a class test: the maximum marks, then each assigned student's marks or absence. A student left
 * blank gets no marks yet (a partial upload); marks above the maximum are refused.
 */
class EditTestMarksFragment : BaseFragment() {

    interface MarksListener {
        fun saveMarks(positiveMarks: Int, negativeMarks: Int, uploadArr: ArrayList<StudentMarks>, isAbsent: Boolean, ranksArr: HashSet<Int>)
        fun saveSections(questions: Int, sections: ArrayList<TestSections>, positive: Int)
    }

    private lateinit var binding: FragmentEditTestMarksBinding
    private var listener: MarksListener? = null
    private val rows = ArrayList<Pair<StudentMarks, ItemEditMarksBinding>>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? MarksListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentEditTestMarksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUp(view: View) {
        val stats = arguments?.getParcelable<BatchStats>(ARG_STATS)
        binding.tvTestName.text = arguments?.getParcelable<TestBaseModel>(ARG_TEST)?.testName
        // Only a positive maximum is filled in, and it is truncated to a whole number, so 37.5
        // shows as 37.
        stats?.maxMarks?.takeIf { it > 0 }?.let { binding.etMaxMarks.setText(it.toInt().toString()) }
        rows.clear()
        stats?.students?.forEach { student ->
            val row = ItemEditMarksBinding.inflate(layoutInflater, binding.llStudents, true)
            row.tvStudentName.text = student.name
            student.marks?.let { row.etMarks.setText(it.toString()) }
            row.cbAbsent.isChecked = student.isAbsent == 1
            rows.add(student to row)
        }
        binding.btnSave.setOnClickListener { save() }
    }

    private fun save() {
        // The maximum must be a positive whole number: "40.5" or "0" stops the save with a toast.
        val max = binding.etMaxMarks.text.toString().toIntOrNull()
        if (max == null || max <= 0) {
            showToast(R.string.enter_max_marks)
            return
        }
        val marks = ArrayList<StudentMarks>()
        for ((student, row) in rows) {
            val absent = row.cbAbsent.isChecked
            val value = row.etMarks.text.toString().toDoubleOrNull()
            // The range is checked before absence, so an out-of-range value blocks saving even on
            // a row marked absent.
            if (value != null && (value < 0 || value > max)) {
                showToast(R.string.marks_more_than_max)
                return
            }
            // Example with maximum 50: rows "45", blank, and blank-but-absent give two entries,
            // one with marks 45 and one absent with null marks. The blank row is left out.
            if (!absent && value == null) continue
            student.isAbsent = if (absent) 1 else 0
            student.marks = if (absent) null else value
            marks.add(student)
        }
        // Negative marks are always 0 and ranks are empty. The isAbsent flag is true when any
        // entry sent is absent.
        listener?.saveMarks(max, 0, marks, marks.any { it.isAbsent == 1 }, HashSet())
    }

    companion object {
        const val TAG = "EditTestMarksFragment"
        private const val ARG_TEST = "param_test"
        private const val ARG_STATS = "PARAM_TEST_STATS"

        @JvmStatic
        fun newInstance(test: TestBaseModel?, stats: BatchStats?) = EditTestMarksFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_TEST, test)
                putParcelable(ARG_STATS, stats)
            }
        }
    }
}
