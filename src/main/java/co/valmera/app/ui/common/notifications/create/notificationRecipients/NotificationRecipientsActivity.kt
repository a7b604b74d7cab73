/*
 * Lets the sender pick recipients: the app-downloads box, plus one box per batch from the server.
 * The incoming extras set the starting state. The batch boxes are built as the list arrives and
 * kept paired with their models, and Done reads these pairs back into the result intent. Up or
 * back ends the screen with no result set.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.databinding.ActivityNotificationRecipientsBinding
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks who a notification goes to: every app user, and/or batches (all of them, or some). The choice comes back as
 * PARAM_APP_DOWNLOADS_OBJECT, PARAM_SELECTED_BATCHES_ARRAY, PARAM_UNSELECTED_BATCHES_ARRAY and PARAM_ALL_BATCHES_SELECTED.
 */
class NotificationRecipientsActivity : BaseActivity() {

    private lateinit var binding: ActivityNotificationRecipientsBinding
    private val disposables = CompositeDisposable()
    /**
     * Each batch model sits beside its checkbox, in server order. The list stays empty until the
     * server answers.
     */
    private val batches = ArrayList<Pair<RecipientModel, CheckBox>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationRecipientsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.select_recipients)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Any earlier app-downloads choice checks the box, whatever its value.
        binding.cbAppDownloads.isChecked = intent.hasExtra("PARAM_APP_DOWNLOADS_OBJECT")
        binding.cbAllBatches.isChecked = intent.getIntExtra("PARAM_ALL_BATCHES_SELECTED", -1) == 1
        // Attached after the starting state is set, so restoring that state does not run it.
        // Checking or unchecking this box sets every batch box, while a single batch box never
        // changes it.
        binding.cbAllBatches.setOnCheckedChangeListener { _, checked -> batches.forEach { it.second.isChecked = checked } }
        binding.btnDone.setOnClickListener { done() }
        loadBatches()
    }

    private fun loadBatches() {
        // The batches chosen before, matched to the server list by value against batchId.
        val chosen = intent.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY").orEmpty().map { it.value }
        disposables.add((application as ValmeraApplication).dataManager.getBatchList(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                for (batch in response.data.orEmpty()) {
                    val box = CheckBox(this).apply {
                        text = batch.name
                        // With all batches on, every box starts checked regardless of the earlier
                        // list.
                        isChecked = binding.cbAllBatches.isChecked || batch.batchId in chosen
                    }
                    binding.llBatches.addView(box)
                    batches.add(RecipientModel(batch.name, batch.batchId) to box)
                }
            }, { showError(R.string.api_default_error) }))
    }

    private fun done() {
        // Pressing Done before the list arrives gives empty lists.
        val selected = ArrayList(batches.filter { it.second.isChecked }.map { it.first })
        val unselected = ArrayList(batches.filter { !it.second.isChecked }.map { it.first })
        val all = binding.cbAllBatches.isChecked
        val result = Intent()
            .putExtra("PARAM_SELECTED_BATCHES_ARRAY", selected)
            .putExtra("PARAM_ALL_BATCHES_SELECTED", if (all) 1 else 0)
        // The unselected list goes back only when all batches are on. For example, all on with two
        // of five boxes cleared returns three selected and two unselected.
        if (all) result.putExtra("PARAM_UNSELECTED_BATCHES_ARRAY", unselected)
        if (binding.cbAppDownloads.isChecked) {
            // App downloads go back as one model with value 1.
            result.putExtra("PARAM_APP_DOWNLOADS_OBJECT", RecipientModel(getString(R.string.app_downloads), 1))
        }
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposed before super, so a pending batch list no longer adds views to a finishing
        // screen.
        disposables.dispose()
        super.onDestroy()
    }
}
