package co.valmera.app.ui.student.onboardingKyc

/** What a survey row reports to its screen as the student answers. */
interface SurveyAnswerListener {
    /** optionIds for a choice question, textAnswer for an input question. */
    fun onAnswerChanged(questionId: String, optionIds: HashSet<String>?, textAnswer: String?)

    fun onOptionSelected(questionId: String?, optionId: String, selectedIndex: Int)

    fun onAnswerRemoved(questionId: String?)

    fun updateSubmitButton()
}
