package co.valmera.app.ui.tutor.upgradepro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.databinding.FragmentUpgradeProBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Stand-in for the premium (pro) upgrade sheet: the app's billing can't be had here, so the sheet only says that the
 * batch owner's premium has ended; its upgrade button answers that purchases are unavailable. Nothing is bought.
 */
class UpgradeProTutorFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentUpgradeProBinding.inflate(inflater, container, false)
        binding.btnUpgrade.setOnClickListener {
            Toast.makeText(requireContext(), R.string.purchases_unavailable, Toast.LENGTH_SHORT).show()
            dismiss()
        }
        return binding.root
    }

    companion object {
        const val TAG = "UpgradeProTutorFragment"
    }
}
