/*
 * Shows a group chat's members, either to create a new group from a participant map passed in, or
 * to view and manage an existing conversation. The integer uiType extra decides which sections
 * appear and which actions work. onCreate injects the presenter and attaches this view before
 * initViews runs. initViews reads the extras, builds the adapter over selectedParticipants and
 * asks the presenter for the first page, which comes back through showParticipants and the other
 * CreateGroupView callbacks. Picking a member stores selectedUser and opens a bottom sheet whose
 * options are rebuilt on every show. Search text is debounced into fresh fetches, scrolling to the
 * last row loads the next page, and the result sent to the caller depends on uiType and on whether
 * a rename happened.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.utils.AppConstants
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.valmera.app.databinding.ActivityCreateGroupBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.data.model.chatV2.events.GroupCreatedEvent
import co.valmera.app.utils.extensions.setOnSafeClickListener
import co.valmera.app.ui.common.chatV2.groupchat.CreateGroupPresenter
import co.valmera.app.ui.common.chatV2.groupchat.CreateGroupView
import co.valmera.app.ui.common.chatV2.groupchat.ParticipantsAdapter
import co.valmera.app.utils.ErrorLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Serves as both the adapter's Listener and the presenter's view, so member taps and server
 * results both arrive in this class.
 */
class CreateGroupActivity : BaseActivity(), ParticipantsAdapter.Listener, CreateGroupView {
    companion object {
        const val EXTRA_USER_ID = "EXTRA_USER_ID"
        /**
         * Request code for SelectRecipientActivity launches; onActivityResult refetches members
         * only for this code.
         */
        const val REQUEST_CODE_UPDATE_GROUP_CHAT = 102
        const val PARAM_UI_TYPE = "PARAM_UI_TYPE"
        const val PARAM_PARTICIPANT_LIST = "PARAM_PARTICIPANT_LIST"
        const val PARAM_GROUP_NAME = "PARAM_GROUP_NAME"
        const val PARAM_CONVERSATION_ID = "PARAM_CONVERSATION_ID"
        const val PARAM_IS_ADMIN = "PARAM_IS_ADMIN"
        const val PARAM_CAN_ADD_MEMBERS = "PARAM_CAN_ADD_MEMBERS"
        const val PARAM_CAN_DELETE_MEMBERS = "PARAM_CAN_DELETE_MEMBERS"
        const val PARAM_CONVERSATION = "PARAM_CONVERSATION"
        /**
         * Set to true in the back result once the group name has been changed, so the caller can
         * refresh that conversation.
         */
        const val EXT_TO_UPDATE_CONVERSTAION = "EXT_TO_UPDATE_CONVERSTAION"
    }

    /**
     * Toolbar title, also passed to SelectRecipientActivity; starts as the conversation name, or
     * the new-group label for uiType 1.
     */
    private var title: String = ""
    /**
     * Types 2, 3, 5 and 8 finish in initViews when this is null; every fetch and update call is
     * skipped while it is null.
     */
    var conversationId: String? = null
        private set
    /**
     * Member the bottom sheet acts on; showUserOptions sets it just before the sheet opens.
     * Confirm dialogs read it again when accepted, instead of capturing it when tapped.
     */
    var selectedUser: ChatUser? = null
        private set
    var conversation: Conversation? = null
        private set
    /**
     * Filled only for uiType 1 from the participant-list extra. Its Int keys go to createGroup,
     * and the whole map goes back to the caller on back or add-members.
     */
    var participants: HashMap<Int, ChatUser> = HashMap<Int, ChatUser>()
        private set
    private var searchInput: EditText? = null
    /**
     * Carries trimmed search text from the watcher. It is created after the watcher is attached,
     * which works because the watcher reads this field on every change.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    @Inject
    lateinit var presenter: CreateGroupPresenter<CreateGroupView>
    /**
     * Becomes true only after the presenter confirms a rename; onBackPressed then returns
     * EXT_TO_UPDATE_CONVERSTAION.
     */
    private var nameUpdated: Boolean = false
    private lateinit var binding: ActivityCreateGroupBinding
    private var bottomSheetDialog: BottomSheetDialog? = null

