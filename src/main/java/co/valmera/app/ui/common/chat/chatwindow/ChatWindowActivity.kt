package co.valmera.app.ui.common.chat.chatwindow

import android.os.Bundle
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.databinding.ActivityChatWindowBinding
import co.valmera.app.ui.base.BaseActivity

/** One conversation: with a user (Participant_Parcel) or a group or chat by id (PARAM_CONVERSATION_ID). */
class ChatWindowActivity : BaseActivity() {

    private lateinit var binding: ActivityChatWindowBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatWindowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel")
        supportActionBar?.title = participant?.name
    }
}
