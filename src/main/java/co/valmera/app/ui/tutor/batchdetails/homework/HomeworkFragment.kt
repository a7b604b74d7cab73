package co.valmera.app.ui.tutor.batchdetails.homework

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.databinding.FragmentBatchPageBinding
import co.valmera.app.ui.base.BaseFragment

/** The batch's homework page. */
class HomeworkFragment : BaseFragment() {

    interface HomeworkListener {
        fun isHomeworkSelected(): Boolean
        fun setFabVisible(visible: Boolean)
    }

    private var binding: FragmentBatchPageBinding? = null
    private var listener: HomeworkListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? HomeworkListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentBatchPageBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun setUp(view: View) {
        binding?.tvPageText?.setText(R.string.no_homework_yet)
    }

    fun refreshHomework() {
        setDataLoaded(true)
    }

    fun onFabClick() {
    }

    fun updateCoownerSettings(settings: BatchCoownerSettings?) {
        arguments?.putParcelable("param_coowner_settings", settings)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, ownerId: Int, settings: BatchCoownerSettings?) =
            HomeworkFragment().apply {
                arguments = Bundle().apply {
                    putString("PARAM_BATCH_CODE", batchCode)
                    putString("PARAM_BATCH_NAME", batchName)
                    putInt("PARAM_BATCH_ID", batchId)
                    putInt("PARAM_BATCH_OWNER_ID", ownerId)
                    putParcelable("param_coowner_settings", settings)
                }
            }
    }
}