    // 0 shows "edit", 1 shows "save"; any other value makes the edit button do nothing
    private var editState: Int = 0
    private var participantsAdapter: ParticipantsAdapter? = null
    /**
     * Tri-state permission flags read from the intent; a missing extra counts as NO, which hides
     * admin-only controls.
     */
    private var isAdmin: Int = AppConstants.TriState.NO.value
    private var canAddMembers: Int = AppConstants.TriState.NO.value
    private var canDeleteMembers: Int = AppConstants.TriState.NO.value
    /**
     * The same list instance the adapter receives, so for uiType 1 it is filled in place and the
     * adapter is notified, rather than the list being replaced.
     */
    private val selectedParticipants: ArrayList<ChatUser> = arrayListOf()
    /**
     * Read from PARAM_UI_TYPE; it stays -1 when the extra is absent, and -1 matches no branch in
     * initViews.
     */
    var uiType: Int = -1
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection and attachView must run before initViews, because initViews calls
        // presenter.fetchParticipants and the results are delivered back through this view.
        injectDependencies()
        initViews()
        setupToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the search stream and releases the debounced subscription created in initViews.
        searchSubject?.onComplete()
        searchDisposable?.let { if (!it.isDisposed) it.dispose() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow goes through onBackPressed, so the same result is set as for the
        // system back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The removed conversation's id is posted on the chat events the chats list reads, and the caller gets RESULT_OK
     * with extra_result_intent set to 1.
     */
    override fun onConversationRemoved(conversationId: String) {
        (application as ValmeraApplication).getSocketEvents()
            .send(GroupCreatedEvent(conversationId))
        Intent().apply {
            putExtra(
                "extra_result_intent",
                1
            )
        }.run { setResult(RESULT_OK, this) }
        finish()
    }


    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initViews() {
        // Without PARAM_UI_TYPE the screen finishes; the bottom sheet is only built when the extra
        // is present.
        if (intent.hasExtra(PARAM_UI_TYPE)) {
            uiType = intent.getIntExtra(PARAM_UI_TYPE, -1)
            conversationId = intent.getStringExtra(PARAM_CONVERSATION_ID)
            isAdmin = intent.getIntExtra(PARAM_IS_ADMIN, AppConstants.TriState.NO.value)
            canAddMembers =
                intent.getIntExtra(PARAM_CAN_ADD_MEMBERS, AppConstants.TriState.NO.value)
            canDeleteMembers =
                intent.getIntExtra(PARAM_CAN_DELETE_MEMBERS, AppConstants.TriState.NO.value)
            if (intent.hasExtra(PARAM_CONVERSATION)) {
                conversation = intent.getParcelableExtra(PARAM_CONVERSATION)
            }
            // A blank or missing conversation name gives an empty title.
            title =
                if (!conversation?.conversationName.isNullOrEmpty()) conversation?.conversationName.toString() else ""
            setupBottomSheet()
        } else {
            finish()
        }
        binding.rvParticipants.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter is given selectedParticipants itself, uiType, and a flag that is true only
        // when PARAM_IS_ADMIN is YES.
        participantsAdapter =
            ParticipantsAdapter(
                this,
                selectedParticipants,
                this,
                uiType,
                isAdmin == AppConstants.TriState.YES.value
            )
        binding.rvParticipants.adapter = participantsAdapter

        // uiType 1 creates a new group; the other types show an existing conversation
        when (uiType) {
            1 -> {
                binding.layoutGroupName.visibility = View.VISIBLE
                binding.layoutMembers.visibility = View.VISIBLE
                // -1 keeps onEditToggleClick inert for a new group, whose name is typed directly
                // into the enabled field.
                editState = -1
                binding.etGroupName.isEnabled = true
                binding.layoutCreateGroup.visibility = View.VISIBLE
                if (intent.hasExtra(PARAM_GROUP_NAME)) {
                    binding.etGroupName.setText(intent.getStringExtra(PARAM_GROUP_NAME))
                }
                binding.tvEdit.visibility = View.GONE
                // The title becomes the new-group label only when an activity context is returned.
                getActivityContext()?.let { title = it.getString(R.string.label_new_group_chat) }
                // The map comes straight from the extra. Its values are copied into the adapter's
                // list and counted in the heading, and no fetch is made for this type.
                participants = intent.getSerializableExtra(
                    PARAM_PARTICIPANT_LIST
                ) as HashMap<Int, ChatUser>
                selectedSetAll(participants)
                participantsAdapter?.notifyDataSetChanged()
                binding.tvParticipantsTitle.text = getString(
                    R.string.selected_participants,
                    selectedParticipants.size
                )
            }

            2 -> {
                if (conversationId != null) {
                    binding.layoutGroupName.visibility = View.VISIBLE
                    binding.etGroupName.setText(title)
                    binding.etGroupName.isEnabled = false
                    binding.layoutMembers.visibility = View.VISIBLE
                    binding.layoutGroupDetails.visibility = View.VISIBLE
                    binding.tvEdit.visibility = View.VISIBLE
                    // The toggle starts in its edit state; the name field stays disabled until the
                    // toggle is tapped.
                    editState = 0
                    conversationId?.let {
                        // First page with an empty query; later pages are requested by the scroll
                        // listener.
                        presenter.fetchParticipants(
                            true,
                            it, ""
                        )
                    }
                } else {
                    finish()
                }
            }

            3 -> {
                // The add-members row is hidden, and editState 2 makes the edit toggle do nothing.
                binding.layoutAddMembers.visibility = View.GONE
                if (conversationId != null) {
                    binding.layoutMembers.visibility = View.VISIBLE
                    binding.layoutGroupName.visibility = View.GONE
                    binding.layoutGroupDetails.visibility = View.VISIBLE
                    editState = 2
                    conversationId?.let {
                        presenter.fetchParticipants(
                            true,
                            it, ""
                        )
                    }
                } else {
                    finish()
                }
            }

            5 -> {
                // The add-members row shows, with the faculty label, only when
                // PARAM_CAN_ADD_MEMBERS is YES.
                binding.layoutAddMembers.visibility =
                    if (canAddMembers == AppConstants.TriState.YES.value) {
                        binding.tvAddMembers.text = getString(R.string.add_faculties)
                        View.VISIBLE
                    } else View.GONE
                if (conversationId != null) {
                    binding.layoutMembers.visibility = View.VISIBLE
                    binding.layoutGroupName.visibility = View.GONE
                    binding.layoutGroupDetails.visibility = View.VISIBLE
                    editState = 2
                    conversationId?.let {
                        presenter.fetchParticipants(
                            true,
                            it, ""
                        )
                    }
                } else {
                    finish()
                }
            }

            8 -> {
                if (conversationId != null) {
                    binding.layoutGroupName.visibility = View.VISIBLE
                    binding.etGroupName.setText(title)
                    binding.etGroupName.isEnabled = false
                    binding.layoutGroupDetails.visibility = View.VISIBLE
                    binding.layoutMembers.visibility = View.VISIBLE
                    // Rename and add-members are offered only when PARAM_IS_ADMIN is YES.
                    binding.tvEdit.visibility =
                        if (isAdmin == AppConstants.TriState.YES.value) View.VISIBLE else View.GONE
                    if (isAdmin != AppConstants.TriState.YES.value)
                        binding.layoutAddMembers.visibility = View.GONE
                    editState = 0
                    conversationId?.let {
                        presenter.fetchParticipants(
                            true,
                            it, ""
                        )
                    }
                } else {
                    finish()
                }
            }
        }
        binding.tvTitle.text = title
        binding.ivGroupIcon.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_group_chat_black, this))
        binding.tvEdit.setOnClickListener { onEditToggleClick(this, it) }
        searchInput = findViewById<EditText?>(R.id.et_search)
        searchInput?.let {
            // Each change pushes the trimmed text; a change made before searchSubject exists is
            // dropped by the safe call.
            it.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    searchSubject?.onNext(s.toString().trim())
                }

                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
            })
        }
        searchSubject = PublishSubject.create()
        // The latest query is used once 750 ms pass without a new value, and it triggers a
        // first-page fetch on the main thread. For example, typing "ab" quickly and then pausing
        // sends one search for "ab". Errors are only printed.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ searchParticipants(this, it) }, this::logError)
        binding.rvParticipants.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The last visible position plus one equals the adapter count only when the last
                // row is on screen. With 20 rows and position 19 visible, 20 == 20, so the next
                // page is requested.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.findLastVisibleItemPosition() + 1
                if (recyclerView.adapter != null && totalItemCount == recyclerView.adapter!!.itemCount) {
                    // No request is made while one is in flight, when the presenter reports no
                    // next page, or for uiType 1, whose list is local. The current search text is
                    // sent, so the next page matches the filter.
                    if (!presenter.isLoading() && presenter.hasNextPage() && uiType != 1) {
                        conversationId?.let {
                            presenter.fetchParticipants(
                                false,
                                it, searchInput?.text.toString()
                            )
                        }
                    }
                }
            }
        })
        binding.layoutAddMembers.setOnClickListener { onAddMembersClick(this, it) }
        // Creating a group needs a non-empty name; the Int keys of participants are sent as the
        // member list.
        binding.btnDone.setOnSafeClickListener {
            if (!TextUtils.isEmpty(binding.etGroupName.text.toString())) {
                presenter.createGroup(
                    2, binding.etGroupName.text.toString(), participants.keys.toCollection(ArrayList())
                )
            } else {
                Toast.makeText(
                    this@CreateGroupActivity,
                    getString(R.string.gp_name_required),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Appends instead of replacing, so the adapter keeps its reference to selectedParticipants.
     */
    private fun selectedSetAll(hashMap: HashMap<Int, ChatUser>) =
        selectedParticipants.addAll(hashMap.values)

    private fun logError(error: Throwable?) {
        error?.printStackTrace()
    }

    fun setupBottomSheet() {
        bottomSheetDialog =
            BottomSheetDialog(this)
        val bottomSheetView: View =
            layoutInflater.inflate(
                R.layout.layout_bottomsheet_chats_new, null
            )
        val option1: TextView = bottomSheetView.findViewById(R.id.tv_option_1)
        val option2: TextView = bottomSheetView.findViewById(R.id.tv_option_2)
        val btnCloseSheet: TextView = bottomSheetView.findViewById(R.id.tv_cancel)
        btnCloseSheet.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
        // Options are rebuilt each time the sheet shows, because they depend on selectedUser,
        // uiType and that user's permissions. With no selectedUser the sheet closes at once.
        bottomSheetDialog?.setOnShowListener { dialog ->
            if (selectedUser != null) {
                var isOverriding = false

                // For uiType 5 with PARAM_CAN_DELETE_MEMBERS YES, a member of userType 3 gets the
                // remove-faculty action in place of the usual option.
                if (uiType == 5
                    && canDeleteMembers == AppConstants.TriState.YES.value) {
                    val user = selectedUser
                    if (user != null && user.userType == 3) {
                        isOverriding = true
                        option2.apply {
                            visibility = View.VISIBLE
                            text = context.getString(R.string.remove_faculty)
                            setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_close_cross_seconday,
                                0,
                                0,
                                0
                            )
                            setOnClickListener {
                                showRemoveFacultyDialog(
                                    this@CreateGroupActivity,
                                    option2,
                                    it
                                )
                            }
                        }
                    }
                }

                // Otherwise uiType 3 and 5 show no remove action, and every other type offers
                // remove-participant, which does its own checks on confirm.
                if (!isOverriding) {
                    when (uiType) {
                        3, 5 -> {
                            option2.visibility = View.GONE
                        }
                        else -> {
                            option2.apply {
                                visibility = View.VISIBLE
                                text = context.getString(R.string.label_remove_participants)
                                setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_close_cross_seconday,
                                    0,
                                    0,
                                    0
                                )
                                setOnClickListener {
                                    showRemoveParticipantDialog(
                                        this@CreateGroupActivity,
                                        option2,
                                        it
                                    )
                                }
                            }
                        }
                    }
                }

                option1.visibility = View.VISIBLE

                // canReply 1 offers turning replies off, and any other value except -1 offers
                // turning them on. For -1 the option is hidden.
                when (selectedUser?.permissions?.canReply) {
                    1 -> {
                        option1.text = option1.context.getString(R.string.label_turn_off_reply)
                        option1.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_chat_turn_off_replies,
                            0,
                            0,
                            0
                        )
                    }
                    -1 -> {
                        option1.visibility = View.GONE
                    }
                    else -> {
                        option1.text = option1.context.getString(R.string.label_turn_on_reply)
                        option1.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_chat_turn_on_replies,
                            0,
                            0,
                            0
                        )
                    }
                }
                // The listener is set even when the option is hidden; toggleReplyPermission reads
                // selectedUser's current value when tapped.
                option1.setOnClickListener {
                    toggleReplyPermission(
                        this@CreateGroupActivity,
                        option1
                    )
                }
            } else {
                bottomSheetDialog?.dismiss()
            }
        }
        bottomSheetDialog?.setContentView(bottomSheetView)
        btnCloseSheet.setOnClickListener {
            hideBottomSheet(
                this@CreateGroupActivity,
                btnCloseSheet
            )
        }
    }

    private fun toggleReplyPermission(
        activity: CreateGroupActivity, view: View?
    ) {
        // Needs canTurnOffReply YES on the conversation from the intent. The new value flips
        // canReply, so 1 sends 0 and any other value, including null, sends 1. The sheet closes in
        // every case.
        if (activity.conversation?.permissions?.canTurnOffReply == AppConstants.TriState.YES.value) {
            selectedUser?.userId?.let { userId ->
                activity.conversationId?.let { conversationId ->
                    presenter.updateReplyPermission(
                        conversationId,
                        userId,
                        if (activity.selectedUser?.permissions?.canReply == 1) 0 else 1
                    )
                }
            }
        } else {
            activity.showErrorRes(R.string.you_dont_have_required_permission)
        }
        bottomSheetDialog?.dismiss()
    }

    private fun showRemoveParticipantDialog(
        activity: CreateGroupActivity, view: TextView, view1: View?
    ) {
        val title: String = view.context.getString(R.string.remove_confirmation)
        val message: String =
            view.context.getString(R.string.are_you_sure_wanna_remove_participant_from_gp)
        val buttonText = "DELETE"
        ConfirmationDialog(
            activity, 3,
            R.drawable.ic_delete_dialog,
            title,
            message,
            buttonText,
            object : ConfirmationDialog.ConfirmDialogListener {
                override fun onConfirm(action: Int) {
                    // && binds tighter than ||, so this holds for uiType 2, or for uiType 8 when
                    // PARAM_IS_ADMIN is YES; for other types confirming does nothing.
                    if (activity.uiType == 2 || activity.isAdmin == AppConstants.TriState.YES.value && activity.uiType == 8) {
                        // Removal also needs canDeleteMembers YES in the conversation's own
                        // permissions; otherwise a permission error is shown.
                        val isUserAdmin = (activity.conversation != null
                                && activity.conversation?.permissions != null
                                && activity.conversation?.permissions?.canDeleteMembers == AppConstants.TriState.YES.value)
                        if (isUserAdmin) {
                            // selectedUser is read at confirm time; with no user or no
                            // conversation id the method returns without a request.
                            val userId: Int = selectedUser?.userId ?: return
                            val conversationId: String =
                                activity.conversationId ?: return
                            presenter.removeParticipant(
                                conversationId,
                                userId
                            )
                        } else {
                            this@CreateGroupActivity.showError(view.context.getString(R.string.you_dont_have_required_permission))
                        }
                    }
                }

                override fun onCancel(action: Int) {}
            },
            false, ""
        ).show()
        // The sheet closes as soon as the dialog opens, so the dialog outlives it.
        bottomSheetDialog?.dismiss()
    }

    private fun showRemoveFacultyDialog(
        activity: CreateGroupActivity, view: TextView, view1: View?
    ) {
        val title: String = view.context.getString(R.string.remove_confirmation)
        val message: String =
            view.context.getString(R.string.are_you_sure_wanna_remove_faculty_from_gp)
        val buttonText: String = view.context.getString(R.string.delete_caps)
        ConfirmationDialog(
            activity, 3,
            R.drawable.ic_delete_dialog,
            title,
            message,
            buttonText,
            object : ConfirmationDialog.ConfirmDialogListener {
                override fun onConfirm(action: Int) {
                    // There is no permission check here; the show listener offers this path only
                    // when PARAM_CAN_DELETE_MEMBERS was YES.
                    val userId: Int = selectedUser?.userId ?: return
                    activity.conversationId?.let { presenter.removeParticipant(it, userId) }
                }

                override fun onCancel(action: Int) {}
            },
            false,
            ""
        ).show()
        bottomSheetDialog?.dismiss()
    }

    private fun hideBottomSheet(activity: CreateGroupActivity, view: View?) {
        bottomSheetDialog?.dismiss()
    }

    private fun onAddMembersClick(activity: CreateGroupActivity, view: View?) {
        // For uiType 1 the row returns the current selection and typed name to the caller, as back
        // does. uiType 2, 5 and admin uiType 8 open SelectRecipientActivity, and 5 also marks the
        // request as a course chat. Other types ignore the click.
        if (activity.uiType == 1) {
            Intent().apply {
                putExtra("extra_selected_items", participants)
                putExtra(PARAM_GROUP_NAME, binding.etGroupName.text.toString())
            }.run { activity.setResult(RESULT_OK, this) }
            activity.finish()
        } else if (activity.uiType == 5) {
            Intent(activity, SelectRecipientActivity::class.java).apply {
                putExtra(PARAM_CONVERSATION_ID, activity.conversationId)
                putExtra("extra_title", activity.title)
                putExtra("extra_is_course_chat", true)
                putExtra("extra_type", "update_group_chat")
            }.run {
                activity.startActivityForResult(
                    this,
                    REQUEST_CODE_UPDATE_GROUP_CHAT
                )
            }
        } else if (activity.uiType == 2) {
            Intent(activity, SelectRecipientActivity::class.java).apply {
                putExtra(PARAM_CONVERSATION_ID, activity.conversationId)
                putExtra("extra_title", activity.title)
                putExtra("extra_type", "update_group_chat")
            }.run {
                activity.startActivityForResult(
                    this,
                    REQUEST_CODE_UPDATE_GROUP_CHAT
                )
            }
        } else if (activity.uiType == 8 && activity.isAdmin == AppConstants.TriState.YES.value) {
            Intent(activity, SelectRecipientActivity::class.java).apply {
                putExtra(PARAM_CONVERSATION_ID, activity.conversationId)
                putExtra("extra_title", activity.title)
                putExtra("extra_type", "update_group_chat")
            }.run {
                activity.startActivityForResult(
                    this,
                    REQUEST_CODE_UPDATE_GROUP_CHAT
                )
            }
        }
    }

    private fun onEditToggleClick(activity: CreateGroupActivity, view: View?) {
        // Two-step toggle: 0 unlocks the field and relabels the button Save. 1 checks for a
        // non-empty name, sends it, and locks the field again without waiting for the reply. Other
        // states do nothing.
        when (activity.editState) {
            0 -> {
                activity.editState = 1
                activity.binding.tvEdit.text = getString(R.string.save)
                activity.binding.etGroupName.isEnabled = true
            }
            1 -> {
                if (TextUtils.isEmpty(binding.etGroupName.text.toString())) {
                    Toast.makeText(
                        activity,
                        getString(R.string.gp_name_required),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                // The state returns to 0 before the presenter answers; onGroupNameUpdated later
                // writes the confirmed name and sets nameUpdated.
                activity.editState = 0
                activity.conversationId?.let {
                    activity.presenter.updateGroupName(
                        it,
                        binding.etGroupName.text.toString()
                    )
                }
                activity.binding.tvEdit.text =
                    getString(R.string.edit)
                activity.binding.etGroupName.isEnabled = false
            }
        }
    }

    private fun searchParticipants(activity: CreateGroupActivity, query: String) {
        // A new query always starts from the first page.
        activity.conversationId?.let { presenter.fetchParticipants(true, it, query) }
    }

    override fun reloadParticipants() {
        // Refetches from the first page and keeps the current search text.
        conversationId?.let { presenter.fetchParticipants(true, it, searchInput?.text.toString()) }
    }

    override fun showParticipants(
        response: ParticipantsResponseModel,
        newList: Boolean,
        filteredParticipantsList: ArrayList<ChatUser>
    ) {
        // The loading flag is cleared first, so the scroll listener can request another page even
        // when the response carries no list.
        presenter.setLoading(false)
        if (response.participantsResponse != null && response.participantsResponse?.participantList != null) {
            binding.layoutParticipants.visibility = View.VISIBLE
            binding.layoutEmptyParticipants.visibility = View.GONE
            // The filtered list, not the raw response list, is what reaches the adapter, together
            // with newList.
            participantsAdapter?.updateList(filteredParticipantsList, newList)
            var title = StringBuilder()
            // totalCount -1 or 0 shows the bare label; otherwise the count is appended, so 12
            // gives the label followed by " (12)". Only uiType 2, 3 and 8 put this in the heading.
            if (response.participantsResponse?.totalCount == -1 || response.participantsResponse?.totalCount == 0) {
                title = StringBuilder()
                title.append(applicationContext.getString(R.string.label_participants))
            } else {
                title.append(applicationContext.getString(R.string.label_participants))
                    .append(" (").append(response.participantsResponse?.totalCount).append(")")
            }
            when (uiType) {
                2, 3, 8 -> {
                    binding.tvParticipantsTitle.text =
                        title
                }
            }
        }
        // The empty state follows the adapter's item count, so it also shows when a response has
        // no participant list and nothing was loaded before.
        participantsAdapter?.itemCount?.let {
            if (it <= 0) {
                binding.layoutEmptyParticipants.visibility = View.VISIBLE
            } else {
                binding.layoutEmptyParticipants.visibility = View.GONE
            }
        }
    }

    /**
     * Called after a rename succeeds. Besides updating the field and title, it sets nameUpdated so
     * that back reports the change.
     */
    override fun onGroupNameUpdated(name: String) {
        binding.etGroupName.setText(name)
        binding.tvTitle.text = name
        editState = 0
        binding.etGroupName.isEnabled = false
        nameUpdated = true
        getString(R.string.gp_name_updated_successfully).also { showSuccessMessage(it) }
    }

    override fun showUserOptions(user: ChatUser) {
        // Options exist only for existing conversations. Members whose isAdmin is YES get no
        // sheet, and a member with no permissions object counts as non-admin.
        if (uiType != 1) {
            if (user.permissions == null || user.permissions?.isAdmin != AppConstants.TriState.YES.value) {
                selectedUser = user
                bottomSheetDialog?.show()
            }
        }
    }

    override fun onUserClick(user: ChatUser) {
        // Two separate checks, each opening the profile: an admin user may open their own profile,
        // and an owner user may open members of userType 1.
        if (presenter.isAdminUser() && user.userId == presenter.getCurrentUser().id) {
            openUserProfile(user.userId)
        }
        if (presenter.isOwnerUser() && user.userType == 1) {
            openUserProfile(user.userId)
        }
    }

    fun openUserProfile(userId: Int) {
        Intent(this@CreateGroupActivity, UserProfileActivity::class.java).apply {
            // The user id is sent as a String under EXTRA_USER_ID.
            putExtra(EXTRA_USER_ID, userId.toString())
            startActivity(this)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with data from the member picker refetches the first page, and it uses an
        // empty query whatever the search field holds.
        if (requestCode == REQUEST_CODE_UPDATE_GROUP_CHAT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                    showSuccessMessage(getString(R.string.information_updated))
                }
            }
        }
    }

    override fun onBackPressed() {
        // uiType 1 always returns RESULT_OK with the participant map and typed name, so the caller
        // keeps the selection. Other types return RESULT_OK only after a rename; otherwise the
        // default back handling runs.
        if (uiType == 1) {
            Intent().apply {
                putExtra("extra_selected_items", participants)
                putExtra(PARAM_GROUP_NAME, binding.etGroupName.text.toString())
            }.run { setResult(RESULT_OK, this) }
            finish()
        } else {
            if (nameUpdated) {
                Intent().apply {
                    putExtra(EXT_TO_UPDATE_CONVERSTAION, true)
                }.run { setResult(RESULT_OK, this) }
                finish()
            } else {
                super.onBackPressed()
            }
        }
    }
}
