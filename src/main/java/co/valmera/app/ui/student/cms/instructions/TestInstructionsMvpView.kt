package co.valmera.app.ui.student.cms.instructions

import co.valmera.app.ui.base.MvpView

/** The screen that shows a native test's instructions before it starts. */
interface TestInstructionsMvpView : MvpView {
    fun showInstructions(instructions: String?, testUrl: String?)
}
