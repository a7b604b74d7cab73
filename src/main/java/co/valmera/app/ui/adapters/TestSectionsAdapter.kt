/*
 * A RecyclerView adapter with one row per entry of a section list fixed at construction, each row
 * showing the section's name and its maximum marks as text.
 */
package co.valmera.app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.databinding.ItemTestSectionBinding

/** A test's sections with their marks. */
class TestSectionsAdapter(
    @Suppress("unused") private val context: Context,
    private val sections: List<TestSections>,
    @Suppress("unused") private val editable: Boolean,
    @Suppress("unused") private val showMarks: Boolean,
    @Suppress("unused") private val listener: OnSectionsToggleListener?
) : RecyclerView.Adapter<TestSectionsAdapter.Holder>() {

    interface OnSectionsToggleListener {
        /**
         * Has an empty default body, so implementers need not override it.
         */
        fun onSectionsToggled(z: Boolean) {}
    }

    class Holder(val binding: ItemTestSectionBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemTestSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * The list is never changed here, so the row count is set when the adapter is built.
     */
    override fun getItemCount() = sections.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.tvSectionName.text = sections[position].sectionName
        holder.binding.tvSectionMarks.text = sections[position].maxMarks.toString()
    }
}
