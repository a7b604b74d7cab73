/*
 * Shows fee structures in a RecyclerView, one row per structure with its name, an auto-structure
 * status line, the amount with its instalment count and a label when ezEMI is allowed. The adapter
 * keeps the list passed by the caller and changes it directly in addStructures, clearStructures
 * and removeStructure. Each of these is followed by notifyDataSetChanged, so the whole list
 * redraws. Each row's edit and delete buttons look up the structure by the holder's current
 * position and pass it to the StructureActionListener.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.CurrencyFormatter;

import co.valmera.app.databinding.ItemFeeStructureBinding;

import java.util.ArrayList;
import java.util.Locale;

public class StructuresAdapter extends RecyclerView.Adapter<StructuresAdapter.StructureViewHolder> {
    /**
     * Holds the caller's list object itself rather than a copy, so changes made through either
     * reference are shared.
     */
    public ArrayList<FeeStructure> structures;
    public Context context;
    public StructureActionListener listener;

    public StructuresAdapter(Context ctx, ArrayList<FeeStructure> structures, StructureActionListener listener) {
        this.context = ctx;
        this.structures = structures;
        LayoutInflater.from(ctx);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return structures.size();
    }

    /**
     * Appends without checking ids, so a structure already in the list appears twice.
     */
    public void addStructures(ArrayList<FeeStructure> structures) {
        this.structures.addAll(structures);
        notifyDataSetChanged();
    }

    public void clearStructures() {
        structures.clear();
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(StructureViewHolder holder, int position) {

        FeeStructure feeStructure = structures.get(position);

        holder.binding.nameText.setText(feeStructure.getName());

        // Made visible on every bind because the holder constructor hides this text.
        holder.binding.autoStructureText.setVisibility(View.VISIBLE);
        if (feeStructure.getAutoStructure() == AppConstants.TriState.YES.getValue()) {
            holder.binding.autoStructureText.setText(R.string.auto_fee_structure_on);
            holder.binding.autoStructureText.setTextColor(ContextCompat.getColor(context, R.color.royalblue));
        } else {
            holder.binding.autoStructureText.setText(R.string.auto_fee_structure_off);
            holder.binding.autoStructureText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }

        // The format resource receives the currency-formatted amount as a String and then the
        // number of instalments as an int, in that order.
        holder.binding.amountText.setText(String.format(Locale.getDefault(),
                holder.itemView.getContext().getString(R.string.in_feeStructure_instalments_size),
                CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(feeStructure.getAmount())), feeStructure.getInstalments().size()));

        // Both branches set visibility, so a recycled row does not keep the label from an earlier
        // structure.
        if (feeStructure.getEzEMIAllowed() == AppConstants.TriState.YES.getValue()) {
            holder.binding.ezEmiLabel.setVisibility(View.VISIBLE);
        } else {
            holder.binding.ezEmiLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public StructuresAdapter.StructureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemFeeStructureBinding binding = ItemFeeStructureBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new StructureViewHolder(binding);
    }

    /**
     * Removes only the first structure with this id. The break is needed because removing from an
     * ArrayList inside a for-each loop makes the next iteration throw
     * ConcurrentModificationException. With no match nothing changes and no redraw happens.
     */
    public void removeStructure(int structureId) {
        for (FeeStructure feeStructure : structures) {
            if (feeStructure.getId() == structureId) {
                structures.remove(feeStructure);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public interface StructureActionListener {
        void onEditStructure(FeeStructure structure);

        void onDeleteStructure(FeeStructure structure);
    }

    public class StructureViewHolder extends RecyclerView.ViewHolder {
        public ItemFeeStructureBinding binding;

        public StructureViewHolder(ItemFeeStructureBinding itemView) {
            super(itemView.getRoot());
            binding = itemView;
            // Hidden at creation; onBindViewHolder shows it again for every row.
            binding.autoStructureText.setVisibility(View.GONE);
            binding.editButton.setOnClickListener(v -> onEditClicked(v));
            binding.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row is being removed or is not yet laid out. The click
                    // is then dropped, so structures.get is never called with -1.
                    if (listener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onDeleteStructure(structures.get(getAdapterPosition()));
                    }
                }
            });
        }

        /**
         * Uses the same position guard as the delete button.
         */
        private void onEditClicked(View view) {
            if (listener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onEditStructure(structures.get(getAdapterPosition()));
            }
        }
    }

}
