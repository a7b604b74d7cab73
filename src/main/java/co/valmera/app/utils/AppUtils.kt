package co.valmera.app.utils

import android.content.Context
import android.content.Intent

/** App-wide helpers reached through one instance: sharing text and links, the names of a course's expiry types. */
class AppUtils private constructor() {

    /** Opens the system share sheet with the text; nothing happens for an empty text. */
    fun shareText(text: String?, context: Context) {
        if (text.isNullOrEmpty()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        private val instance = AppUtils()

        @JvmStatic
        fun getInstance(): AppUtils = instance

        @JvmStatic
        fun getVisibility(visible: Boolean): Int = if (visible) android.view.View.VISIBLE else android.view.View.GONE

        @JvmStatic
        fun isGreaterThan(value: Int?, than: Int): Boolean = value != null && value > than

        /** A count worth showing: above zero. */
        @JvmStatic
        fun isValidCount(count: Int): Boolean = count > 0
    }

    fun getExpiryTypeNames(): List<String> = listOf("Days", "Weeks", "Months", "Years")

    /** Offers [url] (with [message] before it, if any) to the apps that share text. */
    fun share(context: Context, url: String, message: String?) =
        shareText(if (message.isNullOrEmpty()) url else "$message\n$url", context)

    /** Shares a coupon's code and description with the store link. */
    fun shareCouponLink(context: Context, storeLink: String, description: String?, code: String?) =
        shareText(listOfNotNull(description, "Use code $code", storeLink).joinToString("\n"), context)

    /** Shares the coupon message; with [isGenericShare] 0 it goes to WhatsApp when that is installed. */
    fun shareCouponMessage(context: Context, storeLink: String, description: String?, code: String?, isGenericShare: Int) =
        shareTo(context, listOfNotNull(description, "Use code $code", storeLink).joinToString("\n"), isGenericShare)

    /** Shares a coupon by its discount and code, as [shareCouponMessage] chooses the app. */
    fun shareCoupon(context: Context, link: String, discountValue: String?, code: String?, isGenericShare: Int) =
        shareTo(context, "Get $discountValue with code $code\n$link", isGenericShare)

    private fun shareTo(context: Context, text: String, isGenericShare: Int) {
        val whatsApp = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp").putExtra(Intent.EXTRA_TEXT, text)
        if (isGenericShare != 1 && whatsApp.resolveActivity(context.packageManager) != null) {
            context.startActivity(whatsApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            shareText(text, context)
        }
    }
}
