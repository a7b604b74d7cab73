/*
 * Shows a question's options as text rows, colouring the selected one, and on tap makes the tapped
 * option the only selected one. The caller owns the options list, and clear and setOptions change
 * it in place. Taps do nothing until setQuestion gives a non-null question, and nothing while
 * read-only.
 */
package co.valmera.app.ui.student.cms.question

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.cms.question.QuestionOption
import co.valmera.app.data.model.cms.question.SingleQuestion
import co.valmera.app.databinding.ItemQuestionOptionBinding

/** A question's options; a tap picks that option alone, unless the page is read-only. */
class OptionsAdapter(private val context: Context?, private val options: ArrayList<QuestionOption>) :
    RecyclerView.Adapter<OptionsAdapter.OptionHolder>() {

    private var question: SingleQuestion? = null
    private var readOnly = false

    class OptionHolder(val binding: ItemQuestionOptionBinding) : RecyclerView.ViewHolder(binding.root)

    fun clear() {
        options.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the current options, so call clear first to replace them; a null list only
     * refreshes.
     */
    fun setOptions(list: List<QuestionOption>?) {
        list?.let { options.addAll(it) }
        notifyDataSetChanged()
    }

    fun setQuestion(question: SingleQuestion?) {
        this.question = question
    }

    fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    override fun getItemCount() = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionHolder(ItemQuestionOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = options[position]
        holder.binding.tvOption.text = option.text
        holder.binding.tvOption.setTextColor(ContextCompat.getColor(holder.itemView.context,
            if (option.selected) R.color.colorPrimary else R.color.colorPrimaryText))
        holder.itemView.setOnClickListener {
            if (readOnly || question == null) return@setOnClickListener
            // Compares by identity, so two equal-looking options still end with exactly one
            // selected.
            options.forEach { it.selected = it === option }
            // The whole list is refreshed because the previously selected row must lose its
            // highlight too.
            notifyDataSetChanged()
        }
    }
}
