package co.valmera.app.utils.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

/** The backend's 0/1 flags and nullable booleans: true only for 1 / true. */
fun Int?.isTrue(): Boolean = this == 1

fun Boolean?.isTrue(): Boolean = this == true

/** False only for 0 / false; null is neither. */
fun Int?.isFalse(): Boolean = this == 0

fun Boolean?.isFalse(): Boolean = this == false

/** Ids are positive; a missing or non-positive id is unset. */
fun Int?.isInvalid(): Boolean = this == null || this <= 0

fun Int?.isGreaterThan(other: Int): Boolean = this != null && this > other

fun envIsSelected(selected: Boolean): Int = if (selected) View.VISIBLE else View.GONE

fun isNumeric(text: String): Boolean = text.isNotEmpty() && text.all { it.isDigit() }

fun Activity.hideKeyboard() {
    val view = currentFocus ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
