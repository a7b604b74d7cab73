/*
 * Lets the user tick items from a Selectable list passed in the intent and returns both the ticked
 * items and the full list as the result. onCreate needs the list extra. With it, onCreate seeds
 * selectedItems from entries already marked, injects the presenter and hosts a
 * SelectMultiItemFragment. Without it, onCreate shows an error and finishes. Names typed into the
 * input dialog go to the presenter, whose onItemAdded callback adds the item to the fragment.
 * Back, up and the fragment's done action all lead to finishWithResult, which always sets
 * RESULT_OK.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemAdapter
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemFragment
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener
import javax.inject.Inject

class SelectTagsActivity : BaseActivity(), SelectTagsView {

    @Inject
    lateinit var presenter: Presenter<SelectTagsView>

    /**
     * Tracks the title of the select-all option: set in onCreateOptionsMenu and flipped on each
     * tap, not recomputed when single items are toggled.
     */
    private var allSelected: Boolean = false
    private var inputDialog: CommonInputDialog? = null
    private var listFragment: SelectMultiItemFragment? = null
    private var selectables: ArrayList<Selectable>? = null
    /**
     * Kept in step with the fragment's checks by the item listener; the membership checks keep an
     * item from being added twice.
     */
    private var selectedItems: ArrayList<Selectable> = ArrayList()
    private var showAddOption: Boolean = false

    /**
     * Called back by the presenter after addNewTag, so a new tag appears in the fragment's list.
     */
    override fun onItemAdded(nameId: NameId?) {
        listFragment?.addItem(nameId)
        selectables?.size
    }

    /**
     * A null or empty list counts as all selected, so the option then reads "unselect all".
     */
    private fun areAllSelected(): Boolean {
        return selectables?.all { it.isSelected } ?: true
    }

    /**
     * Injection must come first, because presenter is lateinit and attachView would fail on it
     * uninitialised.
     */
    private fun injectAndAttach() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * The dialog is built once and reused; it is shown only from the option_add_new menu item.
     */
    private fun showCreateDialog() {
        inputDialog = CommonInputDialog.newInstance(
            getString(R.string.create_new),
            getString(R.string.cancel),
            getString(R.string.add),
            getString(R.string.enter_category_name),
            false,
            null
        )
        inputDialog?.setListener(object : CommonInputDialogListener {
            override fun onCancel(text: String) {
                // The text is cleared before dismiss so the next show starts empty.
                inputDialog?.setInputText("")
                inputDialog?.dismiss()
            }

            override fun onConfirm(text: String) {
                // The new tag comes back through onItemAdded rather than being added here.
                presenter.addNewTag(text)
                inputDialog?.setInputText("")
                inputDialog?.dismiss()
            }

        })
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.select)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupFragment() {
        setupToolbar()
        val transaction = supportFragmentManager.beginTransaction()

        listFragment =
            SelectMultiItemFragment.newInstance(
                selectables,
                getString(R.string.apply),
                true
            )
        // The item listener is attached only when the fragment calls its selection listener, so
        // selectedItems follows changes from then on.
        listFragment?.setSelectionListener {
            // Keeps the selected list in step with the checks made in the fragment
            listFragment?.setItemListener(object :
                SelectMultiItemAdapter.SelectMultiItemListener {
                override fun onItemSelected(item: Selectable) {
                    if (item !in selectedItems)
                        selectedItems.add(item)
                }

                override fun onItemDeselected(item: Selectable) {
                    if (item in selectedItems)
                        selectedItems.remove(item)
                }

                override fun onSelectionChanged(
                    item: Selectable,
                    isSelected: Boolean
                ) {
                }

            })
        }
        // The fragment's apply action returns the same result as back or up.
        listFragment?.setDoneListener {
            finishWithResult()
        }
        listFragment?.let {
            transaction.replace(
                R.id.frame_layout,
                it,
                SelectMultiItemFragment.TAG
            )
        }
        transaction.commit()
        // Only builds the dialog; nothing is shown until the add option is tapped.
        showCreateDialog()
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_item)
        // Without the list extra the presenter is never injected or attached, and the activity
        // finishes after the error.
        if (intent != null && intent.getParcelableArrayListExtra<Selectable>(PARAM_SELECTABLE_LIST) != null) {
            selectables = intent.getParcelableArrayListExtra(PARAM_SELECTABLE_LIST)
            collectSelected()
            // Chooses which menu onCreateOptionsMenu inflates: the one with an add item, or the
            // single option.
            showAddOption = intent.getBooleanExtra(PARAM_SHOW_ADD_OPTION, false)
            injectAndAttach()
            setupFragment()
        } else {
            showError(getString(R.string.error_in_selection))
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (showAddOption)
            menuInflater.inflate(R.menu.menu_select_all_with_add, menu)
        else
            menuInflater.inflate(R.menu.menu_single_option, menu)
        val item = menu.findItem(R.id.option_1)
        // Example: three items all marked give "unselect all", and a tap then calls deselectAll
        // and sets allSelected to false.
        allSelected = areAllSelected()
        if (allSelected) {
            item.setTitle(R.string.unselect_all)
        } else {
            item.setTitle(R.string.select_all)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithResult()
                true
            }
            R.id.option_1 -> {
                if (allSelected) {
                    listFragment?.deselectAll()
                    item.setTitle(R.string.select_all)
                } else {
                    listFragment?.selectAll()
                    item.setTitle(R.string.unselect_all)
                }
                allSelected = !allSelected
                true
            }
            R.id.option_add_new -> {
                inputDialog?.show(supportFragmentManager, CommonInputDialog.TAG)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs before the fragment exists, so items marked on arrival count as selected; five items
     * with two marked start the list at two.
     */
    private fun collectSelected() {
        selectables?.forEach {
            if (it.isSelected) {
                selectedItems.add(it)
            }
        }
    }

    /**
     * Both lists go back with RESULT_OK even when the user leaves by the close icon or back, so a
     * caller cannot tell a cancel from an apply.
     */
    private fun finishWithResult() {
        val intent = Intent()
        intent.putParcelableArrayListExtra(PARAM_SELECTED_ITEMS, selectedItems)
            .putParcelableArrayListExtra(
                PARAM_ITEMS,
                selectables
            )
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        const val PARAM_SELECTABLE_LIST = "param_selectable_list"
        const val PARAM_SHOW_ADD_OPTION = "PARAM_SHOW_ADD_OPTION"
        const val PARAM_SELECTED_ITEMS = "param_selected_items"
        const val PARAM_ITEMS = "PARAM_ITEMS"
    }
}
