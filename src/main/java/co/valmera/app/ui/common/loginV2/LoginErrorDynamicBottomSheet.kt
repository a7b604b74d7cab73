package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.databinding.BottomSheetLoginErrorBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A login error the server describes (title, description), with "login again" and "close" actions. The defaults give
 * the no-argument constructor that the system restores it with.
 */
class LoginErrorDynamicBottomSheet(
    private val title: String = "",
    private val message: String = "",
    private val onLoginAgain: () -> Unit = {},
    private val onClose: () -> Unit = {}
) : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored by the system, it has lost its error and actions, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetLoginErrorBinding.inflate(inflater, container, false)
        binding.tvTitle.text = title
        binding.tvMessage.text = message
        binding.btnLoginAgain.setOnClickListener {
            dismiss()
            onLoginAgain()
        }
        binding.btnClose.setOnClickListener {
            dismiss()
            onClose()
        }
        return binding.root
    }
}
