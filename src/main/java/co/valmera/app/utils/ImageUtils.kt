package co.valmera.app.utils

import android.widget.ImageView

import com.bumptech.glide.Glide

object ImageUtils {

    /** Loads [url] into [imageView]; [name] labels the picture for accessibility. */
    @JvmStatic
    fun loadImage(imageView: ImageView, url: String?, name: String?) {
        imageView.contentDescription = name
        Glide.with(imageView).load(url).into(imageView)
    }
}
