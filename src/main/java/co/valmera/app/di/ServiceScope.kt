package co.valmera.app.di

import javax.inject.Scope

/** One service's lifetime (ServiceComponent); a component that depends on the app's @Singleton one needs a scope. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceScope
