/*
 * Shows one numbered cell per question of a test, highlights the current question and reports each
 * change of current question to a QuestionSelectListener. The current question is held in two
 * fields: position, the list index that moveNext and movePrevious step from, and selectedId, the
 * id that onBindViewHolder compares against to draw the highlight. Taps, moveNext and movePrevious
 * each update both fields, call the listener and then rebind every row with notifyDataSetChanged.
 * setPosition and setSelectedId each change only their own field. In result mode the review marker
 * is hidden, and number colours show correct, wrong or unattempted instead of answered or
 * unanswered.
 */
package co.valmera.app.ui.student.cms.taketest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.cms.question.QuestionOption;
import co.valmera.app.data.model.cms.question.SingleQuestion;

import co.valmera.app.databinding.ItemQuestionNumberBinding;

import java.util.ArrayList;

import co.valmera.app.ui.base.BaseViewHolder;

public class QuestionListAdapter extends RecyclerView.Adapter<QuestionListAdapter.QuestionViewHolder> {

    public Context context;
    public int position;
    // Placeholder id, so that no question starts out selected
    public String selectedId = "1234a";
    /**
     * Added to the displayed number, so a page can continue the numbering of an earlier one: with
     * offset 20, the row at index 0 shows "21".
     */
    public int offset;
    /**
     * Holds the caller's list object itself, so addQuestions and clearQuestions also change the
     * list the caller passed in.
     */
    public ArrayList<SingleQuestion> questions;
    public QuestionSelectListener listener;
    /**
     * setResultMode does not rebind, so rows that are already bound keep their old colours until
     * their next bind.
     */
    public boolean resultMode;

    public QuestionListAdapter(Context context, int offset, ArrayList<SingleQuestion> questions, QuestionSelectListener listener) {
        this.context = context;
        this.offset = offset;
        this.questions = questions;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Appends and rebinds all rows; position and selectedId are not changed.
     */
    public void addQuestions(ArrayList<SingleQuestion> questions) {
        this.questions.addAll(questions);
        notifyDataSetChanged();
    }

    public void clearQuestions() {
        // position is left as is, so after a clear it can be past the end until setPosition is
        // called.
        questions.clear();
        notifyDataSetChanged();
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        SingleQuestion question = questions.get(position);
        // Adapter positions start at zero, so one is added to show one-based numbers.
        holder.binding.questionNum.setText(String.valueOf(position + offset + 1));

        if (!resultMode) {
            if (question.isMarkedForReview()) {
                holder.binding.isMarked.setVisibility(View.VISIBLE);
            } else {
                holder.binding.isMarked.setVisibility(View.GONE);
            }
        } else {
            holder.binding.isMarked.setVisibility(View.GONE);
        }

        // The selected highlight takes priority over every colour state below. A question with a
        // null id is never highlighted, because equals(null) returns false.
        if (selectedId.equals(question.get_id())) {
            holder.binding.card.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_selected_ques));
            holder.binding.questionNum.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.binding.card.setBackground(null);
            if (!resultMode) {
                // A question counts as answered if at least one option is selected. An empty
                // options list leaves it unanswered.
                boolean anySelected = false;
                for (QuestionOption option : question.getOptions()) {
                    if (option.getSelected()) {
                        anySelected = true;
                        break;
                    }
                }
                if (anySelected)
                    holder.binding.questionNum.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                else
                    holder.binding.questionNum.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
            } else {
                // Correct answers are shown green, wrong ones red, and unattempted ones in
                // secondary text colour.
                if (question.isAttempted()) {
                    if (question.getCorrect())
                        holder.binding.questionNum.setTextColor(ContextCompat.getColor(context, R.color.present_green));
                    else
                        holder.binding.questionNum.setTextColor(ContextCompat.getColor(context, R.color.absent_red));
                } else {
                    holder.binding.questionNum.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
                }
            }
        }
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemQuestionNumberBinding binding = ItemQuestionNumberBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new QuestionViewHolder(binding);
    }

    public void moveNext() {
        // Does nothing on the last row: with 10 questions, a position of 9 stays at 9.
        if (position < getItemCount() - 1) {
            // The pre-increment moves the index first, so both the id and the listener get the
            // next question.
            selectedId = questions.get(++position).get_id();
            listener.onQuestionSelected(questions.get(position));
            notifyDataSetChanged();
        }
    }

    public void movePrevious() {
        // Does nothing on the first row, so the index never goes below zero.
        if (position > 0) {
            selectedId = questions.get(--position).get_id();
            listener.onQuestionSelected(questions.get(position));
            notifyDataSetChanged();
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelectedId(String id) {
        this.selectedId = id;
    }

    public void setResultMode(boolean resultMode) {
        this.resultMode = resultMode;
    }

    public class QuestionViewHolder extends BaseViewHolder implements View.OnClickListener {

        public ItemQuestionNumberBinding binding;

        public QuestionViewHolder(ItemQuestionNumberBinding binding) {
            // context is the adapter's field, which this inner class can reach because it is not
            // static.
            super(context, binding.getRoot());
            this.binding = binding;
            binding.getRoot().setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition returns NO_POSITION (-1) while a row is being removed or laid out
            // again. The check keeps questions.get from being called with -1.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                position = getAdapterPosition();
                selectedId = questions.get(getAdapterPosition()).get_id();
                listener.onQuestionSelected(questions.get(getAdapterPosition()));
                notifyDataSetChanged();
            }
        }
    }

    public interface QuestionSelectListener {
        void onQuestionSelected(SingleQuestion question);
    }
}
