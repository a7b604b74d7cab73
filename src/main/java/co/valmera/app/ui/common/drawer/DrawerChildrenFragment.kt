/*
 * Shows a list of Parcelable items from the "param_list" argument in a full-width dialog with no
 * title. The listener and callback must be set through setListeners before the view is created.
 * onViewCreated hands them to the adapter once, and only when both are present.
 */
package co.valmera.app.ui.common.drawer

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.utils.callbacks.ActionCallback
import co.valmera.app.databinding.FragmentDrawerChildrenBinding

class DrawerChildrenFragment(
) : DialogFragment() {

    companion object {
        private val TAG: String = DrawerChildrenFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }
    }

    private var _binding: FragmentDrawerChildrenBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!
    private var adapter: DrawerChildrenAdapter? = null
    private var listener: DrawerChildrenListener? = null
    private var callback: ActionCallback? = null


    fun setListeners(listener: DrawerChildrenListener, callback: ActionCallback) {
        this.listener = listener
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentDrawerChildrenBinding.inflate(layoutInflater, container, false)
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it happens here.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Stretches the window to full width with height wrapping the list; this is done in
        // onStart, once the dialog exists.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stays null when there are no arguments, and the adapter then receives null.
        var list: ArrayList<Parcelable>? = null
        // get viewing params
        arguments?.let { args ->
            list = args.getParcelableArrayList("param_list")
        }

        // set up rv
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)

        adapter = DrawerChildrenAdapter(list, true)
        // Listeners are plain fields, not saved state. After the fragment is recreated they are
        // null unless setListeners runs again before this point.
        if (listener != null && callback != null) {
            adapter?.setListeners(listener!!, callback!!)
        }
        binding.recyclerView.adapter = adapter
    }

    override fun onDestroyView(){
        super.onDestroyView()
        _binding = null
    }
}
