/*
 * Loads the batches or courses for a template and lists them by name. On a tap it asks the view
 * model for the template's form for that entry. Both answers come through the view model's
 * LiveData, observed before the first request. A form that arrives opens the edit form screen with
 * the category type passed in. A missing template id closes the screen at once.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.databinding.ActivityRecipientDetailsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayViewModel
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity

/**
 * Picks the batch or course ("batch" / "course") a grow video template is made for, then opens the template's form
 * filled for it.
 */
class RecipientDetailsActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, templateId: String, type: String, categoryType: String?): Intent =
            Intent(context, RecipientDetailsActivity::class.java)
                .putExtra("PARAM_TEMPLATE_ID", templateId)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_CATEGORY_TYPE", categoryType)
    }

    private lateinit var binding: ActivityRecipientDetailsBinding
    private lateinit var viewModel: GrowVideoPlayViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecipientDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // finish returns Unit, so this ends onCreate with no view model and no observers.
        val templateId = intent.getStringExtra("PARAM_TEMPLATE_ID") ?: return finish()
        // Only "batch" picks batches; any other type, or none, is handled as a course.
        val isBatch = intent.getStringExtra("PARAM_TYPE") == "batch"
        supportActionBar?.setTitle(if (isBatch) R.string.select_batch else R.string.select_course)
        viewModel = ViewModelProvider(this, viewModelFactory)[GrowVideoPlayViewModel::class.java]

        viewModel.recipientsLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    val recipients = it.data.orEmpty()
                    // The list is rebuilt on each success, and the click listener reads the
                    // recipients of that same answer.
                    binding.listRecipients.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, recipients.map { r -> r.name })
                    binding.listRecipients.setOnItemClickListener { _, _, position, _ ->
                        val id = recipients[position].id.toString()
                        // The id goes in the batch slot or the course slot, with the other slot
                        // null.
                        viewModel.fetchTemplateForm(templateId, if (isBatch) id else null, if (isBatch) null else id)
                    }
                }
                else -> {
                    // Every status other than loading and success lands here.
                    hideLoading()
                    onError(it.error?.localizedMessage)
                }
            }
        }
        viewModel.templateFormLiveData.observe(this) {
            // A success without a form opens nothing, and loading is ignored.
            if (it.status == ResourceStatus.SUCCESS) it.data?.videoTemplateFormModel?.let { form ->
                startActivity(VideoEditFormActivity.createIntent(this, form, false, intent.getStringExtra("PARAM_CATEGORY_TYPE")))
            } else if (it.status == ResourceStatus.ERROR) onError(it.error?.localizedMessage)
        }
        // Sends the normalized type, so an unknown type asks for courses.
        viewModel.fetchRecipients(templateId, if (isBatch) "batch" else "course")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
