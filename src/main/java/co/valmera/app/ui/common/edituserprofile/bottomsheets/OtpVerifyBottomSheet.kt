package co.valmera.app.ui.common.edituserprofile.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.BottomSheetOtpVerifyBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.edituserprofile.EditProfileView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Asks for an OTP. Without an e-mail it is sent to the user's mobile (shown masked); once it checks out a bank
 * update goes on to verify the new address, a basic update has the address mailed its OTP. With an e-mail, the
 * OTP mailed to it is checked and the screen is told the update succeeded. The defaults give the no-argument
 * constructor that the system restores it with.
 */
class OtpVerifyBottomSheet(
    private val vmFactory: ViewModelProvider.Factory? = null,
    private val email: String? = null,
    private val listener: EditProfileView? = null,
    private val updateType: String = "",
    private val maskedMobile: String? = null,
    private val updatedValues: HashMap<String, String>? = null,
) : BottomSheetDialogFragment() {

    private var binding: BottomSheetOtpVerifyBinding? = null
    private lateinit var viewModel: OtpVerifyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored by the system, it has lost its request and listener, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BottomSheetOtpVerifyBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this, vmFactory ?: return)[OtpVerifyViewModel::class.java]
        val b = binding!!
        b.tvOtpSentTo.text = getString(R.string.otp_sent_to, email ?: maskedMobile.orEmpty())
        b.tvResend.setOnClickListener { viewModel.sendOtp(email) }
        b.btnVerify.setOnClickListener {
            val otp = b.etOtp.text.toString().trim()
            if (otp.isEmpty()) b.etOtp.error = getString(R.string.enter_otp)
            else viewModel.verifyOtp(email, otp, updateType, updatedValues)
        }
        viewModel.sentLiveData.observe(viewLifecycleOwner) { showIfError(it) }
        viewModel.verifiedLiveData.observe(viewLifecycleOwner) {
            b.btnVerify.isEnabled = it.status != ResourceStatus.LOADING
            if (it.status != ResourceStatus.SUCCESS) return@observe showIfError(it)
            dismiss()
            when {
                email != null -> listener?.onUpdateSuccess()
                updateType == "bank_update" -> listener?.onOtpVerifiedForEmail()
                else -> listener?.resendOtp()
            }
        }
        // The e-mail's OTP went out with the address check; the mobile's is sent now.
        if (email == null) viewModel.sendOtp(null)
    }

    private fun showIfError(resource: Resource<*>) {
        if (resource.status != ResourceStatus.ERROR) return
        val message = (resource.error as? RetrofitException)?.errorResponse ?: getString(R.string.some_error)
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
