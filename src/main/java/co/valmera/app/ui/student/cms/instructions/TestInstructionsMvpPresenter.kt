/*
 * Presenter contract that loads a test's instructions by exam and test id.
 */
package co.valmera.app.ui.student.cms.instructions

import co.valmera.app.ui.base.BasePresenter2

interface TestInstructionsMvpPresenter<V : TestInstructionsMvpView> : BasePresenter2<V> {
    fun loadInstructions(examId: String, testId: String)
}
