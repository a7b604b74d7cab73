/*
 * Appends each non-blank message typed into the box to the on-screen log and reports it as "CHAT:"
 * plus the text. It reports through the activity-scoped view model, the same instance other
 * fragments of that activity get.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.databinding.FragmentLiveChatBinding
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel

/** The class chat: messages sent from this device, each also reported to the server as a session event. */
class ChatFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLiveChatBinding.inflate(inflater, container, false)
        val viewModel = ViewModelProvider(requireActivity())[LiveSessionViewModel::class.java]
        binding.btnSend.setOnClickListener {
            val text = binding.etMessage.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            // A newline goes only between messages, so the log never starts blank: sending "hi"
            // then "ok" gives "hi\nok".
            binding.tvMessages.append((if (binding.tvMessages.text.isEmpty()) "" else "\n") + text)
            binding.etMessage.setText("")
            viewModel.sendEvent("CHAT:$text")
        }
        return binding.root
    }

    companion object {
        fun newInstance() = ChatFragment()
    }
}
