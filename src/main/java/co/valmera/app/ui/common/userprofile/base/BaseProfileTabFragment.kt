/*
 * Renders a profile tab from the Tab stored in its arguments, with one inflated view per section,
 * titled with the section's display name and listing its sub-sections as "name: value" lines.
 * Rendering runs in loadData, and again in onViewCreated when data was already loaded, so a
 * recreated view is refilled. Subclasses hook into each section view through bindSection. The
 * binding exists only between onCreateView and onDestroyView.
 */
package co.valmera.app.ui.common.userprofile.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.databinding.FragmentProfileTabBinding
import co.valmera.app.ui.base.BaseFragment

/** One tab of a user's profile: shows the tab's sections, each with its fields, once the tab is first shown. */
open class BaseProfileTabFragment : BaseFragment() {

    protected var binding: FragmentProfileTabBinding? = null
    val metaData: MetaData? get() = arguments?.getParcelable(ARG_META)
    val tab: Tab? get() = arguments?.getParcelable(ARG_TAB)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentProfileTabBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isDataLoaded) showSections()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun loadData() {
        super.loadData()
        showSections()
    }

    protected fun showSections() {
        // Without a view there is nothing to fill, so a call before onCreateView or after
        // onDestroyView does nothing. Removing the old views first keeps repeated calls from
        // duplicating sections.
        val container = binding?.llSections ?: return
        container.removeAllViews()
        val sections = tab?.sections.orEmpty()
        // A tab with null or no sections shows the empty text instead.
        binding?.tvEmpty?.visibility = if (sections.isEmpty()) View.VISIBLE else View.GONE
        sections.forEachIndexed { index, section ->
            val header = layoutInflater.inflate(R.layout.item_profile_section, container, false)
            header.findViewById<TextView>(R.id.tv_section_name).text = section.sectionNameToShow
            header.findViewById<TextView>(R.id.tv_section_fields).text =
                section.subSections.orEmpty().joinToString("\n") { "${it.subSectionName}: ${it.value.orEmpty()}" }
            bindSection(header, section, index)
            container.addView(header)
        }
    }

    /** Lets a tab add its own actions to a shown section. */
    protected open fun bindSection(view: View, section: InfoAdapterModel, index: Int) {}

    companion object {
        const val ARG_META = "ARG_META"
        const val ARG_TAB = "ARG_TAB"

        @JvmStatic
        fun <T : BaseProfileTabFragment> T.withArgs(metaData: MetaData?, tab: Tab?): T = apply {
            arguments = Bundle().apply {
                putParcelable(ARG_META, metaData)
                putParcelable(ARG_TAB, tab)
            }
        }
    }
}
