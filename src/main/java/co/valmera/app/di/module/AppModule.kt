/*
 * Binds app-wide basics: Context as the Application, the API base URL, Firebase messaging and
 * fresh CompositeDisposables.
 */
package co.valmera.app.di.module

import android.app.Application
import android.content.Context

import co.valmera.app.config.ConfigFormatter
import co.valmera.app.config.EnvironmentConfig

import com.google.firebase.messaging.FirebaseMessaging

import dagger.Module
import dagger.Provides

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Named

@Module
class AppModule {

    /**
     * Even inside ActivityComponent, Context resolves here to the Application, not to the
     * activity.
     */
    @Provides
    fun provideContext(application: Application): Context = application

    @Provides
    @Named("baseUrl")
    fun provideBaseUrl(environment: EnvironmentConfig): String = ConfigFormatter.baseUrl(environment.apiConfig)

    @Provides
    fun provideFirebaseMessaging(): FirebaseMessaging = FirebaseMessaging.getInstance()

    /** Each presenter and view model owns its own subscriptions. */
    @Provides
    fun provideCompositeDisposable(): CompositeDisposable = CompositeDisposable()
}
