/*
 * Binds the shown list into single-choice rows and checks the row whose name matches the current
 * selection. A tap replaces the selection, redraws every row so that only the new one stays
 * checked, then tells the listener.
 */
package co.valmera.app.ui.common.statepicker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** A list of states (or countries) to pick one from; [shown] is the part of [all] on screen. */
class CountrySelectionAdapter(
    private val all: ArrayList<GetOverviewModel.States>,
    private val shown: ArrayList<GetOverviewModel.States>,
    private var selected: GetOverviewModel.States,
    private val listener: OnCountrySelectedListener
) : RecyclerView.Adapter<CountrySelectionAdapter.ViewHolder>() {

    interface OnCountrySelectedListener {
        fun onCountrySelected(countryResponse: GetOverviewModel.States)
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LayoutInflater.from(parent.context)
        .inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val state = shown[position]
        holder.view.text = state.name
        // Matching is by name, so two entries with the same name both show as checked.
        holder.view.isChecked = state.name == selected.name
        holder.view.setOnClickListener {
            selected = state
            // A full redraw is needed because the row that was checked before may be anywhere in
            // the list.
            notifyDataSetChanged()
            listener.onCountrySelected(state)
        }
    }

    class ViewHolder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)
}
