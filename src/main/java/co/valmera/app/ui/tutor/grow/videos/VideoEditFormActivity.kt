/*
 * Builds one text box per template field, checks that none is blank, then sends the values through
 * GrowVideoPlayViewModel.createVideo and reacts to createdLiveData. The form travels as Gson JSON
 * in the intent; createIntent writes it and onCreate reads it back. The category type comes in as
 * a separate extra and goes into the request body. On success the saved-videos screen is brought
 * up and this one finishes; any other status shows the error.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel.VideoTemplateFormModel
import co.valmera.app.databinding.ActivityVideoEditFormBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import com.google.gson.Gson
import com.google.gson.JsonObject

/** Fills a grow video template's form and makes the video from it; the new video joins the tutor's saved videos. */
class VideoEditFormActivity : BaseActivity() {

    companion object {
        /**
         * Turns the form into JSON so the whole model fits in one string extra; onCreate reads
         * these same keys back.
         */
        fun createIntent(context: Context, form: VideoTemplateFormModel, isEdit: Boolean, categoryType: String?): Intent =
            Intent(context, VideoEditFormActivity::class.java)
                .putExtra("PARAM_FORM", Gson().toJson(form))
                .putExtra("PARAM_IS_EDIT", isEdit)
                .putExtra("PARAM_CATEGORY_TYPE", categoryType)
    }

    private lateinit var binding: ActivityVideoEditFormBinding
    private lateinit var viewModel: GrowVideoPlayViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoEditFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Gson returns null for a missing extra, and in that case the activity finishes before the
        // view model or any field is set up.
        val form = Gson().fromJson(intent.getStringExtra("PARAM_FORM"), VideoTemplateFormModel::class.java) ?: return finish()
        supportActionBar?.title = form.templateName
        viewModel = ViewModelProvider(this, viewModelFactory)[GrowVideoPlayViewModel::class.java]

        // inputs keeps the order of form.fields, so index i in one matches index i in the other;
        // the click check and the body builder both rely on that.
        val inputs = form.fields.orEmpty().map { field ->
            EditText(this).apply {
                hint = field.label
                setText(field.value)
                binding.layoutFields.addView(this)
            }
        }
        binding.btnCreate.setOnClickListener {
            // Only the first blank field is found; that box alone gets the error and nothing is
            // sent.
            val empty = form.fields.orEmpty().indices.firstOrNull { inputs[it].text.isNullOrBlank() }
            if (empty != null) {
                inputs[empty].error = getString(R.string.field_cant_be_empty)
                return@setOnClickListener
            }
            val body = JsonObject().apply {
                addProperty("batchCode", form.batchCode)
                addProperty("courseId", form.courseId)
                addProperty("categoryType", intent.getStringExtra("PARAM_CATEGORY_TYPE"))
                // Each field's key maps to the text now in its box, not to the value it was filled
                // with.
                add("fields", JsonObject().apply { form.fields.forEachIndexed { i, f -> addProperty(f.key, inputs[i].text.toString()) } })
            }
            viewModel.createVideo(form.templateId, body)
        }
        // Any status other than LOADING and SUCCESS falls to the else branch, which shows the
        // error's message, and that message may be null.
        viewModel.createdLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showToast(R.string.video_created)
                    // If a MyVideosActivity is already in the task, CLEAR_TOP closes the screens
                    // above it rather than stacking them on top.
                    startActivity(Intent(this, MyVideosActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
                else -> {
                    hideLoading()
                    onError(it.error?.localizedMessage)
                }
            }
        }
    }

    /**
     * The toolbar's up arrow behaves like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
