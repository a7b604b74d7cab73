/*
 * Shows contacts as checkbox rows from contacts, the current and possibly filtered list.
 * allContacts keeps the full list that the filter searches. Ticks are kept in selectedContacts,
 * keyed by mobile number, so they survive filtering and rebinding. In single-select mode a new
 * tick clears the others and redraws every row.
 */
package co.valmera.app.ui.common.selectcontacts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.databinding.ItemContactBinding

/** The phone's contacts with a tick each (one at a time when single select); the filter matches name or number. */
class ContactsAdapter(
    @Suppress("unused") private val context: Context?,
    private var contacts: ArrayList<ContactModel>,
    private val isSingleSelect: Boolean
) : RecyclerView.Adapter<ContactsAdapter.Holder>(), Filterable {

    /**
     * A copy made at construction, so filtering never edits the caller's list.
     */
    private var allContacts = ArrayList(contacts)

    /** The ticked contacts by number. */
    val selectedContacts = LinkedHashMap<String, ContactModel>()

    class Holder(val binding: ItemContactBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateContacts(list: ArrayList<ContactModel>) {
        allContacts = ArrayList(list)
        // Both lists are reset, so a search in progress is dropped until the filter runs again.
        contacts = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemContactBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val contact = contacts[position]
        // Contacts with the same number share a key, and all contacts without a number share the
        // empty key, so ticking one of them ticks them all.
        val key = contact.mobile.orEmpty()
        holder.binding.cbContact.text = "${contact.name}\n${contact.mobile}"
        // Detached first, so setting isChecked on a recycled row does not change the selection.
        holder.binding.cbContact.setOnCheckedChangeListener(null)
        holder.binding.cbContact.isChecked = selectedContacts.containsKey(key)
        holder.binding.cbContact.setOnCheckedChangeListener { _, checked ->
            if (checked && isSingleSelect) selectedContacts.clear()
            if (checked) selectedContacts[key] = contact else selectedContacts.remove(key)
            // Posted so the redraw runs after this callback returns; it unticks the row that was
            // picked before.
            if (isSingleSelect) holder.itemView.post { notifyDataSetChanged() }
        }
    }

    override fun getItemCount(): Int = contacts.size

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint?.toString().orEmpty()
            val found = if (query.isEmpty()) ArrayList(allContacts)
            else ArrayList(allContacts.filter { it.name.orEmpty().contains(query, true) || it.mobile.orEmpty().contains(query) })
            return FilterResults().apply { values = found; count = found.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Results replace contacts but not allContacts, so clearing the query brings back the
            // full list.
            contacts = results.values as ArrayList<ContactModel>
            notifyDataSetChanged()
        }
    }
}
