package co.valmera.app.utils.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger

/** The backend's 0/1 flags and nullable booleans: true only for 1 / true. */
fun Int?.isTrue(): Boolean = this == 1

fun Boolean?.isTrue(): Boolean = this == true

/** A "true" flag string, in any case; null and anything else are false. */
fun String?.isTrue(): Boolean = this.equals("true", ignoreCase = true)

/** False only for 0 / false; null is neither. */
fun Int?.isFalse(): Boolean = this == 0

fun Boolean?.isFalse(): Boolean = this == false

fun Int?.isOne(): Boolean = this == 1

fun Int?.isZero(): Boolean = this == 0

fun Int?.isEqualTo(other: Int): Boolean = this == other

/** Ids are positive; a missing or non-positive id is unset. */
fun Int?.isInvalid(): Boolean = this == null || this <= 0

fun Int?.isValidId(): Boolean = !isInvalid()

fun Int?.isGreaterThan(other: Int): Boolean = this != null && this > other

fun envIsSelected(selected: Boolean): Int = selected.toVisibility()

fun isNumeric(text: String): Boolean = text.isNotEmpty() && text.all { it.isDigit() }

fun Activity.hideKeyboard() {
    val view = currentFocus ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Int?.isStudentType(): Boolean = this == AppConstants.UserRole.STUDENT.value

fun String?.isNotEmpty(): Boolean = !isNullOrEmpty()

fun String?.isNotNullOrBlank(): Boolean = !isNullOrBlank()

fun Boolean?.toVisibility(): Int = if (this == true) View.VISIBLE else View.GONE

fun Boolean.toInverseVisibility(): Int = (!this).toVisibility()

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** The text with the first occurrence of [part] in bold. */
fun String.highlight(part: String): Spanned {
    val spannable = SpannableString(this)
    val start = indexOf(part)
    if (part.isNotEmpty() && start >= 0) {
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

/** Deeplinks may carry ids Base64-encoded: padded Base64 that decodes to printable text. */
fun String?.isEncoded(): Boolean {
    if (this == null || isEmpty() || length % 4 != 0 || !matches(Regex("[A-Za-z0-9+/]+={0,2}"))) return false
    return try {
        Base64.decode(this, Base64.DEFAULT).toString(Charsets.UTF_8).let { it.isNotEmpty() && it.all { c -> c in ' '..'~' } }
    } catch (e: IllegalArgumentException) {
        false
    }
}

fun String.decode(): String = Base64.decode(this, Base64.DEFAULT).toString(Charsets.UTF_8)

@JvmName("decodeOrNull")
fun String?.decode(): String? = this?.decode()

/** Ignores taps that come within a second of the last one handled. */
fun View.setOnSafeClickListener(onClick: (View) -> Unit) {
    var lastClickAt = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickAt >= 1000) {
            lastClickAt = now
            onClick(it)
        }
    }
}

fun Throwable.logException() = ErrorLogger.logException(this)

fun startShakeAnimation(view: View) {
    view.startAnimation(TranslateAnimation(0f, 10f, 0f, 0f).apply {
        duration = 500
        interpolator = CycleInterpolator(5f)
    })
}
