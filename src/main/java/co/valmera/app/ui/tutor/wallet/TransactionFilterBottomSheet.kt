/*
 * A bottom sheet that edits the filterType held by the activity-scoped TransactionViewModel, then
 * tells the history screen whether a filter is active. When its view is created, it checks the
 * radio button matching the current filter. Apply maps the checked button back to "credit",
 * "debit" or null, dismisses the sheet, and reports the result to the listener.
 */
package co.valmera.app.ui.tutor.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.databinding.BottomSheetTransactionFilterBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Picks which wallet transactions the history shows: all, money added or money spent. */
class TransactionFilterBottomSheet(
    private val listener: TransactionsHistoryActivity.OnFilterChangedListener,
) : BottomSheetDialogFragment() {

    private lateinit var binding: BottomSheetTransactionFilterBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BottomSheetTransactionFilterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The history screen made the view model already, so this finds its instance.
        val viewModel = ViewModelProvider(requireActivity())[TransactionViewModel::class.java]
        // A null or unknown filterType preselects All.
        binding.rgType.check(when (viewModel.filterType) {
            "credit" -> R.id.rb_credit
            "debit" -> R.id.rb_debit
            else -> R.id.rb_all
        })
        binding.btnApply.setOnClickListener {
            // All, or no checked button, maps to null, which TransactionViewModel sends as no
            // filter.
            viewModel.filterType = when (binding.rgType.checkedRadioButtonId) {
                R.id.rb_credit -> "credit"
                R.id.rb_debit -> "debit"
                else -> null
            }
            dismiss()
            // The listener gets true for credit or debit and false for All. The new filter takes
            // effect only when something next calls fetchTransactions, because setting filterType
            // loads nothing.
            listener.onFilterChanged(viewModel.filterType != null)
        }
    }
}
