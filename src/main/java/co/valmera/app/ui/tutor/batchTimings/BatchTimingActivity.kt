package co.valmera.app.ui.tutor.batchTimings

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.databinding.ActivityBatchPageBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createclass.CreateClassActivity

/** A batch's class timings; a tutor with edit rights (PARAM_HAS_EDIT_PERM 1) adds a class to it. */
open class BatchTimingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchPageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.batch_timings)
        binding.tvPageText.text = intent.getStringExtra("PARAM_BATCH_NAME")
        binding.btnPageAction.setText(R.string.add_class)
        binding.btnPageAction.isEnabled = intent.getIntExtra("PARAM_HAS_EDIT_PERM", 0) == 1
        binding.btnPageAction.setOnClickListener {
            startActivityForResult(Intent(this, CreateClassActivity::class.java).putExtras(intent), REQUEST_ADD_CLASS)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ADD_CLASS && resultCode == RESULT_OK) setResult(RESULT_OK, data)
    }

    companion object {
        private const val REQUEST_ADD_CLASS = 1234
    }
}
