/*
 * Shows a SelectSingleItemFragment over a list taken from the intent or, in fee-structure mode,
 * loaded from the server. result() rebuilds the result intent each time it can change: cancelled
 * at start, again after the structures load, and OK with the pick, which also finishes. The Add
 * menu item lets the user name a new subject, which is created on the server, added to the list
 * and returned as the pick.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable

/**
 * Picks one of param_selectable_list (param_selected_item preselected) and returns it as param_selected_item. The
 * result (picked or back) echoes param_add_option_type and the list. For param_add_option_type Subject it also adds a
 * subject to the batch param_add_option_id (sent under PARAM_ADD_SUBJECT_KEY), which comes back picked. With
 * PARAM_IS_FEE_STRUCTURE_SELECTION the list is the tutor's fee structures from the server, and the pick and the list go
 * back as FeeStructures.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<Selectable>
    private var structures: ArrayList<FeeStructure>? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bare FrameLayout, carrying the id the fragment transaction targets, serves as the
        // whole layout.
        setContentView(FrameLayout(this).apply { id = R.id.frame_layout })
        val structureSelection = intent.getBooleanExtra("PARAM_IS_FEE_STRUCTURE_SELECTION", false)
        // In fee-structure mode the list starts empty and loadStructures fills it.
        items = (if (structureSelection) null else intent.getParcelableArrayListExtra("param_selectable_list")) ?: ArrayList()
        val fragment = SelectSingleItemFragment.newInstance(items, true, false)
        // There, preselection waits for the load, since the list is still empty.
        if (structureSelection) loadStructures(fragment)
        else intent.getParcelableExtra<Selectable>("param_selected_item")?.let { fragment.setSelectedItem(it) }
        // The listener gets the picked id as text. In structure mode the FeeStructure with that id
        // is returned; otherwise the matching Selectable is.
        fragment.setOnItemChangedListener { itemId ->
            pick(structures?.first { it.id.toString() == itemId } ?: items.first { it.itemId == itemId })
        }
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment, SelectSingleItemFragment.TAG).commit()
        // Preset so that leaving with back still returns the type and the list; pick replaces it.
        setResult(RESULT_CANCELED, result())
    }

    private fun pick(item: Parcelable) {
        setResult(RESULT_OK, result().putExtra("param_selected_item", item))
        finish()
    }

    /** The fee structures of the tutor the fee screens act for, by name, the one already chosen picked. */
    private fun loadStructures(fragment: SelectSingleItemFragment) {
        val dataManager = baseApplication.dataManager
        val tutorId = dataManager.getCaretakerTutorId()
        // A caretaker tutor id of -1 is sent as null.
        disposables.add(dataManager.getFeeStructures(dataManager.getAccessToken(), null, null, if (tutorId == -1) null else tutorId)
            .subscribeOn(SchedulerProvider().io()).observeOn(SchedulerProvider().ui())
            .subscribe({ model ->
                structures = model.structures
                // Each Selectable carries the structure's id and name, and none is picked.
                items = ArrayList(model.structures.map { Selectable(it.id, it.name, false) })
                fragment.setItems(items)
                // The earlier pick is matched by wrapping its id and name as a picked Selectable.
                intent.getParcelableExtra<FeeStructure>("param_selected_item")?.let { fragment.setSelectedItem(Selectable(it.id, it.name, true)) }
                // Rebuilt so that a back press now returns the loaded structures.
                setResult(RESULT_CANCELED, result())
            }, { showMessage(R.string.error_load) }))
    }

    /**
     * The list falls back to items when no structures were loaded, so fee-structure mode returns
     * FeeStructures and other modes return Selectables.
     */
    private fun result() = Intent()
        .putExtra("param_add_option_type", intent.getSerializableExtra("param_add_option_type"))
        .putParcelableArrayListExtra("param_selectable_list", structures ?: items)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false shows no menu, so Add appears only for Subject.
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
                // An empty name shows an error and keeps the dialog open.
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
            // The id goes under PARAM_ADD_SUBJECT_KEY, or under batchId when that is unset; a
            // missing id sends -1.
            addProperty(intent.getStringExtra("PARAM_ADD_SUBJECT_KEY") ?: "batchId", intent.getIntExtra("param_add_option_id", -1))
            addProperty("name", name)
        }
        // The new subject joins items first, so the list returned by pick includes it.
        disposables.add(baseApplication.dataManager.addSubject(body)
            .subscribeOn(SchedulerProvider().io()).observeOn(SchedulerProvider().ui())
            .subscribe({ items.add(it); pick(it) }, { onError(it.message) }))
    }

    override fun onDestroy() {
        // Drops pending loads so their callbacks never reach a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }
}
