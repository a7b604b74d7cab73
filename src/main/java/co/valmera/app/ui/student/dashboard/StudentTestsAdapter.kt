/*
 * Lists a batch's tests with name, formatted date and marks; updateItems replaces the whole list,
 * and a null list empties it.
 */
package co.valmera.app.ui.student.dashboard

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.student.dashboard.StudentBatchTest
import co.valmera.app.databinding.ItemStudentTestBinding
import co.valmera.app.utils.DateUtils2
import java.util.Locale

/** The dashboard's list of a batch's tests: name, date and the marks scored out of the maximum. */
class StudentTestsAdapter(
    private val items: ArrayList<StudentBatchTest>,
    private val activity: Activity?,
    @Suppress("unused") private val presenter: DashboardPresenter<StudentDashboardView>
) : RecyclerView.Adapter<StudentTestsAdapter.Holder>() {

    class Holder(val binding: ItemStudentTestBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateItems(list: ArrayList<StudentBatchTest>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStudentTestBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val test = items[position]
        holder.binding.tvTestName.text = test.testName
        // The pattern handed over is the timestamp form with milliseconds and a literal Z.
        holder.binding.tvTestDate.text = DateUtils2.convertDateFormat(test.testTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // With 45.5 scored out of 60 this reads 45.50 / 60.00, using the device locale's decimal
        // mark. With no score the row shows the n_a string, and a missing maximum counts as 0.
        holder.binding.tvMarks.text = test.scoredMarks?.let {
            String.format(Locale.getDefault(), "%.2f / %.2f", it, test.maxMarks ?: 0.0)
        } ?: activity?.getString(R.string.n_a)
    }
}
