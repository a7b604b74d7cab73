/*
 * Shows the class title read from the hosting activity's launch intent, under the
 * LiveSessionActivity.PARAM_TITLE extra; the fragment keeps no state.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.databinding.FragmentLiveRoomBinding
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity

/** The room's header: the title of the class. */
class LiveSessionRoomFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLiveRoomBinding.inflate(inflater, container, false)
        // A missing extra gives null, which leaves the title view empty.
        binding.tvRoomTitle.text = requireActivity().intent.getStringExtra(LiveSessionActivity.PARAM_TITLE)
        return binding.root
    }

    companion object {
        fun newInstance() = LiveSessionRoomFragment()
    }
}
