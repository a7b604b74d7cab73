/*
 * Applies one leaderboard update to the live-session activity. Non-null JSON marks the leaderboard
 * active, parses it, shows the leaderboard fragment and passes the list to the view model. Null
 * JSON refreshes whichever panel is showing and marks the leaderboard inactive.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel

internal class LeaderBoardUpdateTask(
    private val leaderBoardJson: JsonElement?,
    private val activity: LiveSessionActivity
) {
    fun run() {
        if (leaderBoardJson != null) {
            activity.isLeaderBoardActive = true
            // The active flag is set before this check, so an ignored update still records that a
            // leaderboard exists.
            if (activity.shouldIgnoreLeaderBoard) {
                return
            }
            // The anonymous TypeToken keeps the element type, so JSON ["a","b"] becomes a two-item
            // list.
            val leaderBoardList =
                Gson().fromJson<ArrayList<String>>(leaderBoardJson, object : TypeToken<ArrayList<String>>() {}.type)
            activity.prepareLeaderBoardView()
            activity.relayFragment(
                activity.leaderboardFragment
            )
            // Any poll result still on screen is hidden after the leaderboard fragment is relayed.
            if (activity.isPollResultShown) {
                activity.hidePollResult()
            }
            val mLiveSessionViewModel: LiveSessionViewModel = activity.mLiveSessionViewModel
            mLiveSessionViewModel.setLeaderBoard(leaderBoardList)
        } else {
            // No leaderboard data: update the panel that is currently showing, then clear the flag
            if (activity.leaderboardFragment.isAdded) {
                if (activity.isPollResultShown) {
                    activity.showFragment(
                        activity.pollsFragment
                    )
                } else {
                    activity.leaderboardFragment.refreshLeaderBoard()
                }
            }
            // The flag is cleared only after the panel has been updated.
            activity.isLeaderBoardActive = false
        }
    }
}
