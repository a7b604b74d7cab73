/*
 * Loads pictures into ImageViews through Glide and applies the backend's colour texts to text,
 * view backgrounds and drawables. Each colour text goes through parseColor, so a null or malformed
 * value gives the caller's default instead of throwing. The name overload builds an
 * InitialDrawable and hands it to the Drawable overload, which shows it both while loading and
 * when the load fails.
 */
package co.valmera.app.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.bumptech.glide.Glide

/** Pictures loaded with Glide, and the colours the backend sends as "#RRGGBB" texts. */
object ImageUtils {

    /** Where the community flows lead once done: the chats screen. */
    fun getDeeplinkModel(): DeeplinkModel = DeeplinkModel().apply { screen = "SCREEN_CHATS" }

    /**
     * Fill of the initial's circle; createNamePlaceholder turns a colour that fails to parse into
     * grey.
     */
    private const val NAME_PLACEHOLDER_COLOR = "#1e88f5"

    /** A url or a local file path. */
    @JvmStatic
    fun loadImage(imageView: ImageView, url: String?) {
        // No placeholder or error drawable is set, so nothing of its own shows while the picture
        // loads.
        Glide.with(imageView).load(url).into(imageView)
    }

    @JvmStatic
    fun loadImage(imageView: ImageView, url: String?, @DrawableRes placeholder: Int) {
        // The same resource shows while loading and when the load fails, and Glide also falls back
        // to it for a null url.
        Glide.with(imageView).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    @JvmStatic
    fun loadImage(imageView: ImageView, url: String?, placeholder: Drawable?) {
        Glide.with(imageView).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    /** A person's picture; without one, the initial of [name] shows in a circle. [name] also labels the picture. */
    @JvmStatic
    fun loadImage(imageView: ImageView, url: String?, name: String?) {
        // Set before loading, so the name labels the view while the placeholder shows too.
        imageView.contentDescription = name
        loadImage(imageView, url, createNamePlaceholder(name, NAME_PLACEHOLDER_COLOR))
    }

    @JvmStatic
    fun setProfilePic(imageView: ImageView, url: String?, name: String?) = loadImage(imageView, url, name)

    /**
     * The first character after trimming, upper-cased: " zoe" gives "Z". A null or blank name
     * gives an empty initial, so only the circle is drawn.
     */
    @JvmStatic
    fun createNamePlaceholder(name: String?, color: String): Drawable = InitialDrawable(
        name?.trim()?.firstOrNull()?.uppercase().orEmpty(), parseColor(color, Color.GRAY)
    )

    @JvmStatic
    @ColorInt
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    @JvmStatic
    fun setTextColor(textView: TextView, color: String?, @ColorInt defaultColor: Int) {
        textView.setTextColor(parseColor(color, defaultColor))
    }

    /**
     * [defaultColor] is parsed with Color.parseColor directly, so it must be a valid colour text
     * or the call throws.
     */
    @JvmStatic
    fun setTextColor(textView: TextView, color: String?, defaultColor: String) =
        setTextColor(textView, color, Color.parseColor(defaultColor))

    /** Tints the view's own background, so its shape stays. */
    @JvmStatic
    fun setBackgroundColors(view: View, color: String?, defaultColor: String) {
        view.backgroundTintList = ColorStateList.valueOf(parseColor(color, Color.parseColor(defaultColor)))
    }

    /** Sets [drawable], tinted with [color], as the view's background. */
    @JvmStatic
    fun tintBackground(drawable: Drawable?, view: View, color: String?, @ColorInt defaultColor: Int) {
        drawable ?: return
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        view.background = drawable.mutate().also { tintDrawable(it, parseColor(color, defaultColor)) }
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable, @ColorInt color: Int) {
        DrawableCompat.setTint(drawable, color)
    }

    /** A missing or malformed colour text gives [defaultColor]. */
    private fun parseColor(color: String?, @ColorInt defaultColor: Int): Int =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: defaultColor

    /**
     * A filled circle the size of the smaller side of its bounds, with the initial in white at its
     * centre.
     */
    private class InitialDrawable(private val initial: String, color: Int) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            // Bounds of 100 by 80 pixels give a radius of 40, and the text is also 40 pixels high.
            val radius = minOf(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circle)
            text.textSize = radius
            // The ascent is negative and the descent positive, so subtracting half their sum
            // lowers the baseline until the glyph's middle sits on the centre: ascent -37 and
            // descent 10 put the baseline 13.5 pixels below it.
            canvas.drawText(initial, bounds.exactCenterX(), bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text)
        }

        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
            text.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            // Only the circle takes the filter; the initial stays white.
            circle.colorFilter = colorFilter
        }

        /**
         * Translucent, since the corners outside the circle are left transparent.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
