/*
 * The screen offers two buttons. Each one sets its own result code and closes, leaving the
 * follow-up action to whatever started this screen.
 */
package co.valmera.app.ui.tutor.batchdetails.settings

import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.databinding.ActivityBatchPageBinding
import co.valmera.app.ui.base.BaseActivity

/** A batch's settings: from here the tutor opens its timings or edits the batch (result codes the batch reads). */
class BatchSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchPageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.batch_settings)
        binding.btnPageAction.setText(R.string.batch_timings)
        // The result has to be set before finish, because it is delivered when the activity
        // closes.
        binding.btnPageAction.setOnClickListener { setResult(RESULT_OPEN_TIMINGS); finish() }
        binding.btnPageSecond.visibility = View.VISIBLE
        binding.btnPageSecond.setText(R.string.edit_batch)
        binding.btnPageSecond.setOnClickListener { setResult(RESULT_EDIT_BATCH); finish() }
    }

    companion object {
        /**
         * The caller has to compare against these same values.
         */
        private const val RESULT_OPEN_TIMINGS = 12321
        private const val RESULT_EDIT_BATCH = 12326
    }
}
