package co.valmera.app.ui.tutor.createbatch.selectitem

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment

/**
 * Picks one of param_selectable_list (param_selected_item preselected) and returns it as param_selected_item. The
 * result (picked or back) echoes param_add_option_type and the list.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<Selectable>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.frame_layout })
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
        val fragment = SelectSingleItemFragment.newInstance(items, true, false)
        intent.getParcelableExtra<Selectable>("param_selected_item")?.let { fragment.setSelectedItem(it) }
        fragment.setOnItemChangedListener { itemId ->
            setResult(RESULT_OK, result().putExtra("param_selected_item", items.first { it.itemId == itemId }))
            finish()
        }
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment, SelectSingleItemFragment.TAG).commit()
        setResult(RESULT_CANCELED, result())
    }

    private fun result() = Intent()
        .putExtra("param_add_option_type", intent.getSerializableExtra("param_add_option_type"))
        .putParcelableArrayListExtra("param_selectable_list", items)
}
