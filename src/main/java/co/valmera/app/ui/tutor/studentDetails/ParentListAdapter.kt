/*
 * Shows a list of parent rows, each with a name, a phone number trimmed for display, and a label
 * that is hidden only for parents who have signed up. The adapter keeps the list it is given and
 * refills it in place when updateParents is called. When showActions is true, each row also shows
 * the number and the call, edit and remove buttons. Edit and remove clicks go to the optional
 * OnParentActionListener, and the call button dials the number itself.
 */
package co.valmera.app.ui.tutor.studentDetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.databinding.ParentItemBinding
import co.valmera.app.utils.ErrorLogger

class ParentListAdapter(parentsList: ArrayList<UserBaseModel>) :
    RecyclerView.Adapter<ParentListAdapter.ParentViewHolder>() {

    /**
     * This is the caller's own list, not a copy, so updateParents and the caller both change the
     * same object.
     */
    private val parents: ArrayList<UserBaseModel> = parentsList
    /**
     * Read only while a row is being bound, so changing it updates rows only after a notify call
     * or a rebind.
     */
    var showActions: Boolean = false
    var listener: OnParentActionListener? = null

    override fun getItemCount() = parents.size

    /**
     * A null list clears all rows. The whole list is redrawn rather than diffed.
     */
    fun updateParents(list: ArrayList<UserBaseModel>?) {
        parents.clear()
        list?.let {
            parents.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
        val parent = parents[position]
        holder.bind(parent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val binding: ParentItemBinding = ParentItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ParentViewHolder(
            binding
        )
    }

    inner class ParentViewHolder(private val binding: ParentItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(parent: UserBaseModel) {
            binding.nameText.text = parent.name

            try {
                // Shows the number without its first two characters, for example "911234" becomes
                // "1234". The dial action below still uses the full number.
                binding.mobileText.text = parent.mobile.substring(2)
            } catch (e: Exception) {
                // Falls back to the whole number when substring throws, for example when the
                // number is shorter than two characters.
                binding.mobileText.text = parent.mobile
            }

            if (parent.signedUp == AppConstants.TriState.YES.value) {
                binding.unverifiedLabel.visibility = View.GONE
            } else {
                binding.unverifiedLabel.visibility = View.VISIBLE
            }

            if (showActions) {
                binding.mobileText.visibility = View.VISIBLE
                binding.callButton.visibility = View.VISIBLE
                binding.removeButton.visibility = View.VISIBLE
                binding.editButton.visibility = View.VISIBLE
            } else {
                binding.mobileText.visibility = View.GONE
                binding.callButton.visibility = View.GONE
                binding.removeButton.visibility = View.GONE
                binding.editButton.visibility = View.GONE
            }

            // Listeners are set again on every bind because row views are recycled, so each click
            // must point at the parent now in that row.
            binding.callButton.setOnClickListener {
                ErrorLogger.makeCall(itemView.context, "+" + parent.mobile)
            }
            binding.editButton.setOnClickListener {
                listener?.onEditParent(parent)
            }
            binding.removeButton.setOnClickListener {
                listener?.onRemoveParent(parent)
            }
        }
    }

    interface OnParentActionListener {
        fun onEditParent(parent: UserBaseModel)
        fun onRemoveParent(parent: UserBaseModel)
    }
}
