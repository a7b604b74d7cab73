/*
 * The screen contract for a leaderboard: it receives the fetched data, which may be null.
 */
package co.valmera.app.ui.common.leaderboard

import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.ui.base.MvpView

interface LeaderBoardView : MvpView {
    fun showLeaderboard(data: LeaderboardResponse.Data?)
}
