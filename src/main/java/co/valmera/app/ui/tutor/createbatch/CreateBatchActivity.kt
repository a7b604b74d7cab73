/*
 * One text field and one button serve both modes. The click handler checks the name, then either
 * updates the incoming batch or creates a new one. Calls run on the IO scheduler with results on
 * the main thread, and both paths share one CompositeDisposable that onDestroy clears.
 */
package co.valmera.app.ui.tutor.createbatch

import android.content.Intent
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.databinding.ActivityBatchPageBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Edits a batch (param_batch_details): its name. Returns RESULT_OK with PARAM_BATCH_CODE. Given no batch, creates one
 * with the name and opens it.
 */
class CreateBatchActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchPageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // Null puts the screen in create mode; the title, the prefilled text and the button label
        // all follow from it.
        val batch = intent.getParcelableExtra<BatchList>("param_batch_details")
        supportActionBar?.setTitle(if (batch == null) R.string.create_batch else R.string.edit_batch)
        binding.etPageInput.visibility = View.VISIBLE
        binding.etPageInput.hint = getString(R.string.batch_name)
        binding.etPageInput.setText(batch?.name)
        binding.btnPageAction.setText(if (batch == null) R.string.create else R.string.done)
        binding.btnPageAction.setOnClickListener {
            val name = binding.etPageInput.text.toString().trim()
            // The name is trimmed first, so '  ab ' counts as 2 characters and is refused.
            if (name.length < 3) {
                showError(R.string.batch_name_at_least_3_char)
                return@setOnClickListener
            }
            // Each callback below hides the loader, on success or on error.
            showLoading()
            if (batch == null) return@setOnClickListener create(name)
            // Only the name is sent, and the result carries the code from the server's answer.
            disposables.add((application as ValmeraApplication).dataManager
                .updateBatch(batch.batchCode, JsonObject().apply { addProperty("name", name) })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    showToast(R.string.batch_updated)
                    setResult(RESULT_OK, Intent().putExtra("PARAM_BATCH_CODE", it.batchCode))
                    finish()
                }, { hideLoading(); onError(it.message) }))
        }
    }

    private fun create(name: String) {
        disposables.add((application as ValmeraApplication).dataManager.createBatch(JsonObject().apply { addProperty("name", name) })
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                setResult(RESULT_OK, Intent().putExtra("PARAM_BATCH_CODE", it.batchCode))
                // The result is set before the new batch opens, so the opener still receives the
                // code after finish.
                startActivity(Intent(this, BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", it.batchCode))
                finish()
            }, { hideLoading(); onError(it.message) }))
    }

    override fun onDestroy() {
        // Drops pending calls so no callback runs on a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }
}
