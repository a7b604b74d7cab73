/*
 * Saving runs in three steps on the main thread: saveHomework shows the loader, upload sends the
 * form's local files one at a time, and send posts the finished detail as JSON. The form fragment
 * holds the shared state. Each upload writes its url onto the form's attachments, and those
 * attachments are copied onto the detail only after every upload is done, so send must run last.
 * Only the final create or update call is kept in disposables.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.createupdate

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.ActivityCreateBatchBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.FileUploadTask
import co.valmera.app.utils.UploadCallback
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Hosts the homework form (HomeworkCreateUpdateFragment, with the same extras as its arguments) and saves what it
 * hands over: the form's files not yet uploaded go up first, then the homework is created for PARAM_BATCH_CODE or,
 * in edit mode, updated. On success the batch screen's homework page is told through the API_CREATE_TUTOR_HW
 * broadcast.
 */
class HomeworkCreateUpdateActivity : BaseActivity(), HomeworkCreateUpdateFragment.OnHomeworkActionListener {

    private lateinit var binding: ActivityCreateBatchBinding
    private val disposables = CompositeDisposable()
    private var form: HomeworkCreateUpdateFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateBatchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        val edit = intent.getBooleanExtra("PARAM_EDIT", false)
        supportActionBar?.setTitle(if (edit) R.string.edit_homework else R.string.create_homework)
        // After recreation the existing form is found by its tag and reused, so a second form is
        // never added on top of it.
        form = supportFragmentManager.findFragmentByTag(HomeworkCreateUpdateFragment.TAG) as? HomeworkCreateUpdateFragment
        if (form == null) {
            val fragment = HomeworkCreateUpdateFragment.create(intent.getParcelableExtra("PARAM_HOMEWORK"),
                intent.getStringExtra("PARAM_BATCH_CODE"), edit, intent.getIntExtra("PARAM_TOTAL_STUDENTS", 0),
                intent.getIntExtra("PARAM_BATCH_ID", 0))
            // commitNow attaches the fragment before onCreate returns, so form is ready for
            // saveHomework and for forwarded picker results.
            supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment, HomeworkCreateUpdateFragment.TAG).commitNow()
            form = fragment
        }
    }

    /** The file pickers answer this activity, which started them; the form reads what was picked. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request codes 233 and 234 are passed to the form; every other result stops here.
        if (requestCode == 233 || requestCode == 234) form?.onActivityResult(requestCode, resultCode, data)
    }

    override fun saveHomework(assignmentDetail: AssignmentDetail) {
        // Without an attached form there is nothing to upload or send, so the save request is
        // dropped.
        val form = form ?: return
        showLoading()
        // The paths are copied because upload removes from the list as it goes; two paths give two
        // uploads, then the lambda runs.
        upload(ArrayList(form.allAttachmentPaths), form) {
            // This is assigned after the uploads so the attachments carry the urls written in
            // onSuccess.
            assignmentDetail.attachments = form.allAttachments
            send(assignmentDetail)
        }
    }

    /** Uploads the files one after another, putting each stored url on the form's attachment, then runs [done]. */
    private fun upload(paths: ArrayList<String>, form: HomeworkCreateUpdateFragment, done: () -> Unit) {
        // An empty list ends the recursion. done runs on the last call, or at once when there are
        // no files.
        val path = paths.removeFirstOrNull() ?: return done()
        val task = FileUploadTask(File(path), (application as ValmeraApplication).dataManager)
        task.setUploadCallback(object : UploadCallback {
            override fun onProgress(progress: Long) {}

            override fun onSuccess(attachment: Attachment) {
                // Every attachment with this local path gets the url, not just the first match.
                form.allAttachments.filter { it.localPath == path }.forEach {
                    it.url = attachment.url
                    // A name that is already set is kept; only a missing name falls back to the
                    // file's own name.
                    it.fileName = it.fileName ?: File(path).name
                    it.isUploaded = 1
                    form.refreshAttachment(it)
                }
                // The next file starts only after this one succeeds, so uploads never overlap.
                upload(paths, form, done)
            }

            override fun onError(exception: Exception) {
                // An error ends the chain: the remaining files are not tried and send never runs.
                hideLoading()
                showToast(R.string.api_default_error)
            }
        })
        task.execute()
    }

    private fun send(detail: AssignmentDetail) {
        val dataManager = (application as ValmeraApplication).dataManager
        val body = Gson().toJsonTree(detail).asJsonObject
        // The same PARAM_EDIT extra that chose the title decides between update by the detail's id
        // and create under the batch code.
        val call = if (intent.getBooleanExtra("PARAM_EDIT", false)) dataManager.updateHomework(detail.id, body)
        else dataManager.createHomework(intent.getStringExtra("PARAM_BATCH_CODE"), body)
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ finishSaved(R.string.homework_saved, "API_CREATE_TUTOR_HW") }, { hideLoading(); onError(it.message) }))
    }

    override fun onDestroy() {
        // Clearing disposes the pending save call, so its callbacks do not reach a destroyed
        // activity.
        disposables.clear()
        super.onDestroy()
    }
}
