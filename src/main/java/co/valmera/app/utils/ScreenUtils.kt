package co.valmera.app.utils

import android.annotation.SuppressLint
import android.content.res.Resources

object ScreenUtils {
    /** Height in pixels of the system navigation bar, 0 where the platform names none. */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getSystemBarHeight(resources: Resources): Int {
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
