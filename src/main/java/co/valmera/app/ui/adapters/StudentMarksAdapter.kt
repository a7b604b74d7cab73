package co.valmera.app.ui.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.databinding.ItemStudentMarksBinding
import java.util.Locale

/** A test's students with their marks out of [maxMarks] and grade; a tap opens the student's result. */
class StudentMarksAdapter(
    private val activity: Activity?,
    students: ArrayList<StudentMarks>?,
    private val maxMarks: Double,
    private val listener: OnStudentSelectedListener,
    @Suppress("unused") private val editable: Boolean,
    @Suppress("unused") private val sectionsEnabled: Boolean
) : RecyclerView.Adapter<StudentMarksAdapter.Holder>() {

    interface OnStudentSelectedListener {
        fun onStudentSelected(studentMarks: StudentMarks, isClickable: Boolean)
    }

    class Holder(val binding: ItemStudentMarksBinding) : RecyclerView.ViewHolder(binding.root)

    private val students = ArrayList(students.orEmpty())
    private var onlineTest = false

    fun setOnlineTest(onlineTest: Boolean) {
        this.onlineTest = onlineTest
    }

    /** [replace] starts the list again (a first page or a new order); otherwise the page is appended. */
    fun setStudents(list: List<StudentMarks>, replace: Boolean) {
        if (replace) students.clear()
        students.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStudentMarksBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = students.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = students[position]
        holder.binding.tvStudentName.text = student.name
        holder.binding.tvMarks.text = student.marks?.let { String.format(Locale.getDefault(), "%.2f / %.2f", it, maxMarks) }
            ?: activity?.getString(R.string.absent)
        holder.binding.tvGrade.text = student.grade
        // Online tests have a per-student report to open.
        holder.binding.root.setOnClickListener { listener.onStudentSelected(student, onlineTest && !student.solutionUrl.isNullOrEmpty()) }
    }
}
