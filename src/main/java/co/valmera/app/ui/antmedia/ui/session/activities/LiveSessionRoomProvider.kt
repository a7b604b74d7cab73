/*
 * Returns a new LiveSessionRoomFragment on each invoke. The companion's lazy instance property
 * always hands out the one provider held by Holder, created when first accessed.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.antmedia.ui.session.fragments.LiveSessionRoomFragment
import kotlin.jvm.functions.Function0

class LiveSessionRoomProvider : Function0<LiveSessionRoomFragment> {

    private object Holder {
        val INSTANCE = LiveSessionRoomProvider()
    }

    override fun invoke(): LiveSessionRoomFragment {
        return LiveSessionRoomFragment.newInstance()
    }

    companion object {
        val instance: LiveSessionRoomProvider by lazy { Holder.INSTANCE }
    }

}
