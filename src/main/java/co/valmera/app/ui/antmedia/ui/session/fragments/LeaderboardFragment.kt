/*
 * Shows the leaderboard list from the activity-scoped view model as numbered lines and redraws on
 * each LiveData change. The binding is held in a field so that refreshLeaderBoard() can also be
 * called from outside. onDestroyView clears it, so a refresh with no view changes nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.databinding.FragmentLiveLeaderboardBinding
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel

/** The live-class leaderboard: the ranked names the session's view model holds, one a line. */
class LeaderboardFragment : Fragment() {
    private var binding: FragmentLiveLeaderboardBinding? = null
    private lateinit var viewModel: LiveSessionViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLiveLeaderboardBinding.inflate(inflater, container, false)
        this.binding = binding
        viewModel = ViewModelProvider(requireActivity())[LiveSessionViewModel::class.java]
        // The observer ignores the emitted value; refreshLeaderBoard rereads it from the LiveData.
        viewModel.getLeaderBoardLiveData().observe(viewLifecycleOwner) { refreshLeaderBoard() }
        return binding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Must not run before onCreateView, because viewModel is a lateinit assigned only there.
     */
    fun refreshLeaderBoard() {
        val names = viewModel.getLeaderBoardLiveData().value.orEmpty()
        // A value of ["x", "y"] shows "1. x\n2. y"; a null or empty list clears the text.
        binding?.tvLeaderboard?.text = names.mapIndexed { i, name -> "${i + 1}. $name" }.joinToString("\n")
    }

    companion object {
        fun newInstance() = LeaderboardFragment()
    }
}
