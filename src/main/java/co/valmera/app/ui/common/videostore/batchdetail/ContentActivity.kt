package co.valmera.app.ui.common.videostore.batchdetail

import android.os.Bundle
import co.valmera.app.databinding.ActivityOnlineBatchDetailBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.CurrencyFormatter

/** A batch of a store course not bought yet (PARAM_BATCH_CODE, PARAM_TITLE), with the course's price. */
class ContentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOnlineBatchDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.getStringExtra("PARAM_BATCH_CODE") == null) return finish()
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = intent.getStringExtra("PARAM_TITLE")
        binding.tvPrice.text = CurrencyFormatter.getInstance().formatPrice(intent.getFloatExtra("PARAM_DISPLAY_AMOUNT", 0f).toString())
    }
}
