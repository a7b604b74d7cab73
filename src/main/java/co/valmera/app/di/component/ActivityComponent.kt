package co.valmera.app.di.component

import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.di.module.ActivityModule
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardFragment

import dagger.Subcomponent

@Subcomponent(modules = [ActivityModule::class])
interface ActivityComponent {

    fun inject(activity: BaseActivity)

    fun inject(activity: ValmeraBuildInfo)

    // ---- common ----
    fun inject(activity: CustomGradingActivity)

    fun inject(activity: CreditInfoActivity)

    fun inject(fragment: LeaderBoardFragment)
}
