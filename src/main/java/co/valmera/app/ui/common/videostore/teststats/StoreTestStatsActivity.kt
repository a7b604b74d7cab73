/*
 * Shows a store test's remaining attempts and, when the test has a solution URL, a button that
 * opens it in the CMS web view. The test arrives as JSON in the intent extra that createIntent
 * writes, so the intent has to be built through createIntent.
 */
package co.valmera.app.ui.common.videostore.teststats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.databinding.ActivityStoreTestStatsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import com.google.gson.Gson

/** A course test's standing for the learner: the attempts left, and its solutions when it has them. */
class StoreTestStatsActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, content: ContentBaseModel): Intent =
            Intent(context, StoreTestStatsActivity::class.java).putExtra("PARAM_CONTENT", Gson().toJson(content))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityStoreTestStatsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // With no extra, Gson returns null for the null string, and the screen closes before
        // anything is shown.
        val content = Gson().fromJson(intent.getStringExtra("PARAM_CONTENT"), ContentBaseModel::class.java) ?: return finish()
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = content.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing count shows as 0 attempts left.
        binding.tvAttempts.text = getString(R.string.attempts_left, content.numberOfAttemptsRemaining ?: 0)
        // An empty or missing URL hides the button, so the click below only runs with a URL set.
        binding.btnSolutions.visibility = if (content.solutionUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.btnSolutions.setOnClickListener {
            startActivity(Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", content.solutionUrl))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
