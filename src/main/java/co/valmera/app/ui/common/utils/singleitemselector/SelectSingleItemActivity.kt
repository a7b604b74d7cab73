package co.valmera.app.ui.common.utils.singleitemselector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable

/** Picks one of param_selectable_list (param_selected_item preselected) and returns it as param_selected_item. */
class SelectSingleItemActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.frame_layout })
        val fragment = SelectSingleItemFragment.newInstance(
            intent.getParcelableArrayListExtra<Selectable>("param_selectable_list"), true, true)
        intent.getParcelableExtra<Selectable>("param_selected_item")?.let { fragment.setSelectedItem(it) }
        fragment.setActionCallback {
            fragment.getSelectedItem()?.let {
                setResult(Activity.RESULT_OK, Intent().putExtra("param_selected_item", it))
                finish()
            }
        }
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment, SelectSingleItemFragment.TAG).commit()
    }
}
