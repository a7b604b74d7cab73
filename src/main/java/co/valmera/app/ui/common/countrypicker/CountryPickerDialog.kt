/*
 * Builds a bottom sheet whose list shows the given entries in order: header entries as their bare
 * name in bold, and country entries as flag, name and ISO code joined by spaces. The country whose
 * courtryCode matches the selected one is also bold. Nothing appears until setupDialog has run,
 * because that is the only place the layout is inflated, the adapter is attached and the content
 * view is set. A tap on a non-header row passes that entry to the listener and then dismisses the
 * sheet.
 */
package co.valmera.app.ui.common.countrypicker

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.signups.CountryResponse
import co.valmera.app.databinding.DialogCountryPickerBinding
import co.valmera.app.databinding.ItemCountryBinding
import com.google.android.material.bottomsheet.BottomSheetDialog

/** A sheet listing the countries (with their initials as headers); picking one tells the listener and closes it. */
class CountryPickerDialog(
    context: Context,
    private val selected: CountryResponse?,
    private val countries: ArrayList<CountryResponse>,
    private val listener: OnCountrySelectedListener
) : BottomSheetDialog(context) {

    /**
     * Receives the tapped entry. It is never called for a header entry.
     */
    interface OnCountrySelectedListener {
        fun onCountrySelected(countryResponse: CountryResponse)
    }

    fun setupDialog() {
        val binding = DialogCountryPickerBinding.inflate(LayoutInflater.from(context))
        binding.rvCountries.layoutManager = LinearLayoutManager(context)
        // The adapter has a single view type. The holder stores no binding, so each bind binds the
        // row again from its item view.
        binding.rvCountries.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(ItemCountryBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}

            override fun getItemCount() = countries.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val country = countries[position]
                val row = ItemCountryBinding.bind(holder.itemView)
                // Null parts are left out rather than printed. For example, a country with no
                // flag, name "India" and ISO "IN" reads "India IN".
                row.tvCountryName.text = if (country.isHeader) country.countryname
                else listOfNotNull(country.countryFlag, country.countryname, country.countryISO).joinToString(" ")
                // Selection is matched by courtryCode, not by object identity. With no selected
                // country, selected?.courtryCode is null, so any country whose courtryCode is also
                // null is drawn bold.
                row.tvCountryName.setTypeface(null, if (country.isHeader || country.courtryCode == selected?.courtryCode) Typeface.BOLD else Typeface.NORMAL)
                // The click listener is set on every bind because holders are recycled, and each
                // bind replaces the previous row's listener.
                row.root.setOnClickListener {
                    if (country.isHeader) return@setOnClickListener
                    listener.onCountrySelected(country)
                    dismiss()
                }
            }
        }
        setContentView(binding.root)
    }
}
