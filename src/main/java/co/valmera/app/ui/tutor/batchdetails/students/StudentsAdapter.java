/*
 * Shows a list of students as RecyclerView rows in one of two layouts, chosen once for the whole
 * adapter by the viewType given to the constructor: rows with accept and remove buttons, or plain
 * rows with a status label and an optional remove button. The adapter keeps the caller's list by
 * reference. addStudents and clearStudents change that same list and redraw every row. Listeners
 * are set through setters and are read when a click happens. Clicks on action rows go to
 * actionListener, image clicks on plain rows go to clickListener, and row and remove-button clicks
 * go to removeListener.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.ImageUtils;

import co.valmera.app.databinding.ItemActionsBinding;
import co.valmera.app.databinding.ItemStudentBinding;

import java.util.ArrayList;

/**
 * Both view holders are inner classes, so their click handlers read students and the listener
 * fields of this adapter instance.
 */
public class StudentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<StudentBaseModel> students;
    public Context context;
    public int viewType;
    public StudentItemListener clickListener;
    public StudentRemoveListener removeListener;
    public boolean hideStatus = false;
    public boolean showActions = false;
    public StudentActionListener actionListener;

    public interface StudentItemListener {
        void onActionClick(StudentBaseModel model);
    }

    public interface StudentActionListener {
        void onAccept(StudentBaseModel model);
        void onRemove(StudentBaseModel model);
    }

    public interface StudentRemoveListener {
        void onRemoveClick(StudentBaseModel model);
        void onItemClick(StudentBaseModel model);
    }

    /**
     * The list is stored as given, so later appends and clears here also change the caller's list.
     */
    public StudentsAdapter(Context context, ArrayList<StudentBaseModel> students, int viewType) {
        this.context = context;
        this.students = students;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    /**
     * The position is ignored, so every row in one adapter has the same layout; 99 selects action
     * rows and any other value gives plain rows.
     */
    @Override
    public int getItemViewType(int position) {
        // 99: rows with accept and remove actions, 98: plain student rows
        return (viewType == 99) ? 99 : 98;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final StudentBaseModel student = students.get(position);
        // The holder's type matches what onCreateViewHolder built for the same view type, which
        // keeps the casts below valid.
        if (holder.getItemViewType() == 99) {
            // The image URL is passed with a placeholder built from the student's name and a fixed
            // colour.
            ImageUtils.loadImage(((ActionViewHolder) holder).binding.ivStudent, student.getImageUrl(), ImageUtils.createNamePlaceholder(student.getName(), "#1e88f5"));
            ((ActionViewHolder) holder).binding.tvName.setText(student.getName());
        } else {
            ImageUtils.loadImage((((StudentViewHolder) holder)).binding.ivStudent, student.getImageUrl(), ImageUtils.createNamePlaceholder(student.getName(), "#1e88f5"));
            (((StudentViewHolder) holder)).binding.tvName.setText(student.getName());
            // hideStatus hides the label here and also keeps the remove button hidden further
            // down.
            if (hideStatus){
                (((StudentViewHolder) holder)).binding.tvStatus.setVisibility(View.GONE);
            }else {
                // A student with signedUp 0 always gets a visible label. If the active flag is
                // null, the text is cleared in the first branch and the label is hidden in the
                // signed-up branch.
                if (student.getSignedUp() == 0) {
                    (((StudentViewHolder) holder)).binding.tvStatus.setVisibility(View.VISIBLE);
                    if (student.getIsStudentActive() != null) {
                        if (student.getIsStudentActive() == AppConstants.TriState.YES.getValue()) {
                            (((StudentViewHolder) holder)).binding.tvStatus.setText(R.string.on_sms);
                        } else (((StudentViewHolder) holder)).binding.tvStatus.setText(R.string.on_sms_inactive);
                    } else {
                        (((StudentViewHolder) holder)).binding.tvStatus.setText("");
                    }
                } else {
                    // For signed-up students the label appears only when the active flag is set
                    // and not YES, showing the inactive text.
                    if (student.getIsStudentActive() != null) {
                        if (student.getIsStudentActive() == AppConstants.TriState.YES.getValue()) {
                            (((StudentViewHolder) holder)).binding.tvStatus.setVisibility(View.GONE);
                        } else {
                            (((StudentViewHolder) holder)).binding.tvStatus.setVisibility(View.VISIBLE);
                            (((StudentViewHolder) holder)).binding.tvStatus.setText(R.string.inactive);
                        }
                    } else {
                        (((StudentViewHolder) holder)).binding.tvStatus.setVisibility(View.GONE);
                    }
                }
            }
            // The button needs both flags: showActions true and hideStatus false. The click
            // listener is set again on each bind so that it captures the student for this
            // position.
            if (showActions && !hideStatus) {
                ((StudentViewHolder) holder).binding.btnRemove.setVisibility(View.VISIBLE);
            } else {
                ((StudentViewHolder) holder).binding.btnRemove.setVisibility(View.GONE);
            }

            ((StudentViewHolder) holder).binding.btnRemove.setOnClickListener(view -> onRemoveButtonClick(student, view));
        }
    }

    /**
     * removeListener is called with no null check, so it must be set whenever showActions is true.
     */
    private void onRemoveButtonClick(StudentBaseModel model, View view) {

        if (showActions){
            removeListener.onRemoveClick(model);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // viewType comes from getItemViewType, so it is only ever 99 or 98.
        if (viewType == 99) {
            ItemActionsBinding binding = ItemActionsBinding.inflate(layoutInflater, viewGroup, false);
            return new ActionViewHolder(binding);
        } else {
            ItemStudentBinding binding = ItemStudentBinding.inflate(layoutInflater, viewGroup, false);
            return new StudentViewHolder(binding);
        }
    }

    /**
     * Clears the shared list and redraws everything, leaving an empty list on screen.
     */
    public void clearStudents() {
        students.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so rows already on screen keep their old button visibility
     * until they are bound again.
     */
    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    public void setClickListener(StudentItemListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Unlike setShowActions, this redraws every row straight away.
     */
    public void setHideStatus(boolean hideStatus) {
        this.hideStatus = hideStatus;
        notifyDataSetChanged();
    }

    public void setActionListener(StudentActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setRemoveListener(StudentRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    /**
     * Appends a page to the existing rows and then redraws the whole list rather than only the
     * inserted range.
     */
    public void addStudents(ArrayList<StudentBaseModel> students) {
        this.students.addAll(students);
        notifyDataSetChanged();
    }

    /**
     * Click listeners are attached once when the holder is created. They look up the student by
     * the holder's current position at click time, so a recycled row always reports the student it
     * now shows.
     */
    public class ActionViewHolder extends RecyclerView.ViewHolder {

        public ItemActionsBinding binding;

        public ActionViewHolder(ItemActionsBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
            binding.btnRemove.setOnClickListener(view -> onRemoveClick(view));
            binding.btnAccept.setOnClickListener(view -> onAcceptClick(view));
        }

        private void onRemoveClick(View view) {
            notifyRemove();
        }

        private void onAcceptClick(View view) {
            notifyAccept();
        }

        /**
         * -1 is RecyclerView.NO_POSITION, returned while the item is being removed or a layout is
         * pending; in that case the click is dropped.
         */
        public void notifyRemove() {
            if (actionListener != null && getAdapterPosition() != -1) {
                actionListener.onRemove(students.get(getAdapterPosition()));
            }
        }


        public void notifyAccept() {
            if (actionListener != null && getAdapterPosition() != -1) {
                actionListener.onAccept(students.get(getAdapterPosition()));
            }
        }
    }

    /**
     * The image has its own click listener, which takes taps on the image, so those do not reach
     * the row listener on itemView. Both handlers use getAbsoluteAdapterPosition and ignore clicks
     * when it is -1.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder {

        public ItemStudentBinding binding;

        public StudentViewHolder(ItemStudentBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
            binding.ivStudent.setOnClickListener(view -> onPrimaryClick(view));
            itemView.setOnClickListener(view -> onItemClick(view));
        }

        private void onPrimaryClick(View view) {
            if (clickListener != null && getAbsoluteAdapterPosition() != -1) {
                clickListener.onActionClick(students.get(getAbsoluteAdapterPosition()));
            }
        }

        private void onItemClick(View view) {
            if (removeListener != null && getAbsoluteAdapterPosition() != -1){
                removeListener.onItemClick(students.get(getAbsoluteAdapterPosition()));

            }
        }
    }
}
