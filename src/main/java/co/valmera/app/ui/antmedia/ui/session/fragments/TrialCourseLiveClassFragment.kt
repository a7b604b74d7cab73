package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.databinding.FragmentTrialCourseLiveBinding

/** The card a trial class shows: the class belongs to a course the student has not bought. */
class TrialCourseLiveClassFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTrialCourseLiveBinding.inflate(inflater, container, false).root

    companion object {
        fun newInstance() = TrialCourseLiveClassFragment()
    }
}
