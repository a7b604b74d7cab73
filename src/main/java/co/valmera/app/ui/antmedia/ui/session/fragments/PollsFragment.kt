/*
 * Mirrors the view model's countdown into the poll text: a Tick shows whole seconds left, and
 * Finished shows the closed message. The observer is bound to the view lifecycle, so it stops with
 * the view.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.databinding.FragmentPollsBinding
import co.valmera.app.ui.antmedia.ui.session.CountdownState
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel

/** The live-class poll panel: the seconds left to answer, or that the poll has closed. */
class PollsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPollsBinding.inflate(inflater, container, false)
        val viewModel = ViewModelProvider(requireActivity())[LiveSessionViewModel::class.java]
        // Millis are rounded up to whole seconds: 1500 gives (1500 + 999) / 1000 = 2, 1 gives 1
        // and 0 gives 0, so "0" never shows while time remains.
        viewModel.getCountdownLiveData().observe(viewLifecycleOwner) { state ->
            binding.tvPollCountdown.text = when (state) {
                is CountdownState.Tick -> getString(R.string.poll_seconds_left, (state.millisLeft + 999) / 1000)
                CountdownState.Finished -> getString(R.string.poll_closed)
            }
        }
        return binding.root
    }

    companion object {
        fun newInstance() = PollsFragment()
    }
}
