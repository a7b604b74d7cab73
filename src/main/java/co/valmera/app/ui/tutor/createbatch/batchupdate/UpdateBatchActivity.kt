/*
 * The Done click turns the subjects field into a JSON array, refuses an empty one, and sends it
 * with the batch's name as one update. The screen closes only on success; an error leaves it open
 * for another try.
 */
package co.valmera.app.ui.tutor.createbatch.batchupdate

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.databinding.ActivityUpdateBatchBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The batch's details screen, opened to fill in what a batch lacks: the subjects it teaches (comma-separated names),
 * saved on the batch. Done returns result 12311 with the batch in param_batch_details, which tells the opener to load
 * the batch's details again.
 */
class UpdateBatchActivity : BaseActivity() {

    lateinit var binding: ActivityUpdateBatchBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateBatchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val batch = intent.getParcelableExtra<BatchBaseModel>("param_batch_details")
        binding.tvBatchName.text = batch?.name
        binding.btnDone.setOnClickListener {
            val subjects = JsonArray()
            // 'Maths, , Physics ,' becomes Maths and Physics: parts are trimmed and blanks are
            // dropped.
            binding.etSubjects.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { subjects.add(it) }
            if (subjects.size() == 0) {
                showToast(R.string.enter_batch_subjects)
                return@setOnClickListener
            }
            // The name is sent again with the subjects, and it is null when no batch was passed.
            val body = JsonObject().apply { addProperty("name", batch?.name); add("subjects", subjects) }
            showLoading()
            disposables.add(baseApplication.dataManager.updateBatch(batch?.batchCode, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    // Hands back the batch as it was received, not the server's answer.
                    setResult(12311, Intent().putExtra("param_batch_details", batch))
                    finish()
                }, { hideLoading(); showError(it.message) }))
        }
    }

    override fun onDestroy() {
        // Disposing ends pending calls and makes the container reject later additions.
        disposables.dispose()
        super.onDestroy()
    }
}
