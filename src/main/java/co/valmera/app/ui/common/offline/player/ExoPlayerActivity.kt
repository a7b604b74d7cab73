package co.valmera.app.ui.common.offline.player

/** The offline player is the one player screen: a downloaded video plays from its file (newIntent). */
typealias ExoPlayerActivity = OnlineExoPlayerActivity
