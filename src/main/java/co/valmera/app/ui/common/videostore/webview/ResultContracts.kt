package co.valmera.app.ui.common.videostore.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.gson.JsonObject

/** Opens a screen and hands back what it answered (its result extras) as JSON for the web page; null when cancelled. */
open class JsonResultContract : ActivityResultContract<Intent, JsonObject?>() {

    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): JsonObject? {
        if (resultCode != Activity.RESULT_OK) return null
        return JsonObject().apply {
            intent?.extras?.let { extras -> extras.keySet().forEach { addProperty(it, extras.get(it)?.toString()) } }
        }
    }
}

/** A screen opened from a web page's deeplink, whose answer updates the page (onMobileUpdate). */
class MobileUpdateContract : JsonResultContract()

/** A payment screen opened from a web page; its answer tells the page how the payment went. */
class PaymentResultContract : JsonResultContract()

/** The player opened from a web page; its answer tells the page where playing stopped. */
class PlayerCloseContract : JsonResultContract()
