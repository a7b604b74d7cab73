/*
 * Runs one live class on screen. onCreate builds the player, view model and panels, asks the view
 * model to join and starts a grace timer, and the view model's room answer then hands the token to
 * the SDK. SDK callbacks for tracks, the session store, key changes and errors go to small helpers
 * in this package, each given the activity itself. The activity owns the player, the SDK client,
 * the grace timer and the headset receiver: the receiver is registered in onStart and dropped in
 * onStop, and the rest is released in onDestroy. Closing runs through closeSession, which stops
 * the timer and any screen share, signals the end on the bus and finishes.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityLiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.HandRaiseRequest
import co.valmera.app.ui.antmedia.ui.session.events.AppEventBus
import co.valmera.app.ui.antmedia.ui.session.events.SessionEndedEvent
import co.valmera.app.ui.antmedia.ui.session.events.TutorVideoDisabledEvent
import co.valmera.app.ui.antmedia.ui.session.fragments.LeaderboardFragment
import co.valmera.app.ui.antmedia.ui.session.fragments.PollsFragment
import co.valmera.app.ui.antmedia.ui.session.receiver.HeadSetConnectivityReceiver
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.BlockedPackagesFetcher
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sessionstore.HMSKeyChangeListener
import live.hms.video.sessionstore.HmsSessionStore

/**
 * The live-class room: the tutor's video in the player, a placeholder while there is none, the room, chat and
 * trial-course panels, a side panel for polls and the leaderboard, the hand raise, and the warnings the helpers in
 * this package raise. It enters the room with the server's token through the live-video SDK, whose updates (tracks,
 * the shared session store) it hands to the helpers here; the SDK is a stand-in, so no updates arrive by themselves.
 */
class LiveSessionActivity : BaseActivity(), HMSUpdateListener, HMSKeyChangeListener {
    /**
     * Nullable so that updateMediaViews, updateRq, showSnackbar and the panel helpers return
     * quietly when no layout is set.
     */
    var binding: ActivityLiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var simpleExoplayer: ExoPlayer
    /**
     * lazy keeps the first instance the provider returns, so every later use sees that same
     * fragment.
     */
    val leaderboardFragment: LeaderboardFragment by lazy { LeaderboardFragmentProvider.instance() }
    val pollsFragment: PollsFragment by lazy { PollsFragment.newInstance() }

