/*
 * Lists a batch's class timings, loaded through BatchDetailsViewModel from the batch code and id
 * in the launching intent. A tutor can open the add-class screen or the update-class screen from
 * here. Both screens get this activity's intent extras and share one request code. When either
 * returns RESULT_OK, its data becomes this activity's result and the timings are fetched again; a
 * successful fetch replaces the list adapter.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import co.valmera.app.R
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.databinding.ActivityBatchPageBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsViewModel
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity

/** A batch's class timings; a tutor with edit rights (PARAM_HAS_EDIT_PERM 1) adds a class to it or edits one. */
open class BatchTimingActivity : BaseActivity() {

    private lateinit var binding: ActivityBatchPageBinding
    private lateinit var viewModel: BatchDetailsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchPageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.batch_timings)
        binding.tvPageText.text = intent.getStringExtra("PARAM_BATCH_NAME")
        // Any value other than 1, including a missing extra, turns off both the button and taps on
        // rows.
        val canEdit = intent.getIntExtra("PARAM_HAS_EDIT_PERM", 0) == 1
        binding.btnPageAction.setText(R.string.add_class)
        binding.btnPageAction.isEnabled = canEdit
        binding.btnPageAction.setOnClickListener {
            startActivityForResult(Intent(this, CreateClassActivity::class.java).putExtras(intent), REQUEST_ADD_CLASS)
        }
        // Without edit rights a tap does nothing. With them, the tapped Timing is added as
        // PARAM_TIMING on top of the forwarded extras.
        binding.lvItems.setOnItemClickListener { parent, _, position, _ ->
            if (canEdit) startActivityForResult(Intent(this, UpdateClassActivity::class.java).putExtras(intent)
                .putExtra("PARAM_TIMING", parent.getItemAtPosition(position) as Timing), REQUEST_ADD_CLASS)
        }
        viewModel = ViewModelProvider(this, viewModelFactory)[BatchDetailsViewModel::class.java]
        viewModel.batchDetails().observe(this) {
            // ArrayAdapter with simple_list_item_1 shows each Timing through its toString. Null
            // data or null timings give an empty list, and the loading status is ignored.
            if (it.status == ResourceStatus.SUCCESS) binding.lvItems.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, it.data?.timings.orEmpty())
            else if (it.status == ResourceStatus.ERROR) onError(it.error?.message)
        }
        loadTimings()
    }

    private fun loadTimings() =
        viewModel.fetchBatchDetails(intent.getStringExtra("PARAM_BATCH_CODE"), intent.getIntExtra("PARAM_BATCH_ID", 0).toString())

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ADD_CLASS && resultCode == RESULT_OK) {
            // Passes the child's result up to whoever started this activity before reloading.
            setResult(RESULT_OK, data)
            loadTimings()
        }
    }

    companion object {
        private const val REQUEST_ADD_CLASS = 1234
    }
}
