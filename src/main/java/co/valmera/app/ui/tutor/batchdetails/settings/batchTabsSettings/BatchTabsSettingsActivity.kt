/*
 * The screen shows the batch code as the toolbar subtitle under the batch tabs title.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.databinding.ActivityBatchTabsSettingsBinding
import co.valmera.app.ui.base.BaseActivity

/** The tab settings of the batch named by PARAM_BATCH_CODE; closes without one. */
class BatchTabsSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchTabsSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without the extra, the screen closes before the toolbar is set.
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE") ?: return finish()
        binding.toolbar.title = getString(R.string.batch_tabs)
        binding.toolbar.subtitle = batchCode
    }
}
