package co.valmera.app

import androidx.startup.InitializationProvider

import org.robolectric.Robolectric

/**
 * The host's part that Robolectric leaves out: a device creates the manifest's content providers before
 * Application.onCreate, and androidx.startup's provider starts ProcessLifecycleOwner. Robolectric uses this class in
 * place of ValmeraApplication by its naming convention.
 */
class TestValmeraApplication : ValmeraApplication() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
