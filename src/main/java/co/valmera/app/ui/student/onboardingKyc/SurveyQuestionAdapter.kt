/*
 * Renders each survey question as radio buttons, check boxes or a text field, and reports every
 * change to the listener. Picks are read from the screen's selectedOptions map when binding, but
 * this adapter never writes that map. A clicked option therefore shows as checked only if the
 * listener stored it before the row is re-bound. Typed text is kept here in typedAnswers.
 */
package co.valmera.app.ui.student.onboardingKyc

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.databinding.ItemSurveyQuestionBinding
import co.valmera.app.utils.AppConstants

/**
 * One row per survey question: radio buttons for a single-select question, check boxes for a multi-select one, a
 * text field otherwise. The picks live in the screen's [selectedOptions] and [singleSelectIndex] maps.
 */
class SurveyQuestionAdapter(
    private val context: Context,
    private val list: ArrayList<SurveyResponseData.Question>,
    private val surveyAnswerListener: SurveyAnswerListener,
    private val selectedOptions: HashMap<String, HashSet<String>>,
    private val singleSelectIndex: HashMap<String, Int>,
) : RecyclerView.Adapter<SurveyQuestionAdapter.QuestionHolder>() {

    class QuestionHolder(val binding: ItemSurveyQuestionBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Typed text per question id, so a recycled row shows what was typed before it scrolled away.
     */
    private val typedAnswers = HashMap<String, String>()

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        QuestionHolder(ItemSurveyQuestionBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: QuestionHolder, position: Int) {
        val question = list[position]
        // Every map is keyed by question id, so a question without one is not bound.
        val qId = question.id ?: return
        holder.binding.tvQuestion.text = question.title
        holder.binding.llOptions.removeAllViews()
        val single = question.type == AppConstants.QuestionType.SINGLE_SELECT.value
        val isInput = question.type == AppConstants.QuestionType.INPUT.value
        // Rows are recycled, so the previous watcher kept in the tag is removed before rebinding.
        // Otherwise it would keep writing under another question's id. Removing it before setText
        // also stops the restored text from being reported as a change.
        holder.binding.etAnswer.visibility = if (isInput) View.VISIBLE else View.GONE
        (holder.binding.etAnswer.tag as? TextWatcher)?.let { holder.binding.etAnswer.removeTextChangedListener(it) }
        holder.binding.etAnswer.tag = null
        if (isInput) {
            holder.binding.etAnswer.setText(typedAnswers[qId] ?: "")
            holder.binding.etAnswer.tag = holder.binding.etAnswer.doAfterTextChanged {
                typedAnswers[qId] = it?.toString() ?: ""
                surveyAnswerListener.onAnswerChanged(qId, null, it?.toString())
            }
            return
        }
        question.options.forEachIndexed { index, option ->
            val button: CompoundButton = if (single) RadioButton(context) else CheckBox(context)
            button.text = option.text
            button.isChecked = selectedOptions[qId]?.contains(option.id) == true
            // An option without an id ignores clicks.
            button.setOnClickListener { onOptionClicked(qId, option.id ?: return@setOnClickListener, index, single, position) }
            holder.binding.llOptions.addView(button)
        }
    }

    private fun onOptionClicked(qId: String, optionId: String, index: Int, single: Boolean, position: Int) {
        // Single-select starts from an empty set, so the new pick replaces the old one;
        // multi-select copies the stored set, so the listener gets a new one.
        val picked = if (single) hashSetOf() else HashSet(selectedOptions[qId] ?: emptySet())
        // Multi-select toggles: with {a} stored, tapping a leaves {} and tapping b gives {a, b};
        // single-select always adds.
        if (single || !picked.remove(optionId)) picked.add(optionId)
        if (single) singleSelectIndex[qId] = index
        surveyAnswerListener.onAnswerChanged(qId, picked, null)
        if (picked.contains(optionId)) {
            surveyAnswerListener.onOptionSelected(qId, optionId, index)
        } else if (picked.isEmpty()) {
            // Reached only when a multi-select tap clears the last option.
            surveyAnswerListener.onAnswerRemoved(qId)
            surveyAnswerListener.updateSubmitButton()
        }
        // Re-binds the row so its buttons show what the listener stored.
        notifyItemChanged(position)
    }

    /** Replaces the question with this id by the one the server stored. */
    fun updateItem(questionId: String, question: SurveyResponseData.Question) {
        // An id that is not in the list is ignored.
        val position = list.indexOfFirst { it.id == questionId }
        if (position < 0) return
        list[position] = question
        notifyItemChanged(position)
    }
}
