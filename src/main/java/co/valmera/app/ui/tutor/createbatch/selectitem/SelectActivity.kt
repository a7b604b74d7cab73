package co.valmera.app.ui.tutor.createbatch.selectitem

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment

/**
 * Picks one subject or faculty from param_selectable_list. The result (picked or back) echoes
 * param_add_option_type and the list; a pick adds param_selected_item.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<NameId>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = android.view.View.generateViewId() }
        setContentView(container)
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
        val fragment = SelectSingleItemFragment.newInstance(items, true, false)
        intent.getParcelableExtra<NameId>("param_selected_item")?.let { fragment.setSelectedItem(it) }
        fragment.setOnItemChangedListener { itemId ->
            setResult(RESULT_OK, result().putExtra("param_selected_item", items.first { it.itemId == itemId }))
            finish()
        }
        supportFragmentManager.beginTransaction().replace(container.id, fragment, SelectSingleItemFragment.TAG).commit()
        setResult(RESULT_CANCELED, result())
    }

    private fun result() = Intent()
        .putExtra("param_add_option_type", intent.getSerializableExtra("param_add_option_type"))
        .putParcelableArrayListExtra("param_selectable_list", items)
}
