package co.valmera.app.di.component

import co.valmera.app.di.ServiceScope
import co.valmera.app.di.module.ServiceModule
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService

import dagger.Component

/** Injects the app's background services, with the app's singletons from AppComponent. */
@ServiceScope
@Component(dependencies = [AppComponent::class], modules = [ServiceModule::class])
interface ServiceComponent {

    fun inject(service: UtmUpdateService)
}
