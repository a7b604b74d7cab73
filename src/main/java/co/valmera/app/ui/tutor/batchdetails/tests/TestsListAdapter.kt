package co.valmera.app.ui.tutor.batchdetails.tests

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.databinding.ItemBatchTestBinding
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.extensions.toVisibility

/** A batch's tests: name, kind and time; a tap opens the results, a student attempts online and practice tests. */
class TestsListAdapter(items: List<TestListUiModel>, private val contract: TestsViewContract) :
    RecyclerView.Adapter<TestsListAdapter.Holder>() {

    private val items = ArrayList(items)

    class Holder(val binding: ItemBatchTestBinding) : RecyclerView.ViewHolder(binding.root)

    fun submitList(list: List<TestListUiModel>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemBatchTestBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val test = items[position].test
        val context = holder.itemView.context
        holder.binding.tvTestName.text = test.testName
        val kind = when (test.testType) {
            AppConstants.TestMode.Online.value -> R.string.online
            AppConstants.TestMode.Practice.value -> R.string.practice
            else -> R.string.offline
        }
        // The times as the server sends them, chosen as the result screen's header chooses them: a CMS test's range, another
        // online or practice test's end, a class test's start.
        val time = when {
            test.onlineTestType == AppConstants.TestSource.CLP_CMS.value || test.onlineTestType == AppConstants.TestSource.TB_CMS.value ->
                context.getString(R.string.label_xs_to_xs, test.startTime.orEmpty(), test.endTime.orEmpty())
            test.testType == AppConstants.TestMode.Offline.value -> context.getString(R.string.label_starts_at_xs, test.startTime.orEmpty())
            else -> context.getString(R.string.label_ends_at_xs, test.endTime.orEmpty())
        }
        holder.binding.tvTestInfo.text = context.getString(R.string.comma_separated_full_date_time, context.getString(kind), time)
        // Only students attempt tests (the contract's student check).
        holder.binding.btnAttempt.visibility = (test.testType != AppConstants.TestMode.Offline.value && contract.isPeerChallengeEnabled).toVisibility()
        holder.binding.btnAttempt.setOnClickListener { contract.onTestAttempt(test) }
        holder.itemView.setOnClickListener { contract.onTestClick(test) }
    }
}
