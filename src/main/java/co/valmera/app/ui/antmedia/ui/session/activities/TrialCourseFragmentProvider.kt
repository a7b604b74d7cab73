/*
 * Returns a new TrialCourseLiveClassFragment on each invoke. The companion's lazy instance
 * property always hands out the one provider held by Holder, created when first accessed.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.antmedia.ui.session.fragments.TrialCourseLiveClassFragment
import kotlin.jvm.functions.Function0

class TrialCourseFragmentProvider : Function0<TrialCourseLiveClassFragment> {

    private object Holder {
        val INSTANCE = TrialCourseFragmentProvider()
    }

    override fun invoke(): TrialCourseLiveClassFragment {
        return TrialCourseLiveClassFragment.newInstance()
    }

    companion object {
        val instance: TrialCourseFragmentProvider by lazy { Holder.INSTANCE }
    }

}
