/*
 * Edits one fee record's instalments while the presenter holds the record. The screen reads the
 * record through the feeRecord property and redraws everything in refreshFeeRecord. Instalments
 * come back from AddEditInstallmentActivity as results and are added or replaced in the record's
 * list in memory. Nothing reaches the server until Save, which creates or updates the record, or
 * until the delete option is used. The presenter answers through the view methods, closing the
 * screen or swapping in the created record.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment
import co.valmera.app.databinding.ActivityPaymentsInstallmentsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit.AddEditInstallmentActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import javax.inject.Inject

/**
 * One fee record's instalments ("param_fee_record"). A record with id -1 is new: it is shown as passed in and created
 * on save. Any other id is fetched; its changes are saved, or it is deleted from the menu. Instalments are added and
 * edited through AddEditInstallmentActivity; the record's amount follows their sum. RESULT_OK once the server has
 * taken a change.
 */
class PaymentsInstallmentsActivity : BaseActivity(), FeeRecordMvpView, InstalmentAdapter.OnInstalmentActionListener {

    @Inject
    lateinit var presenter: FeeRecordMvpPresenter<FeeRecordMvpView>
    lateinit var binding: ActivityPaymentsInstallmentsBinding

    /**
     * Throws if read before onCreate has set the record; every use comes after
     * presenter.setFeeRecord.
     */
    private val feeRecord: FeeRecord get() = presenter.getFeeRecord()!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentsInstallmentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val record = intent.getParcelableExtra<FeeRecord>("param_fee_record")
        // Without a record there is nothing to show, so the screen closes before injection;
        // onDestroy checks isInitialized for this path.
        if (record == null) {
            showMessage(R.string.loading_error)
            finish()
            return
        }
        activityComponent.inject(this)
        presenter.attachView(this)
        presenter.setFeeRecord(record)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.rvInstalments.layoutManager = LinearLayoutManager(this)
        binding.btnAddInstalment.setOnClickListener { openInstalment(null, -1) }
        // Reads feeRecord.id at click time, so a record swapped in by openCreatedRecord is judged
        // by its own id.
        binding.btnSave.setOnClickListener { if (feeRecord.id == -1) presenter.createFeeRecord(presenter.caretakerTutorId) else presenter.updateFeeRecord(presenter.caretakerTutorId) }
        // A new record is drawn from the extra as passed; a stored one is fetched first.
        if (record.id == -1) refreshFeeRecord() else presenter.fetchFeeRecord(presenter.caretakerTutorId)
    }

    override fun refreshFeeRecord() {
        // Hands the record's current list to the presenter so its amounts, such as the due amount
        // below, use the same instalments.
        presenter.setInstalments(feeRecord.instalments)
        supportActionBar?.title = feeRecord.name
        binding.tvDueAmount.text = getString(R.string.due_amount_x, CurrencyFormatter.getInstance().formatAmount(presenter.getDueAmount().toString()))
        // A new adapter is built on every refresh, so edits made to the list show without
        // item-level notifies.
        binding.rvInstalments.adapter = InstalmentAdapter(this, feeRecord.instalments, feeRecord.taxType, presenter.taxRate, true).also { it.setListener(this) }
        binding.tvEmpty.visibility = View.GONE
        // Rebuilds the menu, so the delete option appears once the record has an id other than -1.
        invalidateOptionsMenu()
    }

    /** The tax rate arrived after the rows were drawn with an unknown one. */
    override fun onTaxRateUpdated() = refreshFeeRecord()

    override fun showEmptyState() {
        binding.tvEmpty.visibility = View.VISIBLE
    }

    override fun closeScreen() {
        setResult(RESULT_OK)
        finish()
    }

    override fun openCreatedRecord(feeRecord: FeeRecord) {
        showMessage(R.string.record_created_successfully)
        // RESULT_OK is set now, since the record exists on the server even if the user leaves
        // without further saves.
        setResult(RESULT_OK)
        presenter.setFeeRecord(feeRecord)
        refreshFeeRecord()
    }

    private fun openInstalment(instalment: FeeRecordInstalment?, position: Int) {
        val intent = Intent(this, AddEditInstallmentActivity::class.java)
            .putExtra("param_tax_type", AppConstants.TaxType.valueOfTax(feeRecord.taxType))
            .putExtra("param_tax_amount", presenter.taxRate)
            .putExtra("param_fee_record_doj", feeRecord.dateOfJoining)
            .putExtra("PARAM_IS_EZ_EMI_AVAILABLE", feeRecord.ezEMIActive)
        // Only an edit carries the instalment and its position; a new one is sent without them.
        if (instalment != null) intent.putExtra("param_instalment", instalment).putExtra("param_list_pos", position)
        startActivityForResult(intent, REQUEST_INSTALMENT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with no instalment in their data end here, before the request code is checked.
        val instalment = data?.getParcelableExtra<FeeRecordInstalment>("param_instalment") ?: return
        if (requestCode != REQUEST_INSTALMENT) return
        when (resultCode) {
            RESULT_NEW_INSTALMENT -> feeRecord.instalments.add(instalment)
            // Replaces the row at the position sent out in openInstalment; a missing position
            // falls back to 0.
            RESULT_EDITED_INSTALMENT -> feeRecord.instalments[data.getIntExtra("param_list_pos", 0)] = instalment
            else -> return
        }
        // The record's amount is recomputed from all rows, e.g. rows of 500.0 and 700.0 give
        // 1200.0; this stays local until Save.
        feeRecord.discountedAmount = feeRecord.instalments.sumOf { it.discountedAmount }
        refreshFeeRecord()
    }

    override fun onInstalmentClick(position: Int, instalment: FeeRecordInstalment) = openInstalment(instalment, position)

    override fun onEditClick(position: Int, instalment: FeeRecordInstalment) = openInstalment(instalment, position)

    override fun onRemarksClick(remarks: String?) = showMessage(remarks)

    override fun onReceiptClick(position: Int, instalment: FeeRecordInstalment) = showMessage(R.string.receipt_not_available_currently)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Elvis binds tighter than ==, so a missing record counts as -1; new records get no menu
        // and so no delete.
        if (presenter.getFeeRecord()?.id ?: -1 == -1) return false
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).setTitle(R.string.delete)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.option_1 -> confirmDelete()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun confirmDelete() {
        val dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.delete_fee_record), null)
        dialog.setListener(object : ConfirmDialogListener {
            // Deletion happens only after the dialog is confirmed; cancel does nothing.
            override fun onConfirm() = presenter.deleteFeeRecord(presenter.caretakerTutorId)
            override fun onCancel() {}
        })
        dialog.show(supportFragmentManager, CommonMessageDialog.TAG)
    }

    override fun onDestroy() {
        // Guards the early finish in onCreate, where the presenter was never injected.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_INSTALMENT = 4410
        /** AddEditInstallmentActivity's result codes. */
        private const val RESULT_NEW_INSTALMENT = 3630
        private const val RESULT_EDITED_INSTALMENT = 3631
    }
}
