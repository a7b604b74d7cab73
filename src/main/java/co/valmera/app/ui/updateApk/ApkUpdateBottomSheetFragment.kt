/*
 * An app-update bottom sheet whose text and cancelability come from arguments set in newInstance.
 * Its listener lives in a plain field that is not saved with the fragment. It must be created
 * through newInstance, because onCreateView calls requireArguments, which throws when there are
 * none. The install tap and the view's destruction both go to the listener, and showSheet keeps
 * one instance from being shown twice.
 */
package co.valmera.app.ui.updateApk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import co.valmera.app.databinding.BottomSheetApkUpdateBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Offers the organisation's newer app version (or asks to allow installs from this source): its install action and
 * its closing go to the listener. A forced update can't be closed.
 */
class ApkUpdateBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * The listener is null after the sheet is created again; every use goes through ?., so the
     * calls then do nothing.
     */
    private var listener: ApkUpdateSheetListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored by the system, it has lost its listener, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetApkUpdateBinding.inflate(inflater, container, false)
        val args = requireArguments()
        binding.tvTitle.text = args.getString("title")
        binding.tvMessage.text = args.getString("message")
        // With no action argument, the button reads the update string.
        binding.btnInstall.text = args.getString("action") ?: getString(co.valmera.app.R.string.update)
        // The sheet stays open after the tap; closing it is left to the listener or the user.
        binding.btnInstall.setOnClickListener { listener?.onInstallActionClicked() }
        // Only a forceUpdate of exactly 1 blocks closing by back or an outside tap; 0 or any other
        // value allows it.
        isCancelable = args.getInt("forceUpdate") != 1
        return binding.root
    }

    /**
     * Using onDestroyView rather than onDismiss means the listener hears whenever the view goes,
     * including when the activity is destroyed with the sheet open.
     */
    override fun onDestroyView() {
        listener?.onSheetDismissed()
        super.onDestroyView()
    }

    fun showSheet(tag: String, activity: FragmentActivity) {
        // isAdded stops this instance from being shown while it is already attached. isFinishing
        // skips committing to the fragment manager of an activity that is closing.
        if (!activity.isFinishing && !isAdded) show(activity.supportFragmentManager, tag)
    }

    companion object {
        fun newInstance(title: String?, message: String?, action: String?, animationRes: Int?, listener: ApkUpdateSheetListener?,
                        forceUpdate: Int, unknownSources: Boolean) = ApkUpdateBottomSheetFragment().apply {
            // The listener is set on the instance, not put in the bundle, so only this object has
            // it.
            this.listener = listener
            arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
                putString("action", action)
                putInt("forceUpdate", forceUpdate)
                putBoolean("unknownSources", unknownSources)
            }
        }
    }
}
