/*
 * Shows batches as checkboxes and keeps the ticked batch ids in a set apart from the list, so
 * updateBatches can replace the rows without losing ticks. Every change to the selection goes
 * through onSelectionChanged, whether it comes from a checkbox, selectAll, deselectAll,
 * clearSelection or setSelectedIds. onSelectionChanged redraws the rows and tells the listener
 * whether all batches are ticked and how many ids are ticked. The row count stays capped until
 * toggleExpanded flips it.
 */
package co.valmera.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.databinding.ItemBatchFilterBinding;

/** The batches of a fee filter sheet as ticks: five shown until expanded, the ticked ids kept across reloads. */
public class BatchFilterAdapter extends RecyclerView.Adapter<BatchFilterAdapter.BatchViewHolder> {

    private static final int COLLAPSED_COUNT = 5;

    private final ArrayList<BatchList> batches = new ArrayList<>();
    private final HashSet<Integer> selectedIds = new HashSet<>();
    private boolean expanded;
    private BatchSelectionListener selectionListener;

    public void updateBatches(List<? extends BatchList> list) {
        batches.clear();
        batches.addAll(list);
        notifyDataSetChanged();
    }

    public void setSelectionListener(BatchSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void selectAll() {
        for (BatchList batch : batches) selectedIds.add(batch.getBatchId());
        onSelectionChanged();
    }

    public void deselectAll() {
        selectedIds.clear();
        onSelectionChanged();
    }

    public void clearSelection() {
        deselectAll();
    }

    /**
     * Returns a copy, so changing it does not touch the adapter's selection; setSelectedIds is the
     * way back in.
     */
    public HashSet<Integer> getSelectedIds() {
        return new HashSet<>(selectedIds);
    }

    public void setSelectedIds(HashSet<Integer> ids) {
        selectedIds.clear();
        selectedIds.addAll(ids);
        onSelectionChanged();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggleExpanded() {
        expanded = !expanded;
        notifyDataSetChanged();
    }

    private void onSelectionChanged() {
        notifyDataSetChanged();
        if (selectionListener != null) {
            // All ticked is judged by count: with 3 batches and 3 ticked ids it reports true, and
            // an empty list always reports false.
            selectionListener.onSelectAllChanged(!batches.isEmpty() && selectedIds.size() == batches.size());
            selectionListener.onCountChanged(selectedIds.size());
        }
    }

    @Override
    public int getItemCount() {
        // With 8 batches, 5 rows show while collapsed and 8 once expanded; with 3 batches, 3 show
        // either way.
        return expanded ? batches.size() : Math.min(batches.size(), COLLAPSED_COUNT);
    }

    @NonNull
    @Override
    public BatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BatchViewHolder(ItemBatchFilterBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BatchViewHolder holder, int position) {
        BatchList batch = batches.get(position);
        // The old listener is removed first so that setChecked on a recycled row does not run the
        // previous row's listener and change the selection.
        holder.binding.cbBatch.setOnCheckedChangeListener(null);
        holder.binding.cbBatch.setText(batch.getName());
        holder.binding.cbBatch.setChecked(selectedIds.contains(batch.getBatchId()));
        holder.binding.cbBatch.setOnCheckedChangeListener((button, checked) -> {
            if (checked) selectedIds.add(batch.getBatchId());
            else selectedIds.remove(batch.getBatchId());
            // Posted rather than called at once, because notifyDataSetChanged inside a
            // checked-change callback can run while the RecyclerView is still laying out.
            button.post(this::onSelectionChanged);
        });
    }

    static class BatchViewHolder extends RecyclerView.ViewHolder {
        final ItemBatchFilterBinding binding;

        BatchViewHolder(ItemBatchFilterBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface BatchSelectionListener {
        void onSelectAllChanged(boolean isSelected);

        void onCountChanged(int selectionCount);
    }
}
