package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.AlertDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.databinding.ActivityLiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.fragments.LeaderboardFragment
import co.valmera.app.ui.antmedia.ui.session.fragments.PollsFragment
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import com.google.android.material.snackbar.Snackbar

/**
 * The live-class room: the tutor's video in the player, a placeholder while there is none, a side
 * panel for polls and the leaderboard, the hand-raise icon, and the warnings the helpers in this
 * package raise.
 */
class LiveSessionActivity : BaseActivity() {
    var binding: ActivityLiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var simpleExoplayer: ExoPlayer
    val leaderboardFragment: LeaderboardFragment by lazy { LeaderboardFragmentProvider.instance() }
    val pollsFragment: PollsFragment by lazy { PollsFragment.newInstance() }

    var isLeaderBoardActive = false
    var shouldIgnoreLeaderBoard = false
    var isPollResultShown = false
    var isStageExitPending = false
    private var pollEnabled = true
    private var currentPollId: String? = null
    private var primaryDialog: AlertDialog? = null
    private var sessionTimer: CountDownTimer? = null
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLiveSessionBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        mLiveSessionViewModel = ViewModelProvider(this)[LiveSessionViewModel::class.java]
        simpleExoplayer = ExoPlayer.Builder(this).build()
        binding.playerView.player = simpleExoplayer
        updateMediaViews()
    }

    override fun onDestroy() {
        simpleExoplayer.release()
        super.onDestroy()
    }

    // ---- dialogs and leaving ----
    fun initWarningDialog() {
        if (primaryDialog == null) {
            primaryDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ -> closeSession() }
                .create()
        }
    }

    fun getPrimaryDialog(): AlertDialog? = primaryDialog

    fun stopSessionTimer() {
        sessionTimer?.cancel()
        sessionTimer = null
    }

    fun leaveRoom() {
        simpleExoplayer.stop()
        mLiveSessionViewModel.setRoomConnected(false)
    }

    fun closeSession() {
        stopSessionTimer()
        finish()
    }

    // ---- media ----
    fun updateMediaViews() {
        val binding = binding ?: return
        binding.layoutPlaceholder.root.isVisible = !binding.playerView.isVisible
    }

    fun updateRq(shown: Boolean) {
        binding?.ivHandRaise?.isVisible = shown
    }

    // ---- polls and leaderboard ----
    fun prepareLeaderBoardView() {
        binding?.flPanel?.isVisible = true
    }

    fun relayFragment(fragment: Fragment) {
        if (!fragment.isAdded) showFragment(fragment)
    }

    fun showFragment(fragment: Fragment) {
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

    // ---- messages ----
    fun hasInternet(): Boolean = isNetworkConnected()

    fun relayFl(message: String) {
        showSnackbar(message, Snackbar.LENGTH_LONG, 0)
    }

    fun getSnackbar(): Snackbar? = snackbar

    fun isTutor(): Boolean =
        (application as ValmeraApplication).dataManager.getUserType() == AppConstants.UserRole.TUTOR.getValue()

    fun showSnackbar(message: String, duration: Int, code: Int) {
        val root = binding?.root ?: return
        snackbar = Snackbar.make(root, message, duration).addCallback(SnackbarCallback(this))
        snackbar?.view?.tag = code
        snackbar?.show()
    }

    fun showToastMessage(message: String, icon: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ---- room state ----
    fun resetHandRaiseState() {
        mLiveSessionViewModel.setHandRaiseId(null)
        updateRq(false)
    }

    fun handleTrackAdded() {
        binding?.playerView?.isVisible = true
        updateMediaViews()
    }

    fun resetLiveState(state: Int) {
        mLiveSessionViewModel.liveState = state
    }

    fun clearPendingState() {
        isStageExitPending = false
    }
}
