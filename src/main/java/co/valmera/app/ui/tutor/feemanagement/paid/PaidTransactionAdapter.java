/*
 * Binds paid fee transactions to rows and grows as pages arrive. The list is the one passed in, so
 * the adapter and its owner share it. addTransactions appends a page with a range insert, and
 * clear empties the list with a full refresh. Each row shows the name, instalment, receipt date
 * and the amount with tax, and a click hands the transaction to the listener.
 */
package co.valmera.app.ui.tutor.feemanagement.paid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.databinding.ItemFeeTransactionBinding;
import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.CurrencyFormatter;
import co.valmera.app.utils.DateUtils2;

/** Paid instalments with their receipt dates; a row opens its details. */
public class PaidTransactionAdapter extends RecyclerView.Adapter<PaidTransactionAdapter.PaidViewHolder> {

    private final Context context;
    private final ArrayList<FeeTransaction> transactions;
    private final TransactionActionListener listener;
    /**
     * When true, the row title is the transaction name instead of the student's name.
     */
    private final boolean isStudentParent;

    public PaidTransactionAdapter(Context context, ArrayList<FeeTransaction> transactions, TransactionActionListener listener,
                                  boolean isStudentParent) {
        this.context = context;
        this.transactions = transactions;
        this.listener = listener;
        this.isStudentParent = isStudentParent;
    }

    public void addTransactions(ArrayList<FeeTransaction> list) {
        int start = transactions.size();
        transactions.addAll(list);
        // The inserted range starts at the old size, e.g. 10 rows plus a page of 5 inserts
        // positions 10 to 14.
        notifyItemRangeInserted(start, list.size());
    }

    public void clear() {
        transactions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @NonNull
    @Override
    public PaidViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PaidViewHolder(ItemFeeTransactionBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PaidViewHolder holder, int position) {
        FeeTransaction transaction = transactions.get(position);
        ItemFeeTransactionBinding binding = holder.binding;
        binding.tvName.setText(isStudentParent ? transaction.getTransactionName() : transaction.getStudent().getName());
        // The instalment label combines the transaction name with its instalment number.
        binding.tvInstallment.setText(context.getString(R.string.installment_name_number, transaction.getTransactionName(),
                transaction.getInstalmentNumber()));
        // Reformats the receipt timestamp from its ISO-style text, with a literal 'Z', to
        // dd/MM/yyyy.
        binding.tvDueDate.setText(DateUtils2.convertDateFormat(transaction.getReceiptDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy"));
        // Tax is added with the transaction's own tax type and value, not the tutor's current
        // rate.
        binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(
                CommonUtils.getAmountWithTax(transaction.getDiscountedAmount(), transaction.getTaxType(), transaction.getTaxValue()))));
        // Paid rows offer no selection, so the shared row layout's checkbox is hidden.
        binding.cbSelect.setVisibility(View.GONE);
        binding.getRoot().setOnClickListener(v -> listener.showDetails(transaction));
    }

    static class PaidViewHolder extends RecyclerView.ViewHolder {
        final ItemFeeTransactionBinding binding;

        PaidViewHolder(ItemFeeTransactionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface TransactionActionListener {
        void showDetails(FeeTransaction transaction);
    }
}
