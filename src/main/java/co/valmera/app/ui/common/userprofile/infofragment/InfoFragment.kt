/*
 * Tracks which section is being edited across the trip to the edit screen. bindSection records the
 * index before launching, and the result callback puts the returned section into the tab's list at
 * that index, redraws, and passes a changed name to the host. The index is kept in the instance
 * state, so a result delivered after recreation still finds its section.
 */
package co.valmera.app.ui.common.userprofile.infofragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs
import co.valmera.app.utils.extensions.isTrue

/**
 * The profile's Info tab: the user's sections (basic info, bank details...). A viewer who may edit the profile gets
 * an edit button on each editable section, which opens EditUserProfile; the saved section is shown on return.
 */
class InfoFragment : BaseProfileTabFragment() {

    /** Told when a saved section changed the user's name. */
    interface Listener {
        fun onNameUpdated(name: String)
    }

    /**
     * A value of -1 means no edit is pending, and an out-of-range index makes the result be
     * ignored.
     */
    private var editedIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editedIndex = savedInstanceState?.getInt(EDITED_INDEX_KEY, -1) ?: -1
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EDITED_INDEX_KEY, editedIndex)
    }

    /**
     * Registering in a field initializer happens before the fragment starts, which the activity
     * result API requires.
     */
    private val editSection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val sections = tab?.sections
        if (result.resultCode != Activity.RESULT_OK || sections == null || editedIndex !in sections.indices) return@registerForActivityResult
        val section = result.data?.getBundleExtra(EditUserProfile.PARAMS_DATA_KEY)
            ?.getParcelable<InfoAdapterModel>(EditUserProfile.PARAMS_DATA_KEY) ?: return@registerForActivityResult
        sections[editedIndex] = section
        showSections()
        // Only a sub-section keyed "name" with a non-null value reaches the host, and a host that
        // is not a Listener is not told.
        section.subSections?.firstOrNull { it.key == NAME_KEY }?.value?.let { (activity as? Listener)?.onNameUpdated(it) }
    }

    override fun bindSection(view: View, section: InfoAdapterModel, index: Int) {
        // Both the viewer's editing permission and the section's editable flag must hold, or the
        // section gets no edit action.
        if (!metaData?.hasProfileEditingPermission.isTrue() || !section.isEditable.isTrue()) return
        view.findViewById<View>(R.id.btn_edit_section).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                val data = Bundle().apply { putParcelable(EditUserProfile.PARAMS_DATA_KEY, section) }
                editedIndex = index
                // The section is nested in a bundle under the same key as the outer extra, and the
                // result is read back the same way. A missing user id is sent as -1.
                editSection.launch(Intent(requireContext(), EditUserProfile::class.java)
                    .putExtra(EditUserProfile.PARAMS_DATA_KEY, data)
                    .putExtra(EditUserProfile.USER_ID_KEY, metaData?.userId ?: -1))
            }
        }
    }

    companion object {
        private const val NAME_KEY = "name"
        private const val EDITED_INDEX_KEY = "edited_index"

        fun newInstance(metaData: MetaData?, tab: Tab): InfoFragment = InfoFragment().withArgs(metaData, tab)
    }
}
