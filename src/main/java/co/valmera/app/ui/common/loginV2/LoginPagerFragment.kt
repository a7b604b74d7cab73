/*
 * Builds one carousel page from the position that newInstance stores in its arguments. The
 * position wraps round the three pictures, so positions past the end repeat the pages.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.databinding.FragmentLoginPagerBinding

/** One page of the login landing's carousel: its picture and its line of text. */
class LoginPagerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLoginPagerBinding.inflate(inflater, container, false)
        // requireArguments throws when the page was not made through newInstance. A missing key
        // reads as 0.
        val position = requireArguments().getInt("position")
        binding.ivPage.setImageResource(IMAGES[position % IMAGES.size])
        // The text array is indexed by the picture count too. For example, position 4 gives 4 % 3
        // = 1 for both the picture and the text, so the array needs at least three entries.
        binding.tvPage.text = resources.getStringArray(R.array.login_carousel_text)[position % IMAGES.size]
        return binding.root
    }

    companion object {
        private val IMAGES = intArrayOf(R.drawable.chatannouncements, R.drawable.testanalysis, R.drawable.store)

        fun newInstance(position: Int) = LoginPagerFragment().apply { arguments = Bundle().apply { putInt("position", position) } }
    }
}
