package co.valmera.app.ui.tutor.createbatch.batchupdate

import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.databinding.ActivityUpdateBatchBinding
import co.valmera.app.ui.base.BaseActivity

/**
 * The batch's details screen, opened to fill in what a batch lacks. Done returns result 12311 with the batch in
 * param_batch_details, which tells the opener to load the batch's details again.
 */
class UpdateBatchActivity : BaseActivity() {

    private lateinit var binding: ActivityUpdateBatchBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateBatchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val batch = intent.getParcelableExtra<BatchBaseModel>("param_batch_details")
        binding.tvBatchName.text = batch?.name
        binding.btnDone.setOnClickListener {
            setResult(12311, Intent().putExtra("param_batch_details", batch))
            finish()
        }
    }
}
