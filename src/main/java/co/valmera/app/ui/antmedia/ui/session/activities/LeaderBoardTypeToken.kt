package co.valmera.app.ui.antmedia.ui.session.activities

import kq.a_2

/**
 * Same element type, ArrayList<String>, that LeaderBoardUpdateTask parses the leaderboard into.
 */
class LeaderBoardTypeToken : a_2<ArrayList<String>>()
