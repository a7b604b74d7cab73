package co.valmera.app.ui.tutor.createtest.assignTest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.valmera.app.ui.base.BaseActivity

/**
 * Choosing the students of a test. The batch's student list comes with the batch screens, which are not in the
 * build yet; until then this hands back the selection it was given (PARAM_IS_ALL_SELECTED and the id lists).
 */
class AssignTestToStudentsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(Activity.RESULT_OK, Intent()
            .putExtra("PARAM_IS_ALL_SELECTED", intent.getIntExtra("PARAM_IS_ALL_SELECTED", 1))
            .putIntegerArrayListExtra("PARAM_SELECTED_IDS", intent.getIntegerArrayListExtra("PARAM_SELECTED_IDS"))
            .putIntegerArrayListExtra("PARAM_UNSELECTED_IDS", intent.getIntegerArrayListExtra("PARAM_UNSELECTED_IDS")))
        finish()
    }
}
