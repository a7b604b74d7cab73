/*
 * Shows one filter group's choices as toggles and reports each change. The selection lives on the
 * Selectable items themselves, so the list the caller passes in, and gets back from getItems,
 * carries the choices. clearSelection resets them in place. Taps are reported through one of three
 * listener methods chosen by filterId. setCollapsed changes only how many rows are shown, never
 * the list itself.
 */
package co.valmera.app.ui.tutor.enquiry.list.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import co.valmera.app.databinding.ItemEnquiryFilterBinding;
import co.valmera.app.ui.base.Selectable;

/**
 * The choices of one enquiry filter (filterId: 12 follow-ups, 15 statuses, 18 dates, 19 activity states, 22 class and
 * subject, 23 assignees, 24 sources); a tap toggles a choice and tells the listener. Dates are one choice at a time.
 * Collapsed, it shows the first five.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {

    /**
     * Collapsed, 8 items show as 5 rows, and 3 items still show as 3.
     */
    private static final int COLLAPSED_COUNT = 5;
    private static final int DATES = 18;
    private static final int CLASS_SUBJECTS = 22;
    private static final int SOURCES = 24;

    public interface OnFilterChangeListener {
        void onFilterSelectionChanged(boolean isSelected, int filterId, String filterTitle);

        void onClassSubSelectionChanged(boolean isSelected, String filterTitle);

        void onSourceSelectionChanged(boolean isSelected, String filterTitle);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ItemEnquiryFilterBinding binding;

        Holder(ItemEnquiryFilterBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private final Context context;
    /**
     * Not final, because setItems swaps it and redraws.
     */
    private ArrayList<? extends Selectable> items;
    private final int filterId;
    private final OnFilterChangeListener listener;
    private boolean collapsed;

    public FilterAdapter(Context context, ArrayList<? extends Selectable> items, int filterId, OnFilterChangeListener listener) {
        this.context = context;
        this.items = items;
        this.filterId = filterId;
        this.listener = listener;
    }

    public ArrayList<? extends Selectable> getItems() {
        return items;
    }

    public void setItems(ArrayList<? extends Selectable> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (Selectable item : items) item.setSelected(false);
        notifyDataSetChanged();
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        notifyDataSetChanged();
    }

    /**
     * Class-subject and source changes go to their own methods by name. Every other filter reports
     * its id along with the name.
     */
    private void tell(Selectable item) {
        if (filterId == CLASS_SUBJECTS) listener.onClassSubSelectionChanged(item.isSelected(), item.getItemName());
        else if (filterId == SOURCES) listener.onSourceSelectionChanged(item.isSelected(), item.getItemName());
        else listener.onFilterSelectionChanged(item.isSelected(), filterId, item.getItemName());
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(ItemEnquiryFilterBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Selectable item = items.get(position);
        holder.binding.tvFilter.setText(item.getItemName());
        // The row's selected state drives how it looks.
        holder.binding.tvFilter.setSelected(item.isSelected());
        holder.itemView.setOnClickListener(v -> {
            // For dates, choosing an unselected choice first clears and reports every other
            // selected one. With A selected, tapping B sends A false, then B true. Tapping the
            // selected date just clears it, leaving none.
            if (filterId == DATES && !item.isSelected()) {
                for (Selectable other : items) {
                    if (other.isSelected()) {
                        other.setSelected(false);
                        tell(other);
                    }
                }
            }
            // Toggles the choice, then reports its new state.
            item.setSelected(!item.isSelected());
            tell(item);
            // Redraws every row, because a date pick can change rows other than the one tapped.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        // Collapsing hides rows only on screen, and hidden items keep their selection.
        return collapsed ? Math.min(COLLAPSED_COUNT, items.size()) : items.size();
    }
}
