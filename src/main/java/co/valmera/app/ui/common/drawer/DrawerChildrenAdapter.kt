/*
 * Lists the parent's children by name. Only StudentBaseModel entries from the given list are kept,
 * and with showOtherChild one extra row labelled search_other_child is appended. A tap on a child
 * row goes to the DrawerChildrenListener, and a tap on the extra row runs the ActionCallback. Both
 * are supplied through setListeners, and taps before that call do nothing.
 */
package co.valmera.app.ui.common.drawer

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.databinding.ItemDrawerChildBinding
import co.valmera.app.utils.callbacks.ActionCallback

/**
 * One row per child of the parent; with showOtherChild a last row lets the parent look for another child
 * (the callback).
 */
class DrawerChildrenAdapter(list: ArrayList<Parcelable>?, private val showOtherChild: Boolean) :
    RecyclerView.Adapter<DrawerChildrenAdapter.ViewHolder>() {

    /**
     * A null list gives no children, and other Parcelable types are left out. For example, 3
     * students with showOtherChild give 4 rows.
     */
    private val children: List<StudentBaseModel> = list.orEmpty().filterIsInstance<StudentBaseModel>()
    private var listener: DrawerChildrenListener? = null
    private var callback: ActionCallback? = null

    class ViewHolder(val binding: ItemDrawerChildBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListeners(listener: DrawerChildrenListener, callback: ActionCallback) {
        this.listener = listener
        this.callback = callback
    }

    override fun getItemCount(): Int = children.size + if (showOtherChild) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemDrawerChildBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the children can only be the extra row, which exists only when
        // showOtherChild is set.
        if (position < children.size) {
            val child = children[position]
            holder.binding.tvChildName.text = child.name
            holder.binding.root.setOnClickListener { listener?.onChildSelected(child) }
        } else {
            holder.binding.tvChildName.setText(R.string.search_other_child)
            holder.binding.root.setOnClickListener { callback?.run() }
        }
    }
}
