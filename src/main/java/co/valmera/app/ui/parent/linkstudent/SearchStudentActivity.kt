package co.valmera.app.ui.parent.linkstudent

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * Where a parent goes to link a child when they pick none in the drawer's child switcher. Children are linked by the
 * organisation here (the seed links them), so the screen says so; it can go back when [PARAM_CAN_GO_BACK] is set.
 */
class SearchStudentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.link_child_through_organisation) })
    }

    override fun onBackPressed() {
        if (intent.getBooleanExtra(PARAM_CAN_GO_BACK, false)) super.onBackPressed()
    }

    companion object {
        const val PARAM_CAN_GO_BACK = "param_can_go_back"
    }
}
