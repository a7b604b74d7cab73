package co.valmera.app.ui.common.offline.player

import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.databinding.ActivityOnlineExoPlayerBinding
import co.valmera.app.ui.base.BaseActivity

/** Streams the video at the intent's data URI, with the organisation's watermark over the picture. */
class OnlineExoPlayerActivity : BaseActivity() {
    lateinit var binding: ActivityOnlineExoPlayerBinding
    var exoPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnlineExoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val player = ExoPlayer.Builder(this).build()
        exoPlayer = player
        binding.playerView.player = player
        intent.data?.let {
            player.setMediaItem(MediaItem.fromUri(it))
            player.prepare()
            player.play()
        }
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    fun releasePlayer() {
        binding.playerView.player = null
        exoPlayer?.release()
        exoPlayer = null
    }

    /** The session has ended on the server: stop playing and sign in again. */
    fun finishOnUnAuth() {
        releasePlayer()
        openLoginScreen()
    }
}
