/*
 * Returns a new LeaderboardFragment on each invoke. The companion's lazy instance property always
 * hands out the one provider held by Holder, created when first accessed.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.antmedia.ui.session.fragments.LeaderboardFragment
import kotlin.jvm.functions.Function0

class LeaderboardFragmentProvider : Function0<LeaderboardFragment> {

    private object Holder {
        val INSTANCE = LeaderboardFragmentProvider()
    }

    override fun invoke(): LeaderboardFragment {
        return LeaderboardFragment.newInstance()
    }

    companion object {
        val instance: LeaderboardFragmentProvider by lazy { Holder.INSTANCE }
    }

}
