/*
 * Binds fee instalments to item rows, both for students and parents and for tutors. The
 * transactions list is shared with the caller and changes only through addTransactions and
 * clearTransactions. A separate selected list records the ticked rows, and every tick or untick
 * tells the listener whether anything is still selected. The amount shown is the discounted amount
 * with tax added. Students and parents get the tax rate from the transaction; tutors get the
 * organisation rate from the presenter.
 */
package co.valmera.app.ui.tutor.feemanagement.upcoming;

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

/**
 * Instalments due (unpaid or upcoming). Students and parents tick the ones they mean to pay; tutors see each
 * student's name and open a row's details.
 */
public class UpcomingAdapter extends RecyclerView.Adapter<UpcomingAdapter.TransactionViewHolder> {

    private final Context context;
    /**
     * Kept by reference, so the caller's list and this one are the same object.
     */
    private final ArrayList<FeeTransaction> transactions;
    /**
     * Ticked rows. contains and remove match them through FeeTransaction's equals.
     */
    private final ArrayList<FeeTransaction> selected = new ArrayList<>();
    private final Listener listener;
    private final boolean isUnpaid;
    private final boolean isStudentParent;
    private final UpcomingPresenter<?> presenter;

    public UpcomingAdapter(Context context, ArrayList<FeeTransaction> transactions, Listener listener, boolean isUnpaid,
                           boolean isStudentParent, UpcomingPresenter<?> presenter) {
        this.context = context;
        this.transactions = transactions;
        this.listener = listener;
        this.isUnpaid = isUnpaid;
        this.isStudentParent = isStudentParent;
        this.presenter = presenter;
    }

    public void addTransactions(ArrayList<FeeTransaction> list) {
        // The old size is taken before adding, so the inserted range starts at the old end. For
        // example, 10 rows plus 5 new ones notifies positions 10 to 14.
        int start = transactions.size();
        transactions.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void clearTransactions() {
        transactions.clear();
        // The selection is cleared too, so it cannot hold rows that are no longer listed.
        selected.clear();
        notifyDataSetChanged();
    }

    public void resetSelection() {
        // No rebind is requested, so checkboxes already on screen change only when their rows are
        // next bound.
        selected.clear();
    }

    public ArrayList<FeeTransaction> getSelectedTransactions() {
        // Returns a copy, so changes made by callers do not reach the selection.
        return new ArrayList<>(selected);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TransactionViewHolder(ItemFeeTransactionBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        FeeTransaction transaction = transactions.get(position);
        ItemFeeTransactionBinding binding = holder.binding;
        // Students and parents see the transaction name here; tutors see the student's name.
        binding.tvName.setText(isStudentParent ? transaction.getTransactionName() : transaction.getStudent().getName());
        binding.tvInstallment.setText(context.getString(R.string.installment_name_number, transaction.getTransactionName(),
                transaction.getInstalmentNumber()));
        // The due date arrives as a timestamp with milliseconds and a trailing Z, and is shown day
        // first as dd/MM/yyyy.
        binding.tvDueDate.setText(DateUtils2.convertDateFormat(transaction.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy"));
        // Due dates are red in the unpaid list and in the secondary text colour otherwise.
        binding.tvDueDate.setTextColor(context.getResources().getColor(isUnpaid ? R.color.colorRed : R.color.colorSecondaryText));
        double taxRate = isStudentParent ? transaction.getTaxValue() : presenter.getOrgTaxValue();
        binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(
                String.valueOf(CommonUtils.getAmountWithTax(transaction.getDiscountedAmount(), transaction.getTaxType(), taxRate))));
        binding.cbSelect.setVisibility(isStudentParent ? View.VISIBLE : View.GONE);
        // The old listener is removed before setChecked. Otherwise a recycled row's listener would
        // fire and add or remove the transaction that row showed before.
        binding.cbSelect.setOnCheckedChangeListener(null);
        binding.cbSelect.setChecked(selected.contains(transaction));
        // Each change reports whether at least one row is still ticked; unticking the last one
        // sends false.
        binding.cbSelect.setOnCheckedChangeListener((button, checked) -> {
            if (checked) selected.add(transaction);
            else selected.remove(transaction);
            listener.onSelectionChanged(!selected.isEmpty());
        });
        // A click on the row goes to the listener in both modes.
        binding.getRoot().setOnClickListener(v -> listener.onTransactionClicked(transaction));
    }

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        final ItemFeeTransactionBinding binding;

        TransactionViewHolder(ItemFeeTransactionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface Listener {
        void onTransactionClicked(FeeTransaction feeTransaction);

        void onSelectionChanged(boolean enabled);

        void onFeeDataChanged();
    }
}
