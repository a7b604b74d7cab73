package co.valmera.app.ui.common.offline.player

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.databinding.ActivityOnlineExoPlayerBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.HarmfulAppChecker
import kotlinx.coroutines.launch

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
        lifecycleScope.launch { HarmfulAppChecker.check(this@OnlineExoPlayerActivity, HarmfulAppsCallback(this, this@OnlineExoPlayerActivity)) }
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
