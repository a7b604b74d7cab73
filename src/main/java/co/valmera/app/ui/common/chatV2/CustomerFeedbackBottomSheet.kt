/*
 * Renders a feedback form in the shared choices sheet and reports each change through its
 * Listener. The form comes from newInstance before the view exists, or from updateFeedback
 * afterwards, which redraws at once. fill rebuilds one heading per question and one checkbox per
 * option. Each tick sends the question's index with that question's ticked options, so the
 * listener holds the answers. Submit passes only the form's id and deeplink, with a null message.
 */
package co.valmera.app.ui.common.chatV2

import android.content.DialogInterface
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.databinding.BottomSheetChoicesBinding

/** Shows a feedback form's questions with tickable options; submit sends the form's id and deeplink on. */
class CustomerFeedbackBottomSheet : ChoicesBottomSheet() {

    interface Listener {
        fun onClose()
        fun onSubmitFeedback(message: String?, feedbackId: String?, deeplink: DeeplinkModel?)
        fun onAnswersSelected(questionIndex: Int, answerSet: HashSet<Option>)
    }

    private var listener: Listener? = null
    private var feedback: CustomerFeedbackModel? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setFullHeight(fullHeight: Boolean) {
        expanded = fullHeight
    }

    fun updateFeedback(feedback: CustomerFeedbackModel) {
        this.feedback = feedback
        refresh()
    }

    override fun fill(binding: BottomSheetChoicesBinding) {
        binding.tvTitle.text = feedback?.title
        binding.llChoices.removeAllViews()
        feedback?.questions?.forEachIndexed { index, question ->
            addHeading(binding, question.question)
            // A fresh set per question on every fill, with all boxes drawn unticked, so a redraw
            // starts these sets empty while the listener keeps what it was last sent.
            val answers = HashSet<Option>()
            question.options?.forEach { option ->
                addChoice(binding, option.text, false) { checked ->
                    if (checked) answers.add(option) else answers.remove(option)
                    // A copy, so later ticks never change a set the listener already holds.
                    listener?.onAnswersSelected(index, HashSet(answers))
                }
            }
        }
    }

    override fun onSubmitClicked() {
        listener?.onSubmitFeedback(null, feedback?.id, feedback?.deeplink)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onClose()
    }

    companion object {
        fun newInstance(feedback: CustomerFeedbackModel) = CustomerFeedbackBottomSheet().apply { this.feedback = feedback }
    }
}
