/*
 * Builds the form for creating, scheduling, rescheduling, duplicating or deleting a live class,
 * while a presenter does the network work and answers through the LiveClassView callbacks.
 * onCreate reads the intent extras to pick a launch shape and sets entityId, sessionId,
 * sessionType and the existing and duplicate flags. initViewModel then attaches the presenter and
 * fetches live data for a new class, or the stored session for an existing one. The session
 * callbacks bind the response into the form, chain to a live-data fetch and end in setupAssignee.
 * Submit sends a create, or a reschedule after a confirmation dialog, on the old or the V3 API,
 * chosen by PARAM_IS_NEW_SERVICES_ENABLED. Results from the course, folder and recharge screens
 * update the shared selection, folder id or credit data.
 */
package co.valmera.app.ui.common.liveClasses

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreateSessionErrorModel
import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse
import co.valmera.app.data.model.liveClasses.LiveSessionV3Response
import co.valmera.app.data.model.liveClasses.SessionResponse
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import co.valmera.app.utils.CreditsMessageBinder
import co.valmera.app.databinding.LiveClassBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog as ConfirmDialog
import co.valmera.app.ui.antmedia.ui.session.events.SessionEndedEvent
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isGreaterThan
import co.valmera.app.utils.extensions.toVisibility
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.TooltipUtils
import co.valmera.app.utils.extensions.logException

/**
 * Implements LiveClassView so the presenter can deliver fetch, create and delete results, and
 * AssigneeAdapter.Listener so taps in the assignee bottom sheet come back to onAssigneeSelected.
 */
class AgoraLiveClassesActivity : BaseActivity(), LiveClassView, AssigneeAdapter.Listener {

