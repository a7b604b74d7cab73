package co.valmera.app.ui.common.offline.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.databinding.ActivityOnlineExoPlayerBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.HarmfulAppChecker
import kotlinx.coroutines.launch
import java.io.File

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
        binding.tvRevolve.visibility = if (revolveEnabled) android.view.View.VISIBLE else android.view.View.GONE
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

    companion object {
        private var revolveEnabled = false

        /** Whether the player shows the signed-in user's moving name and contact (RevolveTextView) over the video. */
        fun setRevolveEnabled(enabled: Boolean) {
            revolveEnabled = enabled
        }

        /** Streams a store course's video from its address (mode 1: online). */
        fun createIntent(context: Context, contentModel: co.valmera.app.data.model.videostore.content.ContentBaseModel, mode: Int,
                         isSamplingEnabled: Boolean, samplingDurationInSecs: Int?): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java).setData(Uri.parse(contentModel.url))

        /** Plays a downloaded video from its file. */
        fun newIntent(context: Context, content: OfflineContent, subtitlePath: String?, watermarkImage: String?): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java).setData(Uri.fromFile(File(content.filePath)))
    }
}
