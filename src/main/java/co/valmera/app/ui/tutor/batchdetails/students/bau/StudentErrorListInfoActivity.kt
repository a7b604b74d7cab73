/*
 * Fills the error sheet's layout as a full screen from three intent extras, with the view-errors
 * button used to close it.
 */
package co.valmera.app.ui.tutor.batchdetails.students.bau

import android.os.Bundle
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.databinding.BottomSheetStudentErrorsBinding
import co.valmera.app.ui.base.BaseActivity

/** Lists the contacts that could not be added, each with its reason, between the backend's header and footer. */
class StudentErrorListInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = BottomSheetStudentErrorsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val errors = intent.getParcelableArrayListExtra<ContactErrorModel>("extra_param_error_list").orEmpty()
        binding.tvHeader.text = intent.getStringExtra("extra_param_header")
        binding.tvFooter.text = intent.getStringExtra("extra_param_footer")
        // Builds one line per contact and prefers mobile over email. A contact with no mobile,
        // email e and error r reads "name e: r", and one with neither reads "name : r".
        binding.tvErrors.text = errors.joinToString("\n") { "${it.name} ${it.mobile ?: it.email ?: ""}: ${it.error}" }
        binding.btnViewErrors.setOnClickListener { finish() }
        binding.btnHelp.visibility = android.view.View.GONE
    }
}
