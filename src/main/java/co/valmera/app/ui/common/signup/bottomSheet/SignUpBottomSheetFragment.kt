/*
 * Shows a sign-up prompt whose message comes from the deeplink model that newInstance puts in the
 * fragment arguments, so the model is still there when the fragment is recreated. Tapping the
 * button calls onSignUpAction on the hosting activity when that activity implements Listener, and
 * otherwise does nothing.
 */
package co.valmera.app.ui.common.signup.bottomSheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.databinding.FragmentSignUpBottomSheetBinding

/** A sign-up prompt a deeplink opens (paramTwo: its message); its button asks the host to start the sign-up. */
class SignUpBottomSheetFragment : Fragment() {

    interface Listener {
        fun onSignUpAction()
        fun onWaitAction(contactNo: String, countryCode: String?, waitTimeMs: Long)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSignUpBottomSheetBinding.inflate(inflater, container, false)
        val model = arguments?.getParcelable<DeeplinkModel>(ARG_MODEL)
        // A null model or a null paramTwo leaves the layout's own message text in place.
        model?.paramTwo?.let { binding.tvMessage.text = it }
        binding.btnSignUp.setOnClickListener { (activity as? Listener)?.onSignUpAction() }
        return binding.root
    }

    companion object {
        private const val ARG_MODEL = "DEEPLINK_MODEL"

        fun newInstance(model: DeeplinkModel) = SignUpBottomSheetFragment().apply { arguments = bundleOf(ARG_MODEL to model) }
    }
}