    var isLeaderBoardActive = false
    var shouldIgnoreLeaderBoard = false
    var isPollResultShown = false
    /**
     * When true, resetHandRaiseState also moves the local peer back to the student role;
     * clearPendingState sets it back to false.
     */
    var isStageExitPending = false
    private var pollEnabled = true
    /**
     * Id of the poll open in the panel, taken from the poll's id key; null before any poll and
     * after resetPollState.
     */
    private var currentPollId: String? = null
    /**
     * Built once by initWarningDialog; setCancelable(false) means back cannot dismiss it, so its
     * OK button, which closes the class, is the only way out.
     */
    private var primaryDialog: AlertDialog? = null
    /**
     * Non-null only while the grace countdown runs, which is what isSessionTimerRunning reports.
     */
    private var sessionTimer: CountDownTimer? = null
    private var snackbar: Snackbar? = null
    private val headSetReceiver = HeadSetConnectivityReceiver()
    private var isScreenShared = false
    /**
     * One SDK client for the activity's life: it joins in onRoomAnswered and leaves in leaveRoom
     * and onDestroy.
     */
    var hmsSdk = HMSSDK()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLiveSessionBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        mLiveSessionViewModel = ViewModelProvider(this, viewModelFactory)[LiveSessionViewModel::class.java]
        // The id arrives as a string extra; a missing or non-numeric value becomes -1.
        mLiveSessionViewModel.sessionId = intent.getStringExtra(PARAM_SESSION_ID)?.toIntOrNull() ?: -1
        simpleExoplayer = ExoPlayer.Builder(this).build()
        binding.playerView.player = simpleExoplayer
        // A missing or empty URL leaves the player without any media item.
        intent.getStringExtra(PARAM_HLS_URL)?.takeIf { it.isNotEmpty() }?.let {
            simpleExoplayer.setMediaItem(MediaItem.fromUri(it))
            simpleExoplayer.prepare()
        }
        // A missing tutor track matters only once the class is live; then the bus announces the
        // disabled video and the media views hide.
        mLiveSessionViewModel.getTutorVideoTrack().observe(this) { track ->
            if (track == null && mLiveSessionViewModel.isLiveStarted()) {
                AppEventBus.getInstance().getLiveEventChannel().trySend(TutorVideoDisabledEvent())
                HideMediaViewsAction(this).invoke()
            }
        }
        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them, and adding them again would stack duplicates.
        showPanels(savedInstanceState == null)
        binding.ivHandRaise.setOnClickListener { showWithdrawDialog() }
        // The hand-raise button is for students only, and screen sharing is for the tutor only.
        binding.btnHandRaise.isVisible = !isTutor()
        binding.btnHandRaise.setOnClickListener { raiseHand() }
        binding.btnScreenShare.isVisible = isTutor()
        binding.btnScreenShare.setOnClickListener { toggleScreenShare() }
        binding.btnLeave.setOnClickListener { showLeaveDialog() }
        updateMediaViews()
        // Marked connected before the join is requested; leaveRoom sets it back to false.
        mLiveSessionViewModel.setRoomConnected(true)
        mLiveSessionViewModel.getRoomLiveData().observe(this) { onRoomAnswered(it) }
        mLiveSessionViewModel.joinRoom()
        if (isTutor()) mLiveSessionViewModel.sendEvent("START")
        // Started here so the class closes after BLOCKED_APPS_GRACE_MS, 60 s, unless
        // stopSessionTimer is called first.
        startSessionTimer()
        // The check runs once with the list known now; saveBlockedPackages runs it again whenever
        // a new list is saved.
        lifecycleScope.launch { BlockedPackagesFetcher.fetch(this@LiveSessionActivity, BlockedPackagesListener(this, this@LiveSessionActivity)) }
        mLiveSessionViewModel.fetchBlockedPackages()
        // Collects live events for as long as the activity's lifecycle scope lasts.
        lifecycleScope.launch { ObserveLiveEventsCoroutine().invoke() }
    }

    /** The room and chat panels, and the trial-course card in a trial class. */
    private fun showPanels(firstStart: Boolean) {
        if (!firstStart) return
        val transaction = supportFragmentManager.beginTransaction()
            .add(R.id.fl_room, LiveSessionRoomProvider.instance())
            .add(R.id.fl_chat, ChatFragmentProvider.instance())
        if (intent.getBooleanExtra(PARAM_IS_TRIAL_CLASS, false)) {
            transaction.add(R.id.fl_trial, TrialCourseFragmentProvider.instance())
        }
        // commitNow adds the fragments synchronously, so they exist before onCreate returns.
        transaction.commitNow()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(AudioManager.ACTION_HEADSET_PLUG).apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        }
        // Not exported, so other apps cannot send to it, while the system broadcasts in the filter
        // still arrive.
        ContextCompat.registerReceiver(this, headSetReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        // Unregistered in onStop to pair with onStart, so each visible period registers exactly
        // once.
        unregisterReceiver(headSetReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        // The timer is cancelled first so its onFinish cannot call closeSession on a destroyed
        // activity; then the room is left and the player released so neither outlives the screen.
        stopSessionTimer()
        hmsSdk.leave(null)
        simpleExoplayer.release()
        super.onDestroy()
    }

    /** A fresh list of blocked apps from the server: the installed ones are looked up again. */
    override fun saveBlockedPackages(blockedPackages: ArrayList<String>) {
        super.saveBlockedPackages(blockedPackages)
        lifecycleScope.launch { BlockedPackagesFetcher.fetch(this@LiveSessionActivity, BlockedPackagesListener(this, this@LiveSessionActivity)) }
    }

    /**
     * Creates the dialog only on the first call; later calls keep the same dialog.
     */
    fun initWarningDialog() {
        if (primaryDialog == null) {
            primaryDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ -> closeSession() }
                .create()
        }
    }

    fun getPrimaryDialog(): AlertDialog? = primaryDialog

    /**
     * The room stays open for [BLOCKED_APPS_GRACE_MS] while the blocked-apps check runs; a clean check stops the timer,
     * otherwise the class closes when it runs out.
     */
    private fun startSessionTimer() {
        // With the interval equal to the whole length, the ticks carry nothing and only onFinish
        // acts.
        sessionTimer = object : CountDownTimer(BLOCKED_APPS_GRACE_MS, BLOCKED_APPS_GRACE_MS) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // Cleared before closeSession so that its stopSessionTimer call finds nothing to
                // cancel and isSessionTimerRunning already reads false.
                sessionTimer = null
                closeSession()
            }
        }.start()
    }

    fun stopSessionTimer() {
        sessionTimer?.cancel()
        sessionTimer = null
    }

    fun isSessionTimerRunning() = sessionTimer != null

    /** The server's token lets the SDK join the room; a class the server refuses closes with its reason. */
    private fun onRoomAnswered(resource: Resource<JoinHMSSessionResponseModel>) {
        // resource.data?.data is null both when the request failed and when the answer held no
        // room, and both end the screen.
        val room = resource.data?.data
        if (room != null) {
            // The locally stored user name is the name given to the SDK; a missing one becomes
            // empty.
            hmsSdk.join(HMSConfig(getBaseApplication().dataManager.getUserName().orEmpty(), room.token), this)
        } else {
            // A server error shows its own message; any other failure shows the default error
            // text.
            showToast((resource.error as? RetrofitException)?.errorMessage ?: getString(R.string.api_default_error))
            finish()
        }
    }

    /**
     * Leaves the SDK room and stops the player but keeps the activity open; unlike closeSession it
     * sends no event and does not finish.
     */
    fun leaveRoom() {
        hmsSdk.leave(null)
        simpleExoplayer.stop()
        mLiveSessionViewModel.setRoomConnected(false)
    }

    /** The tutor ends the class for everyone; the class lists load again. */
    fun closeSession() {
        stopSessionTimer()
        // Stopped first so the foreground capture service does not outlive the class.
        if (isScreenShared) toggleScreenShare()
        // A student's close sends no END event; it only posts SessionEndedEvent and finishes.
        if (isTutor()) mLiveSessionViewModel.sendEvent("END")
        getBaseApplication().getEventBus().send(SessionEndedEvent())
        finish()
    }

    private fun showLeaveDialog() {
        val dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.leave),
            getString(R.string.leave_class_confirmation), null)
        dialog.setListener(DialogActionListener(dialog, this))
        dialog.show(supportFragmentManager, CommonMessageDialog::class.java.simpleName)
    }

    @Deprecated("Back asks before leaving the class")
    override fun onBackPressed() {
        // Back never leaves directly; the leave dialog decides.
        showLeaveDialog()
    }

    private fun raiseHand() {
        // With a hand already raised, a tap offers withdrawal instead of raising a second time.
        if (mLiveSessionViewModel.getHandRaiseId() != null) {
            showWithdrawDialog()
            return
        }
        mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseRequest.HR_REQ_RAISE)
        // The session id serves as the hand-raise id, so getHandRaiseId turns non-null and the
        // next tap goes to the withdraw dialog.
        mLiveSessionViewModel.setHandRaiseId(mLiveSessionViewModel.sessionId.toString())
        mLiveSessionViewModel.setHandRaiseEnabled(true)
        mLiveSessionViewModel.sendEvent("HAND_RAISE")
        // Shows the raised-hand icon, whose tap offers withdrawal.
        updateRq(true)
    }

    private fun showWithdrawDialog() {
        val dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.withdraw),
            getString(R.string.withdraw_hand_raise), null)
        dialog.setListener(WithdrawDialogListener(dialog, this))
        dialog.show(supportFragmentManager, CommonMessageDialog::class.java.simpleName)
    }

    /** The tutor's screen share runs in a foreground service while it lasts. */
    private fun toggleScreenShare() {
        val service = Intent(this, ScreenCaptureService::class.java)
        // Starting needs a foreground service; stopping sends the STOP action to the running
        // service, and the flag then flips either way.
        if (isScreenShared) startService(service.setAction("STOP")) else ContextCompat.startForegroundService(this, service)
        isScreenShared = !isScreenShared
    }

    fun updateMediaViews() {
        val binding = binding ?: return
        // The placeholder shows exactly when the player is hidden.
        binding.layoutPlaceholder.root.isVisible = !binding.playerView.isVisible
    }

    fun updateRq(shown: Boolean) {
        binding?.ivHandRaise?.isVisible = shown
    }

    fun prepareLeaderBoardView() {
        binding?.flPanel?.isVisible = true
    }

    fun relayFragment(fragment: Fragment) {
        // Only a fragment not yet added replaces what the panel holds.
        if (!fragment.isAdded) showFragment(fragment)
    }

    fun showFragment(fragment: Fragment) {
        // replace leaves this fragment alone in the panel, removing whichever of polls or
        // leaderboard was there; commitNow makes the change at once.
        supportFragmentManager.beginTransaction().replace(R.id.fl_panel, fragment).commitNow()
    }

    fun hidePollResult() {
        isPollResultShown = false
    }

    fun setPollEnabled(enabled: Boolean) {
        pollEnabled = enabled
    }

    fun getCurrentPollId(): String? = currentPollId

    fun resetPollState() {
        isPollResultShown = false
        currentPollId = null
    }

    fun refreshPolls() {
        if (pollsFragment.isAdded) showFragment(pollsFragment)
    }

    fun hasInternet(): Boolean = isNetworkConnected()

    fun relayFl(message: String) {
        showSnackbar(message, Snackbar.LENGTH_LONG, 0)
    }

    fun getSnackbar(): Snackbar? = snackbar

    fun isTutor(): Boolean =
        getBaseApplication().dataManager.getUserType() == AppConstants.UserRole.TUTOR.getValue()

    fun showSnackbar(message: String, duration: Int, code: Int) {
        val root = binding?.root ?: return
        // Kept so that getSnackbar returns the latest one; the code stored as its view tag lets
        // code holding the snackbar tell which message it is.
        snackbar = Snackbar.make(root, message, duration).addCallback(SnackbarCallback(this))
        snackbar?.view?.tag = code
        snackbar?.show()
    }

    /** A toast with the icon at the start of its text. */
    fun showToastMessage(message: String, icon: Int) {
        val text = TextView(this).apply {
            this.text = message
            gravity = Gravity.CENTER_VERTICAL
            // The padding is in pixels, not dp.
            compoundDrawablePadding = 16
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        }
        @Suppress("DEPRECATION")
        Toast(this).apply {
            duration = Toast.LENGTH_SHORT
            view = text
        }.show()
    }

    fun resetHandRaiseState() {
        mLiveSessionViewModel.setHandRaiseId(null)
        updateRq(false)
        // When isStageExitPending was set, the withdrawal also starts the role change back to
        // student.
        if (isStageExitPending) exitStage()
    }

    /** A student who withdraws while on the stage goes back to the student role; the view model learns it once done. */
    private fun exitStage() {
        // Without a local peer, or without a role named exactly student, nothing happens and
        // isStageExitPending stays set.
        val peer = hmsSdk.getLocalPeer() ?: return
        val role = hmsSdk.getRoles().firstOrNull { it.name == STUDENT_ROLE } ?: return
        hmsSdk.changeRoleOfPeer(peer, role, true, RoomRoleChangeListener(RoomParticipants(peer.peerID, role.name), this))
    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        // Handled in a coroutine on the lifecycle scope, which runs on the main thread and is
        // cancelled when the activity is destroyed.
        lifecycleScope.launch { TrackUpdateCoroutine(type, this@LiveSessionActivity, track, peer).run() }
    }

    /** The leaderboard and polls come through the room's shared store; the tutor puts the private-chat choice in it. */
    override fun onSessionStoreAvailable(sessionStore: HmsSessionStore) {
        // Only these two keys are watched; the private-chat key is written but not listened to
        // here.
        sessionStore.addKeyChangeListener(listOf(KEY_LEADERBOARD, KEY_POLL), this)
        if (isTutor()) sessionStore.set(intent.getBooleanExtra("PARAM_PRIVATE_CHAT", false), KEY_PRIVATE_CHAT, SessionStoreListener())
    }

    override fun onKeyChanged(key: String, value: JsonElement?) {
        // Key changes may arrive off the main thread, so the work moves to it before any view is
        // touched.
        runOnUiThread {
            // A poll value that is not a JSON object is ignored, while a leaderboard value, even
            // null, is passed on.
            if (key == KEY_LEADERBOARD) LeaderBoardUpdateTask(value, this).run()
            else if (key == KEY_POLL && value is JsonObject) startPoll(value)
        }
    }

    /** A poll ({id, seconds}) opens in the side panel, which counts its seconds down and then closes it. */
    private fun startPoll(poll: JsonObject) {
        // A poll without an id leaves currentPollId null.
        currentPollId = poll.get("id")?.asString
        pollEnabled = true
        prepareLeaderBoardView()
        showFragment(pollsFragment)
        // For example, a poll with seconds 30 gives a countdown of 30 000 ms.
        SessionCountdownTimer(poll.get("seconds").asLong * 1000, this).start()
    }

    override fun onError(error: HMSException) {
        // SDK errors show as a long snackbar with code 0; a missing description shows an empty
        // one.
        relayFl(error.description.orEmpty())
    }

    fun handleTrackAdded() {
        // Showing the player also hides the placeholder through updateMediaViews.
        binding?.playerView?.isVisible = true
        updateMediaViews()
    }

    fun resetLiveState(state: Int) {
        mLiveSessionViewModel.liveState = state
    }

    fun clearPendingState() {
        isStageExitPending = false
    }

    companion object {
        const val PARAM_SESSION_ID = "PARAM_SESSION_ID"
        const val PARAM_HLS_URL = "PARAM_HLS_URL"
        const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"
        const val PARAM_TITLE = "PARAM_TITLE"
        private const val BLOCKED_APPS_GRACE_MS = 60_000L
        /**
         * Matched exactly against the names in the SDK's role list in exitStage.
         */
        private const val STUDENT_ROLE = "student"
        private const val KEY_LEADERBOARD = "leaderboard"
        private const val KEY_POLL = "poll"
        private const val KEY_PRIVATE_CHAT = "privateChat"

        /**
         * Each argument becomes an extra under its own key; the session id is stored as a string
         * and parsed back to an int in onCreate.
         */
        fun createIntent(
            context: Context, isTutor: Boolean, sessionId: String, isDeeplink: Boolean, existingSession: String?,
            whoCalledMe: String, roomToken: String?, isAgora: Int, paramList: String?, hlsUrl: String,
            isNewServiceEnabled: Boolean, isTrialClass: Boolean, cameraFacing: Int, isPrivateChatEnabled: Boolean,
            batchId: Int, title: String
        ): Intent = Intent(context, LiveSessionActivity::class.java)
            .putExtra("PARAM_IS_TUTOR", isTutor)
            .putExtra(PARAM_SESSION_ID, sessionId)
            .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
            .putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
            .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
            .putExtra("PARAM_ROOM_TOKEN", roomToken)
            .putExtra("PARAM_IS_AGORA", isAgora)
            .putExtra("PARAM_LIST", paramList)
            .putExtra(PARAM_HLS_URL, hlsUrl)
            .putExtra("PARAM_IS_NEW_SERVICE_ENABLED", isNewServiceEnabled)
            .putExtra(PARAM_IS_TRIAL_CLASS, isTrialClass)
            .putExtra("PARAM_CAMERA_FACING", cameraFacing)
            .putExtra("PARAM_PRIVATE_CHAT", isPrivateChatEnabled)
            .putExtra("PARAM_BATCH_ID", batchId)
            .putExtra(PARAM_TITLE, title)
    }
}
