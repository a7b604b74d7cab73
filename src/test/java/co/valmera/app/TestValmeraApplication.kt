package co.valmera.app

import androidx.startup.InitializationProvider

import org.robolectric.Robolectric
import java.io.File

/**
 * The host's part that Robolectric leaves out: a device creates the manifest's content providers before
 * Application.onCreate, and androidx.startup's provider starts ProcessLifecycleOwner. Robolectric uses this class in
 * place of ValmeraApplication by its naming convention. With -Dstub.port the tests' server runs on another port, and
 * the saved environment config (as the developer screen saves it) points the app there.
 */
class TestValmeraApplication : ValmeraApplication() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        if (TestSupport.PORT != 8089) {
            val config = resources.openRawResource(R.raw.environment_config).bufferedReader().readText()
            File(filesDir, "environment_config.json").writeText(config.replace(":8089/", ":${TestSupport.PORT}/"))
        }
        super.onCreate()
    }
}
