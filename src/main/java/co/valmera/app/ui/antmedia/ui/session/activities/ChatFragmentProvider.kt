/*
 * Returns a new ChatFragment on each invoke. The lazy companion property hands out the Holder's
 * single shared provider, which is created on first access.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.antmedia.ui.session.fragments.ChatFragment
import kotlin.jvm.functions.Function0

class ChatFragmentProvider : Function0<ChatFragment> {
    private object Holder {
        val INSTANCE = ChatFragmentProvider()
    }

    companion object {
        val instance: ChatFragmentProvider by lazy { Holder.INSTANCE }
    }

    override fun invoke(): ChatFragment {
        return ChatFragment.newInstance()
    }
}
