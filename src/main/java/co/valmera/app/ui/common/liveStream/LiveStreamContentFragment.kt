package co.valmera.app.ui.common.liveStream

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.FragmentBatchPageBinding
import co.valmera.app.ui.base.BaseFragment

/** The live-classes page of a batch or course (entity id at a scope level). */
class LiveStreamContentFragment : BaseFragment() {

    interface LiveStreamListener

    private var binding: FragmentBatchPageBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentBatchPageBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun setUp(view: View) {
        binding?.tvPageText?.setText(R.string.no_live_classes_yet)
    }

    fun refreshContent() {
        setDataLoaded(true)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(entityId: Int, scopeLevel: Int, name: String?, canManage: Boolean, studentsCount: Int?) =
            LiveStreamContentFragment().apply {
                arguments = Bundle().apply {
                    putInt("PARAM_ENTITY_ID", entityId)
                    putInt("PARAM_SCOPE_LEVEL", scopeLevel)
                    putString("PARAM_NAME", name)
                    putBoolean("PARAM_CAN_MANAGE", canManage)
                    putInt("PARAM_STUDENTS_COUNT", studentsCount ?: 0)
                }
            }
    }
}
