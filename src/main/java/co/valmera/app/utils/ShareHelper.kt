/*
 * Both paths build one ACTION_SEND intent with the text and, when there is a bitmap, a PNG written
 * to the cache folder and shared through FileProvider. shareContent aims that intent at WhatsApp
 * and falls back to the chooser when no WhatsApp activity resolves.
 */
package co.valmera.app.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import java.io.File

/** Hands content to other apps: any app (shareImage) or WhatsApp (shareContent). */
object ShareHelper {

    fun shareImage(bitmap: Bitmap?, activity: Activity, text: String?) {
        activity.startActivity(Intent.createChooser(buildIntent(activity, bitmap, text), null))
    }

    fun shareContent(activity: Activity, content: WhatsAppSharingContent) {
        val intent = buildIntent(activity, content.bitmap, content.shareText).setPackage("com.whatsapp")
        // resolveActivity gives null when no installed activity takes the intent, and then the
        // chooser opens instead.
        if (intent.resolveActivity(activity.packageManager) != null) activity.startActivity(intent)
        else shareImage(content.bitmap, activity, content.shareText)
    }

    private fun buildIntent(activity: Activity, bitmap: Bitmap?, text: String?): Intent {
        val intent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain")
        if (bitmap != null) {
            // One fixed file name, so each share overwrites the previous image.
            val file = File(activity.cacheDir, "share.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority, package name plus ".provider", has to match a FileProvider the app
            // declares, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
            // The read grant lets the receiving app open the content uri.
            intent.putExtra(Intent.EXTRA_STREAM, uri).setType("image/png").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return intent
    }

    /** dp as pixels of this screen. */
    fun toPixels(dp: Int): Int = (dp * android.content.res.Resources.getSystem().displayMetrics.density).toInt()
}