    /**
     * Injected in attachPresenter, which only initViewModel calls, so the presenter must not be
     * touched before one of the onCreate branches has run initViewModel; until then it is an
     * uninitialized lateinit property.
     */
    @Inject
    lateinit var presenter: LiveClassPresenter<LiveClassView>
    lateinit var liveClassBinding: LiveClassBinding
    /**
     * Holds the date and time chosen for the class. It stays null until initViewModel sets it to
     * now; the pickers and the fetched schedule times then change it, and onSubmitClick reads its
     * millis as the schedule time.
     */
    private var calendar: Calendar? = null
    /**
     * entityId, sessionId and sessionType use -1 as "not known yet" until onCreate or a fetched
     * session fills them; the presenter fetch and create calls receive them as they stand.
     */
    private var entityId: Int = -1
    private var sessionId = -1
    private var sessionType = -1
    /**
     * Working course selection for multiple-course classes. Only entries with isSelected == 1 are
     * sent (see getSelectedCourseIdList); a course-list result replaces it completely, and the
     * duplicate binders append the copied session's courses to it.
     */
    private val selectedCourses = ArrayList<LiveCourseModel>()
    private var paramList: ParamList = ParamList()
    private lateinit var whoCalledMe: String
    private lateinit var paramListStr: String
    /**
     * The dialog and its adapter are created together in showAssigneeSheet; while the dialog is
     * showing, later assignee pages are appended to this same adapter.
     */
    private var assigneeDialog: BottomSheetDialog? = null
    private var assigneeAdapter: AssigneeAdapter? = null
    /**
     * Starts at -1 and changes when the folder picker returns or an existing session reports its
     * folder. It is nullable because the picker result is read through a nullable Intent. It goes
     * to createSession and back to the picker as the current choice.
     */
    private var parentFolderId: Int?=-1
    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires. On RESULT_OK a missing
     * id extra yields 0 and the name is shown in the normal text color; any other result keeps the
     * previous folder.
     */
    private val folderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            parentFolderId = data?.getIntExtra("param_parent_folder_id", 0)
            val folderName = data?.getStringExtra("param_parent_folder_name")
            liveClassBinding.tvFolderName.text = folderName
            liveClassBinding.tvFolderName.setTextColor(ContextCompat.getColor(this, R.color.DE000000))
        }

    }
    /**
     * The signed-in user's assignee entry, stored by setupAssignee for multiple-course sessions.
     * onActivityResult makes it the assignee again whenever the course selection changes.
     */
    private var currentUser: AssigneeData? = null
    /**
     * Read first in onCreate. It picks the V3 presenter calls, the stack type instead of the agora
     * flag, and the V3 delete.
     */
    private var isNewServicesEnabled: Boolean = false
    /**
     * True when the form edits a stored session. initViewModel then fetches the session instead of
     * live data, and submit goes through the reschedule dialog instead of a direct create.
     */
    private var isExistingSession : Boolean=false
    /**
     * Set only by the duplicate or multiple-course branch of onCreate. It makes the binders copy
     * the schedule and courses, hides the delete menu, and makes onSessionDeleted return
     * RESULT_OK. setupAssignee clears it again when PARAM_IS_DUPLICATE is set.
     */
    private var isDuplicate: Boolean=false
    /**
     * The only gate for submit: onSubmitClick ignores taps while it is false. Nothing here changes
     * the button's own enabled state; callers only swap its background to match.
     */
    private var isButtonEnabled: Boolean=false
    /**
     * Student count shown in the go-live label. It comes from the summed course subscribers, the
     * live data's maxStudents, or the copied session's expected count, whichever was set last.
     */
    private var expectedStudents: Int  = 0
    /**
     * 0 means go live now and 1 means scheduled. onScheduleToggled sets it, and the duplicate
     * binders force it to 1. It is sent with the create call and tracked as "isscheduled"; with 1,
     * submit rejects a past time.
     */
    private var scheduleMode: Int=0
    /**
     * Schedule time in epoch millis, or null while the schedule switch is off. onSubmitClick
     * overwrites it from calendar whenever calendar is set.
     */
    private var scheduleTime: Long?=null

    companion object {
        fun createEntityIntent(
            context: Context,
            type: String? = "",
            id: String? = "",
            isAgora: Int?,
            creditMessage: CreditsExhaustedMessage? = null,
            isDuplicate: Boolean = false,
            isNewServicesEnabled: Boolean
        ): Intent {
            val intent: Intent
            // Multiple-course ids and a class to duplicate are stored as PARAM_SESSION_ID, so onCreate
            // opens them as an existing session that can be duplicated. Other types store
            // PARAM_ENTITY_ID and start a new session.
            if (type == AppConstants.ScopeLevel.MULTIPLE_COURSE.value.toString() || isDuplicate) {
                intent = Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_SESSION_ID", id)
                    .putExtra("PARAM_TYPE", type)
                    .putExtra("PARAM_IS_AGORA", isAgora)
                    .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditMessage)
                    .putExtra("PARAM_IS_DUPLICATE", isDuplicate)
                    .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
            } else {
                intent = Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_ENTITY_ID", id)
                    .putExtra("PARAM_TYPE", type)
                    .putExtra("PARAM_IS_AGORA", isAgora)
                    .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditMessage)
                    .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
            }
            return intent
        }

        /**
         * Always stores PARAM_ENTITY_ID, so onCreate takes the new-session branch. The course name
         * labels the class and seeds the single selected course for multiple-course classes. A
         * PARAM_IS_SCHEDULED value of 0 turns the schedule switch on in initViewModel. The caller
         * tag is later passed to the session preview.
         */
        fun createCourseIntent(
            context: Context,
            type: String?,
            id: String?,
            isAgora: Int?,
            courseName: String?,
            isScheduled: Int?,
            whoCalledMe: String,
            isNewServicesEnabled: Boolean,
        ): Intent {

                val intent = Intent(context, AgoraLiveClassesActivity::class.java)
                        .putExtra("PARAM_ENTITY_ID", id)
                        .putExtra("PARAM_TYPE", type)
                        .putExtra("PARAM_IS_AGORA", isAgora)
                        .putExtra("PARAM_COURSE_NAME", courseName)
                        .putExtra("PARAM_IS_SCHEDULED", isScheduled)
                        .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                        .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)

            return intent
        }
        /**
         * Sets no PARAM_TYPE, so onCreate takes the plain existing-session branch, which parses
         * PARAM_LIST as JSON into paramList. The Int id is stored as its string form.
         */
        fun createSessionIntent(
            context: Context,
            id: Int?,
            paramList: String ,
            isNewServicesEnabled: Boolean
        ): Intent {
            val intent = Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_SESSION_ID", id.toString())
                    .putExtra("PARAM_LIST", paramList)
                    .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
            return intent
        }

        /**
         * Sets only the param-list JSON and no session id, so onCreate reads the entity, type and
         * session id from the parsed list and starts a new session.
         */
        fun createParamListIntent(
            context: Context,
            paramList: String ,
            whoCalledMe: String,
            isNewServicesEnabled: Boolean
        ): Intent {
            val intent = Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_LIST", paramList)
                    .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                    .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
            return intent
        }

        /**
         * Sets a session id without a type, which opens the plain existing-session branch. The
         * credit message is read later in onLiveDataFetched.
         */
        fun createAgoraIntent(
            context: Context,
            sessionID: String?,
            isAgora: Int?,
            creditMessage: CreditsExhaustedMessage?,
            isNewServicesEnabled: Boolean
        ): Intent {
                val intent = Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_SESSION_ID", sessionID)
                    .putExtra("PARAM_IS_AGORA", isAgora)
                    .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditMessage)
                    .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
            return intent
        }

    }

    /**
     * Periods from 15 to 240 minutes in 15-minute steps, turned into seconds by
     * getPeriodInSeconds: 15 gives 900 and 240 gives 14400.
     */
    private val scheduleDateList = listOf(
        15.getPeriodInSeconds(),
        30.getPeriodInSeconds(),
        45.getPeriodInSeconds(),
        60.getPeriodInSeconds(),
        75.getPeriodInSeconds(),
        90.getPeriodInSeconds(),
        105.getPeriodInSeconds(),
        120.getPeriodInSeconds(),
        135.getPeriodInSeconds(),
        150.getPeriodInSeconds(),
        165.getPeriodInSeconds(),
        180.getPeriodInSeconds(),
        195.getPeriodInSeconds(),
        210.getPeriodInSeconds(),
        225.getPeriodInSeconds(),
        240.getPeriodInSeconds()
    )

    /**
     * The when branches are tried top to bottom and the first match wins. Each branch sets ids and
     * flags before initViewModel, because initViewModel fetches with them. readIntentFlags must
     * come first, because initViewModel branches on isNewServicesEnabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveClassBinding = LiveClassBinding.inflate(layoutInflater)
        setContentView(liveClassBinding.root)
        readIntentFlags()
        when {

            (!TextUtils.isEmpty(intent.getStringExtra("PARAM_ENTITY_ID")) && !TextUtils.isEmpty(intent.getStringExtra("PARAM_TYPE"))) -> {
                // Both extras must be numeric strings; toInt throws NumberFormatException
                // otherwise.
                entityId = intent.getStringExtra("PARAM_ENTITY_ID")!!.toInt()
                sessionType = intent.getStringExtra("PARAM_TYPE")!!.toInt()
                isExistingSession=false
                initViewModel()

                // Seeds the selection with the launching course, so the first submit and the
                // course list already contain it. subscribers copies expectedStudents, which is
                // still 0 unless a callback has set it by then.
                if (sessionType == AppConstants.ScopeLevel.MULTIPLE_COURSE.value) {
                    liveClassBinding.tvCourseNames.text = intent.getStringExtra("PARAM_COURSE_NAME")
                    if (selectedCourses.isEmpty()) {
                        this.selectedCourses.add(LiveCourseModel().apply {
                            this.courseId = entityId
                            this.name = intent.getStringExtra("PARAM_COURSE_NAME")
                            this.isSelected = 1
                            this.subscribers = expectedStudents
                        })
                    }
                    showGoLiveUi()
                }
            }

            (!TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) && intent.hasExtra("PARAM_TYPE") && (intent.getStringExtra(
                "PARAM_TYPE"
            ) == AppConstants.ScopeLevel.MULTIPLE_COURSE.value.toString() || intent.getBooleanExtra("PARAM_IS_DUPLICATE", false))) -> {
                // Duplicate and multiple-course launches are both treated as existing sessions
                // with isDuplicate set, so the fetched session's schedule, courses and switches
                // are copied into the form.
                sessionType = intent.getStringExtra("PARAM_TYPE")!!.toInt()
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                // The factories store PARAM_ENTITY_ID as a String; the multiple-course factory sets none.
                entityId = intent.getStringExtra("PARAM_ENTITY_ID")?.toIntOrNull() ?: -1
                isExistingSession = true
                isDuplicate = true
                initViewModel()
                if (sessionType == AppConstants.ScopeLevel.MULTIPLE_COURSE.value) showGoLiveUi()
                liveClassBinding.tvCancelSession.visibility = View.VISIBLE
                liveClassBinding.layoutDateTime.visibility = View.VISIBLE
                liveClassBinding.layoutScheduleTime.visibility = View.VISIBLE
                liveClassBinding.tvDuplicateInfo.visibility = intent.getBooleanExtra("PARAM_IS_DUPLICATE", false).toVisibility()
                // The switch listener was attached inside initViewModel, so checking it here runs
                // onScheduleToggled: scheduleMode becomes 1 and the button shows the schedule
                // label.
                if (intent.getBooleanExtra("PARAM_IS_DUPLICATE", false))
                    liveClassBinding.switchSchedule.isChecked = true
                liveClassBinding.tvCancelSession.setOnClickListener { onCancelClick(it) }
                // Replaces the date-field listener set in initViewModel; both open the date
                // picker.
                liveClassBinding.layoutDateTime.setOnClickListener { onCalendarClick(it) }
            }

            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) -> {
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                // Casting to String? and calling toString turns a missing extra into the text
                // "null", which the check below skips, so paramList keeps its default values.
                paramListStr = (intent.getStringExtra("PARAM_LIST") as String?).toString()
                if (paramListStr!="null")
                {
                    paramList = Gson().fromJson(paramListStr, ParamList::class.java)
                }
                isExistingSession = true
                initViewModel()
            }

            (!TextUtils.isEmpty(intent.getStringExtra("PARAM_LIST")) && TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")))-> {
                paramListStr = (intent.getStringExtra("PARAM_LIST") as String?).toString()
                paramList = Gson().fromJson(paramListStr, ParamList::class.java)
                // A launch from the param list alone is a new session: the first entity id and the
                // mapped type drive the live-data fetch, even when the list carries a session id.
                sessionId = paramList.sessionId?: -1
                val entityIds = paramList.entityIds
                entityId = entityIds?.get(0)?.toInt()?: -1
                // Maps the entity type text to the numeric session type; any other text, or null,
                // gives -1.
                sessionType = when (paramList.entityType) {
                    "course" -> 2
                    "batch" -> 3
                    "multiple courses" -> 4
                    else -> -1
                }
                isExistingSession = false
                initViewModel()
                if (sessionType == AppConstants.ScopeLevel.MULTIPLE_COURSE.value) {
                    liveClassBinding.tvCourseNames.text = intent.getStringExtra("PARAM_COURSE_NAME")
                    if (selectedCourses.isEmpty()) {
                        this.selectedCourses.add(LiveCourseModel().apply {
                            this.courseId = entityId
                            this.name = intent.getStringExtra("PARAM_COURSE_NAME")
                            this.isSelected = 1
                            this.subscribers = expectedStudents
                        })
                    }
                    showGoLiveUi()
                }
            }

            (!TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) && !TextUtils.isEmpty(intent.getStringExtra(
                "PARAM_LIST"
            )))-> {

                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                val gson = Gson()
                paramList= gson.fromJson(intent.getStringExtra("PARAM_LIST"), ParamList::class.java)
                isExistingSession = true
                initViewModel()
            }

            else -> {
                // Nothing is loaded here; initViewModel is not run, so the presenter stays
                // unattached and the form listeners inside initViewModel are not set.
                showToast(getString(R.string.error_loading))
            }
        }
        // These listeners are attached after every branch, once initViewModel has run where it
        // runs.
        liveClassBinding.layoutSelectCourses.setOnClickListener { openCourseList(it) }
        liveClassBinding.layoutAdvancedOptionsHeader.setOnClickListener { toggleDetailsPanel() }
        liveClassBinding.llAssignee.setOnClickListener { openAssigneeList(it) }
    }

    /**
     * Flips the advanced-options panel: a down arrow while it is collapsed, an up arrow once it is
     * expanded.
     */
    fun toggleDetailsPanel() {
        liveClassBinding.llAdvancedOptions.visibility = if (liveClassBinding.llAdvancedOptions.visibility == View.GONE) View.VISIBLE else View.GONE
        if (liveClassBinding.llAdvancedOptions.visibility == View.GONE)
            liveClassBinding.ivExpandArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)
        else
            liveClassBinding.ivExpandArrow.setImageResource(R.drawable.ic_arrow_up)
    }

    fun attachPresenter() {
        // The injection must come before attachView, because it is what sets the lateinit
        // presenter.
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * The toolbar navigation icon and the home menu item both lead to onBackPressed, so leaving
     * always asks for confirmation first.
     */
    private fun setupToolbar() {
        liveClassBinding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(liveClassBinding.toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.go_live)
        }

        liveClassBinding.toolbar.setNavigationOnClickListener { onNavigateUp(it) }
    }

     /**
      * The assignee only applies to multiple-course sessions. It runs after every session or live-data
      * fetch, so it can run more than once. With PARAM_IS_DUPLICATE (any type) it clears isExistingSession
      * and isDuplicate, so submit then takes the create path instead of the reschedule dialog.
      */
     private fun setupAssignee(defaultAssignee: AssigneeData?, currentUser: AssigneeData?) {
        if (intent.getBooleanExtra("PARAM_IS_DUPLICATE", false)) {
            isExistingSession = false
            isDuplicate = false
            liveClassBinding.tvCancelSession.visibility = View.GONE
            liveClassBinding.btnGoLive.text = getString(R.string.schedule)
        }
        if (sessionType != AppConstants.ScopeLevel.MULTIPLE_COURSE.value) return
        this.currentUser = currentUser
        presenter.setSelectedAssignee(defaultAssignee)

        val canChangeAssignee = presenter.getDataManager().getIsAssigneeEnabled().isTrue()
        if (canChangeAssignee) {
            liveClassBinding.tvAssigneeLabel.visibility = View.VISIBLE
            liveClassBinding.llAssignee.visibility=View.VISIBLE
            updateAssigneeLabel()
        }

    }

    /**
     * Opens the preview for a session created through the old API, passing whether the user's type
     * is 3, the new session id and title, the agora flag and the session type. finish closes this
     * form, so back from the preview does not return to it.
     */
    private fun openSessionPreview(response: CreateLiveSessionResponseModel) {
        val isUserTypeThree = presenter.getUser().type == 3
        val data = response.data
        startActivity(
                SessionPreviewActivity.createIntent(
                        this,
                        isUserTypeThree,
                        data?.sessionId.toString(),
                        false,
                        "0",
                        whoCalledMe,
                        null,
                        presenter.getIsAgora(),
                        response.data?.title,
                        sessionType,
                        isNewServicesEnabled
                )
        )
        finish()
    }

    /**
     * Request code 101 is handled in onActivityResult. The whole selection list goes to the course
     * list, including entries that are not selected.
     */
    private fun openCourseList(view: View) {
        val intent = Intent(this, CourseListLiveActivity::class.java)
        intent.putExtra("PARAM_ENTITY_ID", entityId)
        intent.putParcelableArrayListExtra("PARAM_COURSE_LIST", selectedCourses)
        startActivityForResult(intent, 101)
    }

    private fun openAssigneeList(view: View) {
        // The first page is requested with the presenter's default arguments; the sheet's scroll
        // listener requests later pages with false as the second argument.
        presenter.fetchAssignees(getSelectedCourseIdList())
    }

    /**
     * A showing sheet means this is a later page, so the items are appended. Otherwise the first
     * page opens a new sheet and highlights the presenter's current assignee, falling back to
     * position 0 when the adapter finds no position.
     */
    override fun onAssigneesFetched(list: ArrayList<AssigneeData>?) {
        val isAlreadyShowing = assigneeDialog?.isShowing == true
        if (isAlreadyShowing) {
            assigneeAdapter?.addItems(list)
        } else {
            list?.let { showAssigneeSheet(it) }
            val selectedId = assigneeAdapter?.getPositionOfUser(presenter.getSelectedAssignee()?.userId)
            assigneeAdapter?.setSelectedPosition(selectedId ?: 0)
            updateAssigneeLabel()
        }
    }

    /**
     * Each call builds a new dialog and adapter and replaces the earlier ones, so both fields
     * always refer to the sheet opened last.
     */
    private fun showAssigneeSheet(list: ArrayList<AssigneeData>) {
        assigneeDialog = BottomSheetDialog(this)
        val contentView = layoutInflater.inflate(R.layout.bottomsheet_assignee_list_liveclass, null)
        val assigneeRecyclerView = contentView?.findViewById<RecyclerView>(R.id.rv_assignee_list)
        val cancelButton = contentView?.findViewById<TextView>(R.id.tv_assignee_cancel)

        assigneeAdapter = AssigneeAdapter(list, this)

        assigneeRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@AgoraLiveClassesActivity)
            adapter = assigneeAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    try {
                        val layoutManager =
                            recyclerView.layoutManager as? LinearLayoutManager ?: return
                        // Uses the last item that is at least partly visible; together with the
                        // check below, a page is requested only once the final loaded item is on
                        // screen.
                        val lastCompletelyVisibleIndex = layoutManager.findLastVisibleItemPosition()
                        val view = layoutManager.findViewByPosition(lastCompletelyVisibleIndex)
                        val isOnTheEnd = view?.getGlobalVisibleRect(Rect()) ?: false
                        if (lastCompletelyVisibleIndex + 1 == layoutManager.itemCount) {
                            // Loads the next page only when scrolling has stopped in state 0, the
                            // last row is on screen, no request is running and the presenter
                            // reports more data, which keeps a fast fling from queuing duplicate
                            // requests.
                            if (newState == 0 && isOnTheEnd && !presenter.isLoading() && presenter.hasMoreData()) {
                                presenter.fetchAssignees(getSelectedCourseIdList(), false)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }

        cancelButton?.setOnClickListener { dismissAssigneeDialog(it) }
        assigneeDialog?.setContentView(contentView)
        assigneeDialog?.show()
    }

    /**
     * Shown after the course selection changes and the assignee is reset. The balloon hangs below
     * the assignee row, is tied to this activity's lifecycle and dismisses itself after 4000 ms.
     */
    private fun showAssigneeTooltip() {

        val text = getString(R.string.live_assignee_tooltip_text)

        val balloon = Balloon.Builder(this).apply {
            setWidthRatio(1.0f)
            setCornerRadius(8f)
            setText(text)
            setTextSize(14f)
            setPadding(12)
            setMarginRight(16)
            setMarginBottom(32)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setDismissWhenClicked(true)
            setTextGravity(8388611)
            setArrowOrientation(ArrowOrientation.TOP)
            setBackgroundColorResource(R.color.gray_deep_dark)
            setTextColorResource(R.color.white)
            setBalloonAnimation(BalloonAnimation.FADE)
            setLifecycleOwner(this@AgoraLiveClassesActivity)
        }.build()

        balloon.showAlignBottom(liveClassBinding.llAssignee)
        balloon.dismissWithDelay(4000L)
    }


    private fun dismissAssigneeDialog(view: View) {
        assigneeDialog?.dismiss()
    }

    /**
     * The choice is kept in the presenter, which submit reads through getSelectedAssignee; the
     * label is set directly from the tapped entry.
     */
    override fun onAssigneeSelected(assigneeData: AssigneeData) {
        assigneeDialog?.dismiss()
        presenter.setSelectedAssignee(assigneeData)
        liveClassBinding.tvAssigneeName.text=assigneeData.name
    }

    /**
     * Confirming deletes through the V3 call with paramList when new services are on, otherwise by
     * sessionId; onSessionDeleted handles the result.
     */
    private fun showCancelDialog() {
        val confirmationDialog =
            ConfirmDialog(
                this,
                3,
                R.drawable.ic_delete_dialog,
                getString(R.string.remove_confirmation),
                getString(R.string.cancel_this_live_session_msg),
                getString(R.string.yes_remove),
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onConfirm(totalCount: Int) {
                        if (isNewServicesEnabled) {
                            presenter.deleteSessionV3(paramList)
                        } else {
                            presenter.deleteSession(sessionId)
                        }
                    }

                    override fun onCancel(totalCount: Int) {
                    }
                })
        confirmationDialog.show()
    }

    private fun onCancelClick(view: View) {
        showCancelDialog()
    }

    private fun onDateFieldClick(view: View) {
        showDatePicker()
    }

    private fun onCalendarClick(view: View) {
        showDatePicker()
    }

    private fun clearTitle(view: View) {
        liveClassBinding.etTitle.setText("")
    }

    private fun onNavigateUp(view: View) {
        onBackPressed()
    }

    /**
     * Needs entityId, sessionType, isExistingSession and isNewServicesEnabled already set by
     * onCreate, because the fetches and the API choice below read them.
     */
    private fun initViewModel() {
        attachPresenter()
        liveClassBinding.switchRecording.isChecked = presenter.getDataManager().getRecordingDefault().isTrue()
        // New sessions fetch live data now. Existing sessions fetch the stored session further
        // down, and the binders chain to the live-data fetch from there.
        if (!isExistingSession)
            presenter.fetchLiveData(entityId, sessionType)
        if(isNewServicesEnabled) {
            presenter.setStackType(paramList.stackType.toString())
        }
        else {
            presenter.setIsAgora(intent.getIntExtra("PARAM_IS_AGORA", -1))
        }

        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME").orEmpty()
        // Resets calendar to now; the pickers and the session binders adjust it later.
        calendar = Calendar.getInstance()
        setupToolbar()
        // Submit stays disabled with a grey background until the title has text.
        setButtonEnabled(false)
        liveClassBinding.btnGoLive.setBackgroundColor(ContextCompat.getColor(this, R.color.grayE5))

        liveClassBinding.etTitle.addTextChangedListener(object : TextWatcher {
            // Each edit first resets submit to disabled and grey, then enables it with the primary
            // background when the title is not empty. Titles set by code, as in the binders and
            // updatePrefilledTitle, also pass through here, so a fetched title enables submit.
            override fun afterTextChanged(editable: Editable?) {
                liveClassBinding.btnGoLive.setBackgroundColor(ContextCompat.getColor(this@AgoraLiveClassesActivity, R.color.grayE5))
                setButtonEnabled(false)
                // Acts only when the edited text is the title field's own Editable.
                if (editable === liveClassBinding.etTitle.getEditableText()) {
                    if (editable.toString().length > 0) {
                        liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(this@AgoraLiveClassesActivity, R.drawable.bg_button_click_color_primary)
                        setButtonEnabled(true)
                    } else {
                        if (sessionType == AppConstants.ScopeLevel.MULTIPLE_COURSE.value && !TextUtils.isEmpty(
                                editable.toString()
                            )) {
                            liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(this@AgoraLiveClassesActivity, R.drawable.bg_button_click_color_primary)
                            setButtonEnabled(true)
                        }
                    }
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // The clear icon is shown only while the title has characters.
                liveClassBinding.ivClearTitle.visibility = (charSequence?.length).isGreaterThan(0).toVisibility()
            }
        })

        liveClassBinding.ivClearTitle.setOnClickListener { clearTitle(it) }
        liveClassBinding.layoutDateTime.setOnClickListener { onDateFieldClick(it) }

        // The date label starts at the current time, matching the calendar set above.
        liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(Calendar.getInstance().time.time)

        // Attached before any code sets isChecked, so setting the switch from onCreate,
        // PARAM_IS_SCHEDULED or the binders also runs onScheduleToggled.
        liveClassBinding.switchSchedule.setOnCheckedChangeListener { buttonView, isChecked -> onScheduleToggled(buttonView, isChecked) }
        liveClassBinding.btnGoLive.setOnClickListener { onSubmitClick(it) }
        if(isExistingSession) {
            if(isNewServicesEnabled) {
                presenter.fetchSessionV3(paramList.entityType.toString(), paramList.sessionId, entityId)
            }else {
                presenter.fetchSession(sessionId)
            }
        }

        // Only an explicit 0 turns scheduling on; the default of 1 applies only if the extra
        // exists but cannot be read as an Int.
        if (intent.hasExtra("PARAM_IS_SCHEDULED")) {
            if (intent.getIntExtra("PARAM_IS_SCHEDULED", 1) == 0) {
                liveClassBinding.switchSchedule.isChecked = true
            }
        }
        // Picking "select folder" shows the folder row, and "no folder" hides it; parentFolderId
        // is left unchanged in both cases.
        liveClassBinding.rbSelectFolder.setOnClickListener { showFolderInfo(it) }
        liveClassBinding.rbNoFolder.setOnClickListener { hideFolderInfo(it) }
        liveClassBinding.tvFolderName.setOnClickListener { openGlobalFolder(it) }
        liveClassBinding.ivGlobalFolderTooltip.setOnClickListener{ showFolderTooltip(it) }
    }

    private fun showFolderInfo(view: View) {
        liveClassBinding.layoutFolderInfo.visibility = View.VISIBLE
    }

    private fun hideFolderInfo(view: View) {
        liveClassBinding.layoutFolderInfo.visibility = View.GONE
    }

    /**
     * Sends the selected course ids and the current folder id; folderPickerLauncher handles the
     * result.
     */
    private fun openGlobalFolder(view: View) {
        val intent = Intent(this, GlobalFolderActivity::class.java).apply {
            putExtra("param_course_ids", getSelectedCourseIdList())
            putExtra("param_selected_parent_folder_id", parentFolderId)
        }
         folderPickerLauncher.launch(intent)
    }

    private fun showFolderTooltip(view: View) {
        val text = getString(R.string.global_folder_tooltip_text)
        val balloon = TooltipUtils.createBalloon(this, text)
        balloon.showAlignBottom(liveClassBinding.ivGlobalFolderTooltip)
    }

    /**
     * Does nothing until the title has enabled submit. Scheduled classes must be in the future:
     * with scheduleMode 1, a time of 10:00 when it is now 10:05 shows the warning and sends
     * nothing.
     */
    private fun onSubmitClick(view: View) {
        if (isButtonEnabled) {
            val isWebEnabled = if (liveClassBinding.switchWebAttend.isChecked) {
                1
            } else {
                0
            }
            if(calendar!=null) {
                // The schedule time is always taken from calendar, so a go-live-now request also
                // carries a time, set to when initViewModel ran or to the last picked or fetched
                // value.
                scheduleTime = (calendar!!.timeInMillis)

                if (calendar!!.time.before(Calendar.getInstance().time)  && (scheduleMode == 1)) {
                    showSnackbarOrToast(getString(R.string.class_time_should_be_after_current_time), true)
                    return
                }
            }

            // Analytics run inside try/catch, so a tracking failure is logged and never blocks the
            // create request below.
            if (presenter.isLoggedIn()) {
                try {
                    val eventMap: HashMap<String, Any> = HashMap()
                    eventMap.put("isscheduled", scheduleMode)
                    eventMap.put("tutor_id", presenter.getDataManager().getLoggedInUserId())
                    if (sessionType == AppConstants.ScopeLevel.BATCH.value) {
                        eventMap.put("batch_id", entityId)
                        Analytics.trackEvent("batch_details_go_live_now", eventMap, this)
                    } else if (sessionType == AppConstants.ScopeLevel.MULTIPLE_COURSE.value) {
                        eventMap.put("status", presenter.getDataManager().getIsAssigneeEnabled().isTrue())
                        Analytics.trackEvent("live_class_assigned", eventMap, this)
                    }
                } catch (e: java.lang.Exception) {
                    e.logException()
                }
            }
            // Only multiple-course classes send course ids; all other types pass null.
            val courses = if (sessionType == AppConstants.ScopeLevel.MULTIPLE_COURSE.value) {
                getSelectedCourseIdList().toIntArray()
            } else {
                null
            }
            // New services: create with createSessionV3, or reschedule through the dialog for an
            // existing session. Old services: createSession with session id -1, the chosen
            // assignee and the folder id, or the same dialog for an existing session.
            if (isNewServicesEnabled) {
                if (!isExistingSession) {
                    presenter.createSessionV3(
                        entityId,
                        sessionType,
                        liveClassBinding.etTitle.text.toString(),
                        scheduleTime,
                        scheduleMode,
                        isWebEnabled,
                        isExistingSession,
                        -1,
                        liveClassBinding.switchRecording.isChecked,
                        liveClassBinding.switchShowOnWeb.isChecked,
                        paramList
                    )
                } else {
                    showRescheduleDialog(courses, isWebEnabled)
                }
            } else if (!isExistingSession) {
                presenter.createSession(
                    courses,
                    entityId,
                    sessionType,
                    liveClassBinding.etTitle.text.toString(),
                    scheduleTime,
                    scheduleMode,
                    isWebEnabled,
                    isExistingSession,
                    -1,
                    liveClassBinding.switchRecording.isChecked,
                    liveClassBinding.switchShowOnWeb.isChecked,
                    presenter.getSelectedAssignee(),
                    parentFolderId
                )
            } else {
                showRescheduleDialog(courses, isWebEnabled)
            }
        }
    }

    /**
     * Turning scheduling on starts scheduleTime at now and shows the time row; turning it off
     * clears scheduleTime and returns the button to go-live-now.
     */
    private fun onScheduleToggled(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            scheduleMode = 1
            scheduleTime=Calendar.getInstance().timeInMillis

            liveClassBinding.layoutScheduleTime.visibility = View.VISIBLE
            liveClassBinding.btnGoLive.text =getString(R.string.schedule)
        } else {
            scheduleMode = 0
            scheduleTime=null
            liveClassBinding.layoutScheduleTime.visibility = View.GONE
            liveClassBinding.btnGoLive.text =getString(R.string.go_live_now)
        }
    }

    /**
     * On date picker callback
     * @param year selected year
     * @param month selected month, January=0
     * @param day selected day
     */
    private fun onDateSet(year: Int, month: Int, day: Int) {
        calendar?.set(Calendar.YEAR, year)
        calendar?.set(Calendar.MONTH, month)
        calendar?.set(Calendar.DAY_OF_MONTH, day)
        // Picking a date always chains to the time picker; the date label changes only once a time
        // is picked.
        showTimePicker()
    }

    /**
     * Shows date picker for selecting class date.
     */
    private fun showDatePicker() {
        // Hides the keyboard first so it does not stay over the dialog.
        clearTitleFocus()
        DatePickerDialogFragment().apply {
            setDate(calendar!!.get(Calendar.YEAR), calendar!!.get(Calendar.MONTH), calendar!!.get(Calendar.DAY_OF_MONTH))
            // Past days cannot be picked, but an earlier time on today's date still can, which is
            // why onTimeSet and onSubmitClick check the time again.
            setMinDate(Calendar.getInstance().timeInMillis)
            setOnDateSetListener { mYear, mMonth, mDay -> onDateSet(mYear, mMonth, mDay) }
            show(supportFragmentManager, DatePickerDialogFragment.TAG)
        }
    }
    /**
     * Shows Time picker for selecting class time.
     */
    private fun showTimePicker() {
        TimePickerDialogFragment().apply {
            setTime(calendar!!.get(Calendar.HOUR_OF_DAY), calendar!!.get(Calendar.MINUTE), false)
            setOnTimeSetListener { mHour, mMinute -> onTimeSet(mHour, mMinute) }
            show(supportFragmentManager, TimePickerDialogFragment.TAG)
        }
    }

    /**
     * On time picker callback
     * @param hour selected hour of day
     * @param minute selected minute
     */
    private fun onTimeSet(hour: Int, minute: Int) {
        calendar?.set(Calendar.HOUR_OF_DAY, hour)
        calendar?.set(Calendar.MINUTE, minute)
        // The label is updated even for a past time; this only warns, and onSubmitClick blocks
        // sending only while scheduleMode is 1.
        calendar?.time?.let { liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(it.time) }

        calendar?.let {
            if (it.time.before(Calendar.getInstance().time)) {
                showSnackbarOrToast(getString(R.string.class_time_should_be_after_current_time), true)
            }
        }
    }

    /**
     * Stays on screen until dismissed; its action opens the recharge screen.
     */
    private fun showSnackbar(message: String) {
        Snackbar.make(findViewById(R.id.llLayout), message, Snackbar.LENGTH_INDEFINITE).apply {
            setTextColor(ContextCompat.getColor(this@AgoraLiveClassesActivity, R.color.black))
            setBackgroundTint(ContextCompat.getColor(this@AgoraLiveClassesActivity, R.color.color_CEE7F5))
            setActionTextColor(ContextCompat.getColor(this@AgoraLiveClassesActivity, R.color.colorPrimary))
            setAction(getString(R.string.recharge_now)) { openRecharge(it) }
            show()
        }
    }

    private fun openRecharge(view: View) {
        // Request code 9098 makes onActivityResult refetch live data after a successful recharge.
        startActivityForResult(Intent(this, SmsRechargeActivity::class.java).putExtra("live", true), 9098)
    }

    /**
     * Back, toolbar navigation and the home item all open this exit confirmation instead of
     * closing at once; ExitDialogListener decides what confirming does.
     */
    override fun onBackPressed() {
        val confirmationDialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.exit), getString(R.string.are_you_sure_want_to_exit_msg),null)
        confirmationDialog.setListener(ExitDialogListener(confirmationDialog, this))
        confirmationDialog.show(supportFragmentManager, getString(R.string.exit))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 9098 comes from openRecharge and refetches live data so the credit state is current; 101
        // comes from openCourseList and replaces the selection.
        if (requestCode == 9098 && resultCode == RESULT_OK) {
            presenter.fetchLiveData(entityId, sessionType)
        } else if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            val courses = data.getParcelableArrayListExtra<LiveCourseModel>("PARAM_COURSE_LIST")
            courses?.let {
                selectedCourses.clear()
                selectedCourses.addAll(courses)
                updateCourseSummary(courses, true)
                // A new selection resets the assignee to the signed-in user, when the assignee
                // feature is on and a current user is known, and shows the tooltip explaining it.
                if (presenter.getDataManager().getIsAssigneeEnabled().isTrue() && currentUser != null) {
                    presenter.setSelectedAssignee(currentUser)
                    updateAssigneeLabel()
                    showAssigneeTooltip()
                }
            }
        }
    }

    /**
     * A title from the server wins; otherwise a batch name extra gives "<batch name> <date,
     * time>"; otherwise the field is left as it is and its clear icon hidden. Setting the text
     * runs the title watcher, which enables submit.
     */
    private fun updatePrefilledTitle(prefilledTitle: String?) {
        when {
            prefilledTitle != null -> {
                liveClassBinding.ivClearTitle.visibility = View.VISIBLE
                liveClassBinding.etTitle.setText(prefilledTitle)
            }
            intent.hasExtra("PARAM_BATCH_NAME") -> {
                liveClassBinding.ivClearTitle.visibility = View.VISIBLE
                @SuppressLint("StringFormatInvalid")
                val formatString = String.format(
                        getString(R.string.comma_separated_full_date_time),
                        DateUtils2.formatDate(Date().time, DateUtils2.DATE_FORMAT),
                        DateUtils2.formatDate(Date().time, DateUtils2.TIME_FORMAT)
                )
                liveClassBinding.etTitle.setText(String.format("%s %s", intent.getStringExtra("PARAM_BATCH_NAME"), formatString))
            }
            else -> liveClassBinding.ivClearTitle.visibility = View.INVISIBLE
        }
    }

    private fun clearTitleFocus() {
        liveClassBinding.etTitle.clearFocus()
        hideKeyboard()
    }

    /**
     * Shows at most three names and adds up every course's subscribers. Example: five courses A to
     * E with 10 subscribers each show "A, B, C", then "+2" plus the space_more text, hide the add
     * icon, set 50 students and, when asked, toast 4 more courses added.
     */
    @SuppressLint("StringFormatInvalid")
    private fun updateCourseSummary(courses: ArrayList<LiveCourseModel>, shouldShowSnackbar: Boolean) {
        val sb = StringBuilder()
        var countTotalSubscribers = 0
        for (i in courses.indices) {
            if (i == 0) {
                sb.append(courses[i].name)
            } else {
                if (i < 3) {
                    sb.append(", ").append(courses[i].name)
                }
            }
            countTotalSubscribers += courses[i].subscribers?.toInt() ?: 0
        }

        expectedStudents = countTotalSubscribers

        updateStudentCount()

        liveClassBinding.tvCourseNames.text = sb.toString().trim()
        if (courses.size > 3) {
            liveClassBinding.tvMoreCourses.text = "+${courses.size - 3}${getString(R.string.space_more)}"
        } else
            liveClassBinding.tvMoreCourses.text = getString(R.string.add_more_courses)
        liveClassBinding.ivAddMoreCourses.visibility = (courses.size <= 3).toVisibility()

        if (courses.size > 1 && shouldShowSnackbar) Toast.makeText(this, getString(R.string.more_course_added, courses.size - 1), Toast.LENGTH_SHORT).show()
    }

    /**
     * Writes expectedStudents into the go-live student-count label.
     */
    private fun updateStudentCount() {
        liveClassBinding.tvStudentCount.text = String.format(
                getString(R.string.go_live_with_n_students),
                expectedStudents.toString()
        )
    }

    /**
     * Reveals the course picker, the student count and the divider used only by multiple-course
     * classes.
     */
    private fun showGoLiveUi() {
        liveClassBinding.layoutCourses.visibility = View.VISIBLE
        liveClassBinding.layoutStudentCount.visibility = View.VISIBLE
        liveClassBinding.viewCoursesDivider.visibility = View.VISIBLE
        @SuppressLint("StringFormatInvalid")
        val formatString =
            String.format(getString(R.string.go_live_with_n_students), expectedStudents.toString())
        liveClassBinding.tvStudentCount.text = formatString
    }

    private fun readIntentFlags() {
        isNewServicesEnabled = intent.getBooleanExtra("PARAM_IS_NEW_SERVICES_ENABLED", false)
    }

    /**
     * Keeps only selected courses and drops those with a null id; the result feeds the create
     * call, the assignee fetch and the folder picker.
     */
    private fun getSelectedCourseIdList(): ArrayList<Int> {
        return selectedCourses.filter { it.isSelected == 1 }.mapNotNull { it.courseId?.toInt() }.toCollection(ArrayList())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // The menu item inflated in onCreateOptionsMenu deletes the session after the same
            // confirmation as the cancel button.
            R.id.option_1 -> {
                showCancelDialog()
                true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The delete item is added only when editing an existing session that is not a duplicate.
        if (isExistingSession && !isDuplicate) {

            menuInflater.inflate(R.menu.menu_single_option, menu)
            val deleteItem = menu.findItem(R.id.option_1)
            deleteItem.setIcon(R.drawable.ic_chat_delete_new_white)
        }
        return true
    }

    /**
     * When isLiveClassEliglible is 0 nothing was started: the message appears with a recharge
     * action if showRechargeButton is 1, otherwise as an error. A scheduled class posts
     * SessionEndedEvent and closes; a live-now class opens the preview.
     */
    override fun onSessionCreated(response: CreateLiveSessionResponseModel) {
        if (response.data?.isLiveClassEliglible == 0) {
            if (response.data?.showRechargeButton == 1) {
                showSnackbar(response.message)
            } else {
                showError(response.message)
            }
        } else {

            if (scheduleMode == 1) {
                showToast(getString(R.string.live_class_is_scheduled))
            (this.application as ValmeraApplication).getEventBus()
                    .send(SessionEndedEvent())
            finish()
            } else {
                openSessionPreview(response)
            }
        }
    }




    /**
     * Chooses the binder by response type: old-API sessions arrive as LiveSessionResponse and V3
     * sessions as LiveSessionV3Response.
     */
    @Throws(ParseException::class)
    override fun onSessionFetched(sessionResponse: SessionResponse) {
        when (sessionResponse) {
                is LiveSessionResponse -> {
                    bindSessionResponse(
                            sessionResponse
                    )
                }
                is LiveSessionV3Response -> {
                    bindSessionV3Response(
                            sessionResponse
                    )
                }
        }
    }

    /**
     * With new services, schedule and web flags come from the V3 booleans, otherwise from the 0/1
     * integer fields. When duplicating it copies the schedule, students, type and courses and
     * marks the button as update schedule. When editing it fills the switches and refetches live
     * data for the session's entity.
     */
    @Throws(ParseException::class)
    private fun bindSessionV3Response(sessionEntity: LiveSessionV3Response) {
        liveClassBinding.etTitle.setText(sessionEntity.title)
        val isScheduled = if (isNewServicesEnabled) sessionEntity.isScheduled
        else sessionEntity.isSchedule == 1
        val isWebEnabled = if (isNewServicesEnabled) sessionEntity.showRecordingOnWeb
        else sessionEntity.isWeb == 1
        val showVideoOnWeb = if (isNewServicesEnabled) sessionEntity.canAttendFromWeb
        else sessionEntity.showVideoOnWeb == 1

        if (isExistingSession && isDuplicate) {
            expectedStudents = sessionEntity.expectedStudents ?: 0

            updateStudentCount()

            scheduleMode = 1

            scheduleTime = DateUtils2.parseDateToMillis(sessionEntity.scheduleTime)
            val date = Calendar.getInstance().time
            // A missing schedule time becomes 0L, which is the epoch, so the label and calendar
            // show that instant.
            date.time = scheduleTime ?: 0L
            calendar?.time = date

            liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(date.time)
            // The V3 type arrives as text and is converted to the numeric session type through
            // CurrencyFormatter.getTypeValue.
            sessionEntity.type?.let { sessionType = CurrencyFormatter.getInstance().getTypeValue(it) }
            // Courses are appended, not replacing earlier entries, so a selection seeded in
            // onCreate is kept alongside them.
            sessionEntity.courses?.forEach { course ->
                this.selectedCourses.add(LiveCourseModel().apply {
                    this.name = course.name
                    this.courseId = course.id
                    this.subscribers = course.subscribers
                    this.isSelected = 1
                })
            }
            updateCourseSummary(selectedCourses, false)
            liveClassBinding.btnGoLive.text = getString(R.string.update_schedule)
            liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
            liveClassBinding.switchWebAttend.isChecked = sessionEntity.isWeb == 1
            liveClassBinding.switchShowOnWeb.isChecked = sessionEntity.showVideoOnWeb == 1
            setButtonEnabled(true)
        } else {

            liveClassBinding.switchSchedule.isChecked = isScheduled
            if (liveClassBinding.switchSchedule.isChecked) {

                scheduleTime = DateUtils2.parseDateToMillis(sessionEntity.scheduleTime)
                val date = Calendar.getInstance().time
                date.time = scheduleTime ?: 0L
                calendar?.time = date
                liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(date.time)
            }
            // The web-attend switch takes the computed showVideoOnWeb value and the show-on-web
            // switch takes isWebEnabled.
            liveClassBinding.switchWebAttend.isChecked = showVideoOnWeb
            liveClassBinding.switchShowOnWeb.isChecked = isWebEnabled
            entityId = sessionEntity.entityId ?: -1


            sessionEntity.type?.let { sessionType = CurrencyFormatter.getInstance().getTypeValue(it) }

            if (isNewServicesEnabled) {
                presenter.fetchLiveDataV3(paramList.entityType.toString(), paramList.sessionId, entityId)
            } else {
                presenter.fetchLiveData(entityId, sessionType)
            }
        }

        // Runs last, so the multiple-course check inside setupAssignee sees the sessionType just
        // taken from the server.
        setupAssignee(sessionEntity.defaultAssignee, sessionEntity.currentUser)

    }

    /**
     * Same flow as bindSessionV3Response, except that the type arrives already numeric and is
     * copied as it is, with -1 when it is missing.
     */
    @Throws(ParseException::class)
    private fun bindSessionResponse(sessionEntity: LiveSessionResponse) {
        liveClassBinding.etTitle.setText(sessionEntity.title)
        val isScheduled = if (isNewServicesEnabled) sessionEntity.isScheduled
        else sessionEntity.isSchedule == 1
        val isWebEnabled = if  (isNewServicesEnabled) sessionEntity.showRecordingOnWeb
        else sessionEntity.isWeb == 1
        val showVideoOnWeb =  if (isNewServicesEnabled) sessionEntity.canAttendFromWeb
        else sessionEntity.showVideoOnWeb == 1

        if (isExistingSession && isDuplicate) {
            expectedStudents = sessionEntity.expectedStudents ?: 0

            updateStudentCount()

            scheduleMode = 1

            scheduleTime = DateUtils2.parseDateToMillis(sessionEntity.scheduleTime)
            val date = Calendar.getInstance().time
            date.time = scheduleTime ?: 0L
            calendar?.time = date

            liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(date.time)
            sessionType = sessionEntity.type ?: -1

            sessionEntity.courses?.forEach { course ->
                this.selectedCourses.add(LiveCourseModel().apply {
                    this.name = course.name
                    this.courseId = course.id
                    this.subscribers = course.subscribers
                    this.isSelected = 1
                })
            }
            updateCourseSummary(selectedCourses, false)
            liveClassBinding.btnGoLive.text = getString(R.string.update_schedule)
            liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
            liveClassBinding.switchWebAttend.isChecked = sessionEntity.isWeb == 1
            liveClassBinding.switchShowOnWeb.isChecked = sessionEntity.showVideoOnWeb == 1
            setButtonEnabled(true)
        } else {

            liveClassBinding.switchSchedule.isChecked = isScheduled
            if (liveClassBinding.switchSchedule.isChecked) {
                scheduleTime = DateUtils2.parseDateToMillis(sessionEntity.scheduleTime)
                val date = Calendar.getInstance().time
                date.time = scheduleTime ?: 0L
                calendar?.time = date
                liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(date.time)
            }
            liveClassBinding.switchWebAttend.isChecked = showVideoOnWeb
            liveClassBinding.switchShowOnWeb.isChecked = isWebEnabled
            entityId = sessionEntity.entityId ?: -1
            sessionType = sessionEntity.type ?: -1
            if (isNewServicesEnabled) {
                presenter.fetchLiveDataV3(paramList.entityType.toString(), paramList.sessionId, entityId)
            } else {
                presenter.fetchLiveData(entityId, sessionType)
            }
        }

        setupAssignee(sessionEntity.defaultAssignee, sessionEntity.currentUser)

    }

    /**
     * Refreshes the title, recharge notice, student limit, promo card, credit warning, assignee
     * and folder row from live data; a later refetch after recharge runs it all again.
     */
    override fun onLiveDataFetched(response: LiveDataResponseModel) {
        updatePrefilledTitle(response.data?.prefilledTitle)
        val liveData = response.data
        // Recharge notices are shown only for multiple-course classes and only when the message is
        // not empty.
        if (liveData != null && sessionType == AppConstants.ScopeLevel.MULTIPLE_COURSE.value && liveData.rechargeMessage.length > 0) {
            showSnackbar(liveData.rechargeMessage)
        }
        // A present maxStudents replaces whatever count was there before.
        response.data?.maxStudents?.let {
            expectedStudents = it.toInt()
            updateStudentCount()
        }
        response.data?.liveCardPromo?.let { liveCardPromo ->
            liveClassBinding.layoutLiveCardPromo.visibility = View.VISIBLE

            // Uses the promo's background color, with a fixed fallback color string when that is
            // missing.
            ImageUtils.setBackgroundColors(liveClassBinding.layoutPromoBackground, liveCardPromo.bgColor, "#FFF9ED")
            liveClassBinding.tvPromoText.text = liveCardPromo.text
            ImageUtils.loadImage(liveClassBinding.ivPromoIcon, liveCardPromo.icon, ContextCompat.getDrawable(this, R.drawable.ic_no_connection))

            // The promo deeplink is followed when the promo card is tapped.
            liveCardPromo.deeplink?.let { deeplink ->
                liveClassBinding.layoutLiveCardPromo.setOnClickListener {
                    DeeplinkNavigator.navigate(this, deeplink, presenter.getUser().type)
                }
            }
        }

        // The credit warning comes from the launching intent, not from the server response.
        val creditMessage = intent.getParcelableExtra<CreditsExhaustedMessage?>("PARAM_CREDIT_EXHAUST_MESSAGE")
        creditMessage?.let { message ->
            CreditsMessageBinder.bind(liveClassBinding.tvCreditsWarning, message, this)
        }
        setupAssignee(response.data?.defaultAssignee,response.data?.currentUser)
        liveClassBinding.llGlobalFolder.visibility = response.data?.isglobalFolderEnabled.isTrue().toVisibility()
    }

    /**
     * Returns RESULT_OK to the caller only while isDuplicate is still set, then posts
     * SessionEndedEvent and closes.
     */
    override fun onSessionDeleted() {
        if(isDuplicate)
            setResult(RESULT_OK)
        showToast(getString(R.string.live_class_is_deleted))
        (this.application as ValmeraApplication).getEventBus()
                .send(SessionEndedEvent())
        finish()
    }

    override fun showForceEndSuccess() {
        // The message goes in the last argument and the heading is empty; the listener only
        // dismisses the dialog.
        val confirmationDialog = CommonMessageDialog.newInstance("", getString(R.string.got_it), null,getString(R.string.force_end_class_success_msg))
        confirmationDialog.setListener(DismissDialogListener(confirmationDialog))
        confirmationDialog.show(supportFragmentManager, getString(R.string.exit))
    }

    override fun onCreateSessionError(errorData: CreateSessionErrorModel) {
        // The dialog appears only when both the heading and the alert text are present; otherwise
        // the error is dropped.
        if (errorData.headingText != null && errorData.alertString != null) {
            // Declared first as null so the listener can refer to the dialog it belongs to and
            // dismiss it after telling the presenter.
            var mConfirmDialog: ConfirmDialog? = null
            mConfirmDialog = ConfirmDialog(
                this,
                3,
                R.drawable.ic_publish_dialog,
                errorData.headingText,
                errorData.alertString,
                errorData.buttonText ?: getString(R.string.okay),
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onConfirm(totalCount: Int) {
                        presenter.onErrorDialogConfirmed()
                        mConfirmDialog?.dismiss()
                    }

                    override fun onCancel(totalCount: Int) {}
                })
            mConfirmDialog.show()
        }
    }

    /**
     * Same decision as onSessionCreated, read from response.session; the preview opens with the V3
     * liveSessionId.
     */
    override fun onSessionCreatedV3(response: CreateData) {
        if(response.session.isLiveClassEliglible == 0) {
            if(response.session.showRechargeButton == 1)
                showSnackbar(response.message)
            else
                showError(response.message)

        } else {
            if (scheduleMode == 1) {
                showToast(getString(R.string.live_class_is_scheduled))
                    (this.application as ValmeraApplication).getEventBus()
                            .send(SessionEndedEvent())

                finish()
            } else {
           val isUserTypeThree = presenter.getUser().type == 3
           startActivity(
               SessionPreviewActivity.createIntent(
                   this,
                   isUserTypeThree,
                   response.session.liveSessionId.toString(),
                   false,
                   "0",
                   whoCalledMe,
                   null,
                   presenter.getIsAgora(),
                   response.session.title,
                   sessionType,
                   isNewServicesEnabled
               )
           )
                finish()
            }
        }
    }

    /**
     * Confirming sends the form again with isExistingSession as it stands. The old API receives
     * sessionId and the values passed in as c and b; the V3 call sends -1 and relies on paramList.
     */
    private fun showRescheduleDialog(c: IntArray?, b: Int) {
        val mConfirmDialog = ConfirmDialog(this, 3,  R.drawable.ic_publish_dialog,
            getString(R.string.reschedule_confirmation),
            getString(R.string.reschedule_confirmation_msg),
            getString(R.string.yes_reschedule),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onConfirm(totalCount: Int) {
                    if (isNewServicesEnabled) {
                        presenter.createSessionV3(
                            entityId,
                            sessionType,
                            liveClassBinding.etTitle.text.toString(),
                            scheduleTime,
                            scheduleMode,
                            b,
                            isExistingSession,
                            -1,
                            liveClassBinding.switchRecording.isChecked,
                            liveClassBinding.switchShowOnWeb.isChecked,
                            paramList
                        )
                    } else {
                        presenter.createSession(
                            c, entityId, sessionType,
                            liveClassBinding.etTitle.text.toString(),
                            scheduleTime,
                            scheduleMode,
                            b,
                            isExistingSession,
                            sessionId,
                            liveClassBinding.switchRecording.isChecked,
                            liveClassBinding.switchShowOnWeb.isChecked,
                            presenter.getSelectedAssignee(),
                            parentFolderId
                        )
                    }
                }

                override fun onCancel(totalCount: Int) {}
            })
        mConfirmDialog.show()
    }

    /**
     * Old-API counterpart of the session binders with numeric fields, which also shows the folder
     * row and restores the stored folder.
     */
    override fun onExistingSessionFetched(response: ExistingData) {
        liveClassBinding.etTitle.setText(response.title)
        if (isExistingSession && isDuplicate) {
            expectedStudents = response.expectedStudents

            updateStudentCount()

            scheduleMode = 1

            scheduleTime = response.scheduleTime
            val date = Calendar.getInstance().time
            date.time = scheduleTime ?: 0L
            calendar?.time = date

            liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(date.time)
            sessionType = response.type
            entityId = response.entityId
            response.courses?.forEach { course ->
                this.selectedCourses.add(LiveCourseModel().apply {
                    this.name = course.name
                    this.courseId = course.id
                    this.subscribers = course.subscribers
                    this.isSelected = 1
                })
            }
            updateCourseSummary(selectedCourses, false)
            liveClassBinding.btnGoLive.text = getString(R.string.update_schedule)
            liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
            liveClassBinding.switchWebAttend.isChecked = (response.isWeb == 1)
            liveClassBinding.switchShowOnWeb.isChecked = (response.showVideoOnWeb == 1)
            setButtonEnabled(true)
        } else {
            liveClassBinding.switchSchedule.isChecked = (response.isSchedule == 1)
            if (liveClassBinding.switchSchedule.isChecked) {
                scheduleTime = response.scheduleTime
                val date = Calendar.getInstance().time
                date.time = scheduleTime ?: 0L
                calendar?.time = date
                liveClassBinding.tvDateTime.text = DateUtils2.formatDateTime(date.time)
            }
            liveClassBinding.switchWebAttend.isChecked = (response.isWeb == 1)
            liveClassBinding.switchShowOnWeb.isChecked = (response.showVideoOnWeb == 1)
            entityId = response.entityId
            sessionType = response.type
            presenter.fetchLiveData(entityId, sessionType)
        }

        setupAssignee(response.defaultAssignee, response.currentUser)
        liveClassBinding.llGlobalFolder.visibility = response.isglobalFolderEnabled.isTrue().toVisibility()
        response.parentFolderDetails?.let {
            parentFolderId = it.folderId
            liveClassBinding.tvFolderName.text = it.folderName
            liveClassBinding.tvFolderName.setTextColor(ContextCompat.getColor(this, R.color.DE000000))
            liveClassBinding.rbSelectFolder.isChecked = true
            // performClick runs the radio button's click listener, showFolderInfo, which setting
            // isChecked alone does not do.
            liveClassBinding.rbSelectFolder.performClick()

        }
    }

    /**
     * Only records the flag; each caller changes the button's background itself.
     */
    private fun setButtonEnabled(value: Boolean) {
        isButtonEnabled = value
    }

    /**
     * Converts a minute count to seconds using a Long, so 90 gives 5400.
     */
    private fun Int.getPeriodInSeconds() = 60L * this

    private fun updateAssigneeLabel() {
        // Shows the presenter's selected assignee, or no name when there is none.
        liveClassBinding.tvAssigneeName.text = presenter.getSelectedAssignee()?.name
    }
}
