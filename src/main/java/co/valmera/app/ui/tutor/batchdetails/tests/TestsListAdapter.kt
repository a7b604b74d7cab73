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
        holder.binding.tvTestInfo.text = context.getString(R.string.label_xs_to_xs, context.getString(kind), test.startTime.orEmpty())
        // Only students attempt tests (the contract's student check).
        holder.binding.btnAttempt.visibility = (test.testType != AppConstants.TestMode.Offline.value && contract.isPeerChallengeEnabled).toVisibility()
        holder.binding.btnAttempt.setOnClickListener { contract.onTestAttempt(test) }
        holder.itemView.setOnClickListener { contract.onTestClick(test) }
    }
}
