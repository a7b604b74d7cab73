package co.valmera.app.di.component

import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.di.module.ActivityModule
import co.valmera.app.di.module.FeesModule
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.PaymentNotificationsActivity

import dagger.Subcomponent

@Subcomponent(modules = [ActivityModule::class, FeesModule::class])
interface ActivityComponent {

    fun inject(activity: BaseActivity)

    fun inject(activity: ValmeraBuildInfo)

    fun inject(activity: PaymentNotificationsActivity)

    fun inject(activity: PaymentsInstallmentsActivity)
}
