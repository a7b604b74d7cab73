/*
 * Shows a bottom sheet that offers a call back after a wait, built from the DeeplinkModel that
 * newInstance stores in the arguments. The message gives the wait in seconds. Wait hands the host
 * activity the number, the country code and the wait in milliseconds, and Close tells it the sheet
 * was dismissed. Either choice reaches the host only when it implements Listener.
 */
package co.valmera.app.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.databinding.FragmentWaitBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A call-back offer a deeplink opens: paramOne is the number to call, paramTwo its country code and paramThree the
 * seconds to wait; the user accepts (wait) or closes it.
 */
class WaitBottomSheetFragment : BottomSheetDialogFragment() {

    interface Listener {
        fun onWaitAction(contactNo: String, countryCode: String?, waitTimeMs: Long)
        fun onDismissAction()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWaitBottomSheetBinding.inflate(inflater, container, false)
        val model = arguments?.getParcelable<DeeplinkModel>(ARG_MODEL)
        val contactNo = model?.paramOne.orEmpty()
        // A missing or non-numeric paramThree gives 0 seconds; "30" gives 30, and Wait then passes
        // 30000 ms.
        val seconds = model?.paramThree?.toLongOrNull() ?: 0L
        binding.tvMessage.text = getString(R.string.we_will_call_you_in, seconds)
        binding.btnWait.setOnClickListener {
            (activity as? Listener)?.onWaitAction(contactNo, model?.paramTwo, seconds * 1000)
            dismiss()
        }
        binding.btnClose.setOnClickListener {
            // Close dismisses before notifying the host, whereas Wait notifies first and then
            // dismisses.
            dismiss()
            (activity as? Listener)?.onDismissAction()
        }
        return binding.root
    }

    companion object {
        private const val ARG_MODEL = "DEEPLINK_MODEL"

        fun newInstance(model: DeeplinkModel) = WaitBottomSheetFragment().apply { arguments = bundleOf(ARG_MODEL to model) }
    }
}
