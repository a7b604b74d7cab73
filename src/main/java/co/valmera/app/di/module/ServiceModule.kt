/*
 * Gives ServiceComponent its Context, the service itself, since AppComponent exposes only
 * DataManager to dependents.
 */
package co.valmera.app.di.module

import android.app.Service
import android.content.Context

import dagger.Module
import dagger.Provides

@Module
class ServiceModule(private val service: Service) {

    @Provides
    fun provideContext(): Context = service
}
