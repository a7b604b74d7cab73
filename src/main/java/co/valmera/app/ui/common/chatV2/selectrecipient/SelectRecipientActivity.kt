/*
 * Loads the organisation's users once, lists those whose name matches the search, and keeps the
 * picks in selected by user id across searches. Next either adds the picks to an existing group
 * and finishes with a result, or opens the group screen with the picks and any name typed so far.
 * That screen can hand the picks and name back edited, or report the group made, which closes this
 * screen too. shown is the filtered list the rows index into, while selected outlives every
 * filter.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.widget.doAfterTextChanged
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.databinding.ActivitySelectRecipientBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.utils.AppConstants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * The recipient picker: the organisation's people, searchable, to pick for a new group chat (then named on the
 * group screen) or, with extra_type "update_group_chat", to add to the group PARAM_CONVERSATION_ID.
 */
class SelectRecipientActivity : BaseActivity() {

    private lateinit var binding: ActivitySelectRecipientBinding
    private val disposables = CompositeDisposable()
    private val users = ArrayList<ChatUser>()
    /**
     * Row positions match indexes in this list, so a clicked position must be read from here, not
     * from users.
     */
    private val shown = ArrayList<ChatUser>()
    /**
     * Keyed by user id; a var because the group screen can hand back a whole new map.
     */
    private var selected = HashMap<Int, ChatUser>()
    private var groupName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectRecipientBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra("extra_title") ?: getString(R.string.label_select_members)
        binding.lvRecipients.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        binding.lvRecipients.setOnItemClickListener { _, _, position, _ ->
            val user = shown[position]
            // A toggle: remove returns the earlier entry when the user was picked, and returns
            // null otherwise, in which case the user is added.
            if (selected.remove(user.userId) == null) selected[user.userId] = user
        }
        binding.etSearch.doAfterTextChanged { showUsers() }
        binding.btnNext.setOnClickListener { onNextClick() }
        disposables.add((application as ValmeraApplication).dataManager.getOrgUsers()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                response.getAsJsonArray("data")?.forEach {
                    val user = it.asJsonObject
                    // The role string must match a UserRole constant's name exactly, because
                    // valueOf looks it up by name.
                    users.add(ChatUser(user.get("id").asInt, AppConstants.UserRole.valueOf(user.get("role").asString).value,
                        user.get("name").asString))
                }
                // The list is first drawn here, once users arrive; until then it stays empty.
                showUsers()
            }, { showError(R.string.api_default_error) }))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /** The people whose name holds the search text, with the picked ones checked. */
    private fun showUsers() {
        val query = binding.etSearch.text.toString().trim().lowercase(Locale.ROOT)
        shown.clear()
        shown.addAll(users.filter { it.name.lowercase(Locale.ROOT).contains(query) })
        // A new adapter for each search, after which the check marks are restored from selected,
        // because ListView checks belong to positions and positions change with the filter.
        binding.lvRecipients.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, shown.map { it.name })
        shown.forEachIndexed { i, user -> binding.lvRecipients.setItemChecked(i, selected.containsKey(user.userId)) }
    }

    private fun onNextClick() {
        if (selected.isEmpty()) {
            showError(R.string.select_at_least_one_member)
            return
        }
        val conversationId = intent.getStringExtra(CreateGroupActivity.PARAM_CONVERSATION_ID)
        // Adding to a group needs both the type and a conversation id; without either, Next
        // creates a new group instead.
        if (intent.getStringExtra("extra_type") == "update_group_chat" && conversationId != null) {
            disposables.add((application as ValmeraApplication).dataManager.addParticipants(conversationId, selected.keys.toList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // extra_result_intent 1 is the same value this screen reads from the group
                    // screen as the sign that it is done.
                    setResult(RESULT_OK, Intent().putExtra("extra_result_intent", 1))
                    finish()
                }, { showError(R.string.api_default_error) }))
        } else {
            startActivityForResult(Intent(this, CreateGroupActivity::class.java)
                .putExtra(CreateGroupActivity.PARAM_UI_TYPE, 1)
                .putExtra(CreateGroupActivity.PARAM_PARTICIPANT_LIST, selected)
                .putExtra(CreateGroupActivity.PARAM_GROUP_NAME, groupName), REQUEST_CODE_CREATE_GROUP)
        }
    }

    /** The group screen hands back the picked people and typed name to change them, or says the group was made. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_CREATE_GROUP || resultCode != RESULT_OK || data == null) return
        if (data.getIntExtra("extra_result_intent", 0) == 1) {
            finish()
            return
        }
        @Suppress("UNCHECKED_CAST")
        (data.getSerializableExtra("extra_selected_items") as? HashMap<Int, ChatUser>)?.let { selected = it }
        groupName = data.getStringExtra(CreateGroupActivity.PARAM_GROUP_NAME)
        showUsers()
    }

    companion object {
        const val REQUEST_CODE_CREATE_GROUP = 101
    }
}
