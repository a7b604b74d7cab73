/*
 * Shows the settings screen for one batch, identified by the code passed under PARAM_BATCH_CODE.
 * onCreate inflates the binding, reads the code, injects and attaches the presenter, then wires
 * the toolbar and two click targets. The tabs row forwards the same code to
 * BatchTabsSettingsActivity. The delete row asks for confirmation before calling
 * presenter.deleteBatch, and onDeleteResult either shows an error or sets a result and closes.
 */
package co.valmera.app.ui.common.videostore.batchdetail.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings.BatchTabsSettingsActivity
import co.valmera.app.databinding.ActivityOnlineBatchSettingsBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener
import javax.inject.Inject

class OnlineBatchSettingsActivity : BaseActivity(), BatchSettingsView {

    /**
     * Field-injected in initPresenter, which must run before attachView and before any delete
     * confirmation reaches presenter.deleteBatch.
     */
    @Inject
    lateinit var presenter: BatchSettingsPresenter<BatchSettingsView>
    /**
     * Read when opening tab settings and when deleting; as a lateinit property it throws if read
     * before the intent value is assigned.
     */
    lateinit var batchCode: String
    private lateinit var binding: ActivityOnlineBatchSettingsBinding

    companion object {
        /**
         * The same key is reused when forwarding the code to BatchTabsSettingsActivity.
         */
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOnlineBatchSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When the extra is absent the activity is finished instead of assigning batchCode.
        intent.getStringExtra(PARAM_BATCH_CODE)?.let {
            batchCode = it
        } ?: finish()

        initPresenter()
        bindListeners()
    }

    private fun initPresenter() {
        // Injection has to come first, because attachView is called on the lateinit presenter.
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        // The non-null assertions rely on setSupportActionBar having been called just above.
        supportActionBar!!.setTitle(getString(R.string.settings))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Returning true without inflating anything shows a menu with no items; the Up arrow is
     * handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This id comes from the Up arrow enabled in setupToolbar.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun bindListeners() {
        setupToolbar()
        binding.tabsSettings.setOnClickListener {
            openBatchTabs()
        }
        binding.tvDeleteBatch.setOnClickListener {
            showDeleteDialog()
        }
    }


    private fun openBatchTabs() {
        startActivity(
                Intent(this, BatchTabsSettingsActivity::class.java)
                        .putExtra(PARAM_BATCH_CODE, batchCode)
        )
    }

    private fun showDeleteDialog() {
        val dialog = CommonMessageDialog.newInstance(
                        getString(R.string.cancel),
                        getString(R.string.delete_batch), getString(R.string.delete_batch_with_que_mark),
                        getString(R.string.all_students_attedance_will_be_deleted)
        )
        dialog.setListener(object : ConfirmDialogListener {
            override fun onConfirm() {
                presenter.deleteBatch(batchCode)
                // The listener only dismisses on cancel, so the batch is left untouched.
                dialog.dismiss()
            }
            override fun onCancel() {
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, CommonMessageDialog.TAG)
    }

    // A null message means the batch was deleted successfully
    override fun onDeleteResult(errorMessage: String?) {
        // On failure the screen stays open and the message appears in a cancelable alert with a
        // single OK button.
        errorMessage?.let {
            AlertDialog.Builder(this)
                    .setMessage(errorMessage)
                    .setNeutralButton(R.string.ok) { dialogInterface: DialogInterface, _ -> dialogInterface.dismiss() }
                    .setCancelable(true)
                    .create()
                    .show()
        } ?: kotlin.run {
            // The result code 70 is set before finishing, so a caller that started this screen for
            // a result receives it.
            setResult(70)
            finish()
        }
    }
}
