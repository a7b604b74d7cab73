/*
 * Builds the root @Singleton graph from AppModule, NetworkModule and ViewModelModule with the
 * Application passed to create(); activityComponent() opens a per-activity child, and
 * dataManager() is what dependent components may use.
 */
package co.valmera.app.di.component

import android.app.Application

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.di.module.ActivityModule
import co.valmera.app.di.module.AppModule
import co.valmera.app.di.module.NetworkModule
import co.valmera.app.di.module.ViewModelModule

import dagger.BindsInstance
import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, NetworkModule::class, ViewModelModule::class])
interface AppComponent {

    /**
     * Each call returns a new child graph; pass a module built around the current activity.
     */
    fun activityComponent(activityModule: ActivityModule): ActivityComponent

    fun inject(application: ValmeraApplication)

    /** For components that depend on this one (ServiceComponent). */
    fun dataManager(): DataManager

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }
}
