package co.valmera.app.ui.tutor.createbatch.selectitem

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks one of param_selectable_list (param_selected_item preselected) and returns it as param_selected_item. The
 * result (picked or back) echoes param_add_option_type and the list. For param_add_option_type Subject it also adds a
 * subject to the batch param_add_option_id (sent under PARAM_ADD_SUBJECT_KEY), which comes back picked.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<Selectable>
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.frame_layout })
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
        val fragment = SelectSingleItemFragment.newInstance(items, true, false)
        intent.getParcelableExtra<Selectable>("param_selected_item")?.let { fragment.setSelectedItem(it) }
        fragment.setOnItemChangedListener { itemId -> pick(items.first { it.itemId == itemId }) }
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment, SelectSingleItemFragment.TAG).commit()
        setResult(RESULT_CANCELED, result())
    }

    private fun pick(item: Selectable) {
        setResult(RESULT_OK, result().putExtra("param_selected_item", item))
        finish()
    }

    private fun result() = Intent()
        .putExtra("param_add_option_type", intent.getSerializableExtra("param_add_option_type"))
        .putParcelableArrayListExtra("param_selectable_list", items)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (intent.getSerializableExtra("param_add_option_type") != AppConstants.CourseHierarchyLevel.Subject) return false
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).setTitle(R.string.add)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.option_1) return super.onOptionsItemSelected(item)
        val dialog = CommonInputDialog.newInstance(getString(R.string.add_subject), getString(R.string.cancel), getString(R.string.add),
            getString(R.string.subject), false, null)
        dialog.setListener(object : CommonInputDialogListener {
            override fun onCancel(text: String) = dialog.dismiss()

            override fun onConfirm(text: String) {
                if (text.isEmpty()) return showError(R.string.enter_subject_name)
                dialog.dismiss()
                addSubject(text)
            }
        })
        dialog.show(supportFragmentManager, CommonInputDialog.TAG)
        return true
    }

    private fun addSubject(name: String) {
        val body = JsonObject().apply {
            addProperty(intent.getStringExtra("PARAM_ADD_SUBJECT_KEY") ?: "batchId", intent.getIntExtra("param_add_option_id", -1))
            addProperty("name", name)
        }
        disposables.add((application as ValmeraApplication).dataManager.addSubject(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items.add(it); pick(it) }, { onError(it.message) }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
