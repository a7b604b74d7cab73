/*
 * Chooses between editing and creating from the intent, then sends the trimmed text as the
 * description field of a JSON body. One send path serves both cases: an edit needs the notice's id
 * and a new announcement needs the batch code. The request runs on the io scheduler and its result
 * is handled on the main thread.
 */
package co.valmera.app.ui.tutor.composemessage

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.databinding.ActivityCreateMessageBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Writes a batch announcement: a new one (PARAM_BATCH_CODE) or, with param_message_type type_announcement_edit, the
 * text of PARAM_NOTICE. On success the batch's announcement list is told through the announcement broadcast.
 */
class CreateMessageActivity : BaseActivity() {

    private lateinit var binding: ActivityCreateMessageBinding
    private val disposables = CompositeDisposable()
    private var notice: NoticeHistoryItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.new_announcement)
        if (intent.getStringExtra("param_message_type") == "type_announcement_edit") {
            // Only a parcelled notice here turns send into an edit; otherwise a new announcement
            // is created.
            notice = intent.getParcelableExtra("PARAM_NOTICE")
            supportActionBar?.setTitle(R.string.edit_announcement)
            binding.etMessage.setText(notice?.description)
        }
        binding.btnSend.setOnClickListener { send() }
    }

    private fun send() {
        val text = binding.etMessage.text.toString().trim()
        // Text made only of spaces counts as empty after trim, so no request is made.
        if (text.isEmpty()) {
            showError(R.string.empty_announcement_desc)
            return
        }
        val dataManager = (application as ValmeraApplication).dataManager
        val body = JsonObject().apply { addProperty("description", text) }
        // A loaded notice is edited by its id; otherwise the batch code from the intent says where
        // to create the announcement.
        val call = notice?.let { dataManager.editNotice(it.id, body) }
            ?: dataManager.createNotice(intent.getStringExtra("PARAM_BATCH_CODE"), body)
        showLoading()
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ finishSaved(R.string.announcement_sent, "announcement_broadcast_event") }, { hideLoading(); onError(it.message) }))
    }

    override fun onDestroy() {
        // Disposing on destroy keeps a late reply from reaching a closed screen.
        disposables.clear()
        super.onDestroy()
    }
}
