package co.valmera.app.ui.common.userprofile.batchprogress

import android.content.Context
import android.content.Intent
import android.view.View
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment.Companion.withArgs
import co.valmera.app.ui.tutor.studentDetails.studentattendance.StudentAttendanceActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The profile's batches tab; opened from a batch, it names that batch. A batch (its code the section's name) opens the
 * student's monthly attendance in it.
 */
class BatchProgressFragment : BaseProfileTabFragment() {

    /** The host shows the tab's action button unless the tab hides it. */
    interface Listener {
        fun onFabStateChanged(hidden: Boolean) {}
    }

    private var listener: Listener? = null
    private val disposables = CompositeDisposable()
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
        disposables.add((requireContext().applicationContext as ValmeraApplication).dataManager.getBatchDetails(batchCode, null)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                startActivity(Intent(requireContext(), StudentAttendanceActivity::class.java)
                    .putExtra("PARAM_BATCH_ID", it.batchId).putExtra("PARAM_BATCH_CODE", it.batchCode)
                    .putExtra("PARAM_BATCH_CREATED_DATE", it.createdDate).putExtra("PARAM_STUDENT", student))
            }, { onError(it.message) }))
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"

        fun newInstance(metaData: MetaData?, tab: Tab): BatchProgressFragment = BatchProgressFragment().withArgs(metaData, tab)

        fun newInstanceForBatch(metaData: MetaData?, tab: Tab, batchCode: String?): BatchProgressFragment =
            newInstance(metaData, tab).apply { arguments?.putString(ARG_BATCH_CODE, batchCode) }
    }
}
