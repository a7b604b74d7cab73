package co.valmera.app.di.component

import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.di.module.ActivityModule
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity

import dagger.Subcomponent

@Subcomponent(modules = [ActivityModule::class])
interface ActivityComponent {

    fun inject(activity: BaseActivity)

    fun inject(activity: ValmeraBuildInfo)

    fun inject(activity: AddContactManuallyActivity)
}
