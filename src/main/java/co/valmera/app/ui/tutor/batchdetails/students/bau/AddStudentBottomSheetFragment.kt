/*
 * Shows a parcelled error summary as a bottom sheet and forwards the sheet's two buttons to a
 * listener that the host sets. The model must travel in the arguments, as newInstance puts it
 * there, because onCreateView reads it with requireArguments. The listener is held only in this
 * instance and is not part of those arguments.
 */
package co.valmera.app.ui.tutor.batchdetails.students.bau

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.databinding.BottomSheetStudentErrorsBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Tells the tutor that some contacts could not be added: the backend's header and footer, the list, help. */
class AddStudentBottomSheetFragment : BottomSheetDialogFragment() {

    private var listener: OnStudentErrorsListener? = null

    fun setStudentErrorsListener(listener: OnStudentErrorsListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetStudentErrorsBinding.inflate(inflater, container, false)
        // A missing model leaves the header and footer empty rather than failing.
        val model = requireArguments().getParcelable<StudentErrorModel>(ARG_ERRORS)
        binding.tvHeader.text = model?.header
        binding.tvFooter.text = model?.footer
        binding.btnViewErrors.setOnClickListener {
            // The sheet is dismissed first, so it is already closing when the listener opens the
            // full list.
            dismiss()
            listener?.openErrorList()
        }
        // With no listener set, help does nothing and view errors only dismisses the sheet.
        binding.btnHelp.setOnClickListener { listener?.onHelpClicked() }
        return binding.root
    }

    interface OnStudentErrorsListener {
        fun openErrorList()
        fun onContactErrorsReceived(errorList: ArrayList<ContactErrorModel>)
        fun onHelpClicked()
    }

    companion object {
        private const val ARG_ERRORS = "param_student_errors"

        fun newInstance(model: StudentErrorModel, batchCode: String?): AddStudentBottomSheetFragment =
            AddStudentBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ERRORS, model)
                    putString("PARAM_BATCH_CODE", batchCode)
                }
            }
    }
}
