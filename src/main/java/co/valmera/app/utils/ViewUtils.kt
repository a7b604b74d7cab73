package co.valmera.app.utils

import android.text.Html
import android.text.Spanned
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils

import co.valmera.app.utils.extensions.hide
import co.valmera.app.utils.extensions.highlight
import co.valmera.app.utils.extensions.isFalse
import co.valmera.app.utils.extensions.isGreaterThan
import co.valmera.app.utils.extensions.isInvalid
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isZero
import co.valmera.app.utils.extensions.show
import co.valmera.app.utils.extensions.toVisibility

/** Checks of the 0/1 flags and texts the backend sends, and the small view changes the screens share. */
object ViewUtils {

    /** The org works across countries (from its settings): without the org's regex a mobile number may then have 4 to 15 digits, not 10. */
    private var isInternational = false

    @JvmStatic
    fun isOne(value: Int?): Boolean = value == 1

    @JvmStatic
    fun isNonZero(value: Int?): Boolean = value != null && value != 0

    @JvmStatic
    fun isZero(value: Int?): Boolean = value.isZero()

    /** An unset id. */
    @JvmStatic
    fun isMissing(id: Int?): Boolean = id.isInvalid()

    @JvmStatic
    fun isGreaterThan(value: Int?, other: Int): Boolean = value.isGreaterThan(other)

    @JvmStatic
    fun isTrue(flag: Int?): Boolean = flag.isTrue()

    @JvmStatic
    fun isTrue(flag: Boolean?): Boolean = flag.isTrue()

    /** A "true" string, such as the is_apk build flag. */
    @JvmStatic
    fun isTrue(flag: String?): Boolean = flag.isTrue()

    @JvmStatic
    fun isFalse(flag: Int?): Boolean = flag.isFalse()

    @JvmStatic
    fun isFalse(flag: Boolean?): Boolean = flag.isFalse()

    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = text?.toString().isNotEmpty()

    @JvmStatic
    fun isNullOrEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value != null

    @JvmStatic
    fun toVisibility(visible: Boolean?): Int = visible.toVisibility()

    @JvmStatic
    fun show(view: View) = view.show()

    @JvmStatic
    fun hide(view: View) = view.hide()

    @JvmStatic
    fun setInvisible(view: View) {
        view.visibility = View.INVISIBLE
    }

    /** Disabled views stay visible at half strength. */
    @JvmStatic
    fun setEnabledState(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.5f
    }

    @JvmStatic
    fun animateIn(view: View) {
        view.show()
        view.startAnimation(AnimationUtils.loadAnimation(view.context, android.R.anim.fade_in))
    }

    @JvmStatic
    fun highlight(text: String, part: String): Spanned = text.highlight(part)

    /** Renders the HTML markup a string resource carries. */
    @JvmStatic
    fun formatText(text: String): Spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun isValidEmail(email: String?): Boolean = !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    @JvmStatic
    fun setInternational(international: Int?) {
        isInternational = international.isTrue()
    }

    /** The org's regex decides when there is one; otherwise 10 digits, or 4 to 15 for an international org. */
    @JvmStatic
    fun isValidMobile(mobile: String?, regex: Regex? = null): Boolean {
        val number = mobile?.trim() ?: return false
        if (regex != null) return regex.matches(number)
        return number.all { it.isDigit() } && if (isInternational) number.length in 4..15 else number.length == 10
    }

    @JvmStatic
    fun isValidUrl(url: String?): Boolean = !url.isNullOrBlank() && Patterns.WEB_URL.matcher(url).matches()

    @JvmStatic
    fun isPdf(mimeType: String?): Boolean = mimeType != null && mimeType.endsWith("pdf", ignoreCase = true)

    /** A date-time text as DateUtils2.formatDateTime writes it. */
    @JvmStatic
    fun isDateValid(text: String?): Boolean = DateUtils2.parseDate(text, DateUtils2.getDateTimePattern()) != null
}
