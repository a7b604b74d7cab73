/*
 * Offers to continue with the last saved phone number, or the saved e-mail when there is no
 * number, and hands either choice back to the host activity through Callbacks.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.databinding.FragmentLastLoginDetailsBinding
import co.valmera.app.ui.base.BaseFragment

/** The login sheet's first page: continue with the last signed-in number or e-mail, or use another. */
class LastLoginDetailsFragment : BaseFragment(), LoginPageCallbacks {

    interface Callbacks {
        fun showPrefilledLogin(prefilledCredentials: String?)
        fun onPrefilledLogin(credentials: String?)
    }

    /**
     * Set in onCreateView; showLastLoginDetails writes to it, so the host must call that method
     * only after the view exists.
     */
    private lateinit var binding: FragmentLastLoginDetailsBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLastLoginDetailsBinding.inflate(inflater, container, false)
        binding.tvUseAnother.setOnClickListener { (activity as? Callbacks)?.showPrefilledLogin(null) }
        return binding.root
    }

    /** Shows the last login, or goes straight to the credential page when there is none. */
    fun showLastLoginDetails(show: Boolean) {
        val dataManager = (requireActivity().application as ValmeraApplication).dataManager
        // An empty saved phone falls through to the e-mail; e.g. with no phone saved and an e-mail
        // saved, the button offers that e-mail.
        val last = dataManager.getSavedUserPhone()?.takeIf { it.isNotEmpty() } ?: dataManager.getSavedUserEmail()
        // A show of false and the lack of any saved value both skip this page in the same way.
        if (!show || last.isNullOrEmpty()) {
            (activity as? Callbacks)?.showPrefilledLogin(null)
            return
        }
        binding.btnContinueLast.text = getString(R.string.continue_with_lastSavedNumberOrEmail, last)
        binding.btnContinueLast.setOnClickListener { (activity as? Callbacks)?.onPrefilledLogin(last) }
    }

    override fun handleBackPress(): Unit? = null
}
