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
import android.view.View
import co.valmera.app.utils.ImageUtils
import co.valmera.app.data.model.videostore.content.ContentBaseModel

/** Streams the video at the intent's data URI (a preview to its limit), with the organisation's watermark over it. */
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
        binding.tvRevolve.visibility = if (revolveEnabled) View.VISIBLE else View.GONE
        intent.data?.let {
            // A preview (sampling) of an unbought course ends at its limit.
            val limit = if (intent.getBooleanExtra("PARAM_IS_SAMPLING_ENABLED", false)) intent.getIntExtra("PARAM_SAMPLING_DURATION", 0) else null
            player.setMediaItem(MediaItem.Builder().setUri(it).apply { limit?.let { secs ->
                setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setEndPositionMs(secs * 1000L).build()) } }.build())
            player.prepare()
            player.play()
        }
        intent.getStringExtra("PARAM_WATERMARK_IMAGE")?.let {
            ImageUtils.loadImage(binding.ivExoWatermark, it)
            binding.root.post { lifecycleScope.launch { setWatermarkPositionCoroutine(true, resources, binding.root.width, binding.root.height) } }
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

        /** Streams a store course's video from its address (mode 1: online), with the organisation's watermark as a download has. */
        fun createIntent(context: Context, contentModel: ContentBaseModel, mode: Int,
                         isSamplingEnabled: Boolean, samplingDurationInSecs: Int?, watermarkImage: String? = null): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java).setData(Uri.parse(contentModel.url))
                .putExtra("PARAM_IS_SAMPLING_ENABLED", isSamplingEnabled).putExtra("PARAM_SAMPLING_DURATION", samplingDurationInSecs ?: 0)
                .putExtra("PARAM_WATERMARK_IMAGE", watermarkImage)

        /** Plays a downloaded video from its file. */
        fun newIntent(context: Context, content: OfflineContent, subtitlePath: String?, watermarkImage: String?): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java).setData(Uri.fromFile(File(content.filePath)))
                .putExtra("PARAM_WATERMARK_IMAGE", watermarkImage)
    }
}
