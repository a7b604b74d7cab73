/*
 * Shows the tutors in the switcher bottom sheet, ticking the one whose id equals selectedTutorId
 * and handing a tapped tutor to the listener. The activity fills the list through addTutor after
 * clearTutors and reads it back through getTutorList to pick a fallback tutor. Each row binds a
 * name, an image loaded by ImageUtils and a tick shown or hidden by the stored selection.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.base.TutorBaseModel;
import co.valmera.app.utils.ImageUtils;

import co.valmera.app.databinding.ItemTutorBinding;

import java.util.ArrayList;

public class TutorSwitcherAdapter extends RecyclerView.Adapter<TutorSwitcherAdapter.TutorViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so addTutor and clearTutors change that same
     * list.
     */
    public ArrayList<TutorBaseModel> tutors;
    public LayoutInflater inflater;
    public int selectedTutorId;
    public OnTutorSelectedListener listener;

    public TutorSwitcherAdapter(Context context, ArrayList<TutorBaseModel> tutors,
                                int selectedTutorId, OnTutorSelectedListener listener) {

        this.inflater = LayoutInflater.from(context);
        this.tutors = tutors;
        this.selectedTutorId = selectedTutorId;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return tutors.size();
    }

    public void addTutor(TutorBaseModel tutor) {
        tutors.add(tutor);
        // The new tutor is always at the last index, so only that row is inserted.
        notifyItemInserted(tutors.size() - 1);
    }

    public void clearTutors() {
        tutors.clear();
        // Clearing resets every row, so the whole data set is marked changed.
        notifyDataSetChanged();
    }

    public ArrayList<TutorBaseModel> getTutorList() {
        return tutors;
    }

    @NonNull
    @Override
    public TutorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemTutorBinding binding = ItemTutorBinding.inflate(inflater, parent, false);
        return new TutorViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull TutorViewHolder holder, int position) {
        TutorBaseModel tutorModel = tutors.get(position);

        ImageUtils.loadImage(holder.binding.ivTutor, tutorModel.getImageUrl(), tutorModel.getName());
        holder.binding.tvTutorName.setText(tutorModel.getName());
        // With -1 no row shows the tick.
        if (selectedTutorId != -1 && tutorModel.getTutorId() == selectedTutorId) {
            holder.binding.ivSelected.setVisibility(View.VISIBLE);
        } else {
            holder.binding.ivSelected.setVisibility(View.GONE);
        }
    }

    public void setSelectedTutorId(int tutorId) {
        // Only stores the id; rows pick it up on their next bind.
        this.selectedTutorId = tutorId;
    }

    public class TutorViewHolder extends RecyclerView.ViewHolder {

        public ItemTutorBinding binding;

        public TutorViewHolder(@NonNull ItemTutorBinding binding) {
            super(binding.getRoot());

            this.binding = binding;
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view){
            // -1 is RecyclerView.NO_POSITION, meaning the row is no longer tied to a list
            // position, so the tap is ignored instead of indexing out of range.
            if(getAbsoluteAdapterPosition() == -1){
                return;
            }
            // Hands over the whole tutor model at the tapped position, not just its id.
            listener.onTutorSelected(tutors.get(getAbsoluteAdapterPosition()));
        }
    }

    public interface OnTutorSelectedListener {
        void onTutorSelected(TutorBaseModel tutorSelectedId);
    }
}
