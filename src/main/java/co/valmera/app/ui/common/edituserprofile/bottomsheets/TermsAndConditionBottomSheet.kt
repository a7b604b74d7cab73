/*
 * Shows the bank-detail terms with accept and cancel buttons. Accepting replaces this sheet with
 * an OTP sheet for a bank update.
 */
package co.valmera.app.ui.common.edituserprofile.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.databinding.BottomSheetTermsConditionBinding
import co.valmera.app.ui.common.edituserprofile.EditProfileView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The terms of changing bank details; accepting them sends an OTP to the user's mobile. */
class TermsAndConditionBottomSheet(
    private val vmFactory: ViewModelProvider.Factory,
    private val listener: EditProfileView,
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetTermsConditionBinding.inflate(inflater, container, false)
        binding.btnAccept.setOnClickListener {
            // This sheet is dismissed first, then the OTP sheet is shown on the same parent
            // fragment manager.
            dismiss()
            // No e-mail is passed, so the OTP goes to the mobile. The "bank_update" type makes a
            // successful check call onOtpVerifiedForEmail on the listener.
            OtpVerifyBottomSheet(vmFactory, null, listener, "bank_update").show(parentFragmentManager, "OtpVerifyBottomSheet")
        }
        binding.btnCancel.setOnClickListener { dismiss() }
        return binding.root
    }
}
