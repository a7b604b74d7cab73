/*
 * Lists languages through a ListAdapter, so submitList diffs the new list against the old one off
 * the main thread and updates only the rows that changed.
 */
package co.valmera.app.ui.common.settings.lanuage

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.LocaleModel
import co.valmera.app.databinding.ItemLanguageBinding

/** One row per language; a tap hands the language to onSelected. */
class LanguageAdapter(private val onSelected: (LocaleModel) -> Unit) :
    ListAdapter<LocaleModel, LanguageAdapter.ViewHolder>(DIFF) {

    class ViewHolder(val binding: ItemLanguageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemLanguageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = getItem(position)
        holder.binding.tvLanguage.text = model.language
        /**
         * Each bind sets a new listener that captures this row's current model.
         */
        holder.binding.root.setOnClickListener { onSelected(model) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<LocaleModel>() {
            // Two rows are the same item when their language codes match.
            override fun areItemsTheSame(old: LocaleModel, new: LocaleModel) = old.languageCode == new.languageCode
            // A row redraws only when its shown name changes; other LocaleModel fields are not
            // compared.
            override fun areContentsTheSame(old: LocaleModel, new: LocaleModel) = old.language == new.language
        }
    }
}
