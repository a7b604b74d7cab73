/*
 * Lists the organisation's drawer options by display name in the platform's one-line list row. A
 * null organisation or a missing option list gives an empty drawer. A tap hands the option to the
 * listener set through setOnOptionClickListener; with none set, taps do nothing.
 */
package co.valmera.app.ui.common.drawer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.drawer.DrawerOptionsModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** The drawer's rows from the organisation's details; a tap hands the row to the listener. */
class DrawerOptionsAdapter(context: Context, organizationDetails: OrganizationDetails?) :
    RecyclerView.Adapter<DrawerOptionsAdapter.OptionHolder>() {

    interface OnOptionClickListener {
        fun onOptionClick(drawerOptionsModel: DrawerOptionsModel?)
    }

    /**
     * The root of simple_list_item_1 is itself a TextView, which is why the inflated view is cast
     * and the holder keeps it directly.
     */
    class OptionHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val options = organizationDetails?.drawerOptions.orEmpty()
    private val inflater = LayoutInflater.from(context)
    private var listener: OnOptionClickListener? = null

    fun setOnOptionClickListener(listener: OnOptionClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = options[position]
        holder.text.text = option.displayName
        // The listener is set on every bind because holders are recycled for other options.
        holder.text.setOnClickListener { listener?.onOptionClick(option) }
    }

    override fun getItemCount() = options.size
}
