package co.valmera.app.ui.base

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

/** A list row that can tell the user something. */
open class BaseViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun showToast(@StringRes resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
}
