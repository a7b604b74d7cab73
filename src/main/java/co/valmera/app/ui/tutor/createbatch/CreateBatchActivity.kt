package co.valmera.app.ui.tutor.createbatch

import android.content.Intent
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.databinding.ActivityBatchPageBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** Edits a batch (param_batch_details): its name. Returns RESULT_OK with PARAM_BATCH_CODE. */
class CreateBatchActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchPageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.edit_batch)
        val batch = intent.getParcelableExtra<BatchList>("param_batch_details")
        if (batch == null) {
            showError(R.string.error_in_displaying_batch)
            finish()
            return
        }
        binding.etPageInput.visibility = View.VISIBLE
        binding.etPageInput.hint = getString(R.string.batch_name)
        binding.etPageInput.setText(batch.name)
        binding.btnPageAction.setText(R.string.done)
        binding.btnPageAction.setOnClickListener {
            val name = binding.etPageInput.text.toString().trim()
            if (name.length < 3) {
                showError(R.string.batch_name_at_least_3_char)
                return@setOnClickListener
            }
            showLoading()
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

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
