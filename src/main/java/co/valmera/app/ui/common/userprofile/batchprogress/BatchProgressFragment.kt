package co.valmera.app.ui.common.userprofile.batchprogress

import android.content.Context
import android.view.View
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * The profile's batches tab; opened from a batch, it names that batch. A batch (its code the section's name) opens the
 * student's monthly attendance in it.
 */
class BatchProgressFragment : BaseProfileTabFragment() {

    /** The host shows the tab's action button unless the tab hides it, and opens the student's attendance in a batch. */
    interface Listener {
        fun onFabStateChanged(hidden: Boolean) {}
        fun openAttendance(batchCode: String?, student: StudentBaseModel) {}
    }

    private var listener: Listener? = null
    val batchCode: String? get() = arguments?.getString(ARG_BATCH_CODE)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    /** The action button scrolls back to the first batch. */
    fun onFabClick() {
        binding?.root?.scrollTo(0, 0)
    }

    override fun loadData() {
        super.loadData()
        listener?.onFabStateChanged(tab?.sections.isNullOrEmpty())
    }

    override fun bindSection(view: View, section: InfoAdapterModel, index: Int) {
        val meta = metaData ?: return
        view.setOnClickListener { openAttendance(section.sectionName, meta) }
    }

    private fun openAttendance(batchCode: String?, meta: MetaData) {
        val student = Gson().fromJson(JsonObject().apply {
            addProperty("id", meta.studentId)
            addProperty("studentId", meta.studentId)
            addProperty("name", meta.name)
            addProperty("mobile", meta.mobile)
        }, StudentBaseModel::class.java)
        listener?.openAttendance(batchCode, student)
    }

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"

        fun newInstance(metaData: MetaData?, tab: Tab): BatchProgressFragment = BatchProgressFragment().withArgs(metaData, tab)

        fun newInstanceForBatch(metaData: MetaData?, tab: Tab, batchCode: String?): BatchProgressFragment =
            newInstance(metaData, tab).apply { arguments?.putString(ARG_BATCH_CODE, batchCode) }
    }
}
