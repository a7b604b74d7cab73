package co.valmera.app.config

import android.app.Application
import android.content.Context
import co.valmera.app.R
import com.google.gson.Gson
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's environment configuration: the org it serves and, per environment, the URL of each vertical (base, web,
 * cdn, socket, ...). Read from the copy saved in the files dir when there is one, else from res/raw/environment_config.
 * The developer screen (ValmeraBuildInfo) edits [config] in place and saves a copy; the saved copy is read on the next
 * start.
 */
@Singleton
class EnvironmentConfig @Inject constructor(private val application: Application) {

    val configFileName = CONFIG_FILE_NAME

    val config: Config = load(application) ?: error("No usable environment config")

    /** The selected environment. */
    val apiConfig: Environment
        get() = config.environments[config.selectedIndex]

    fun saveConfig(config: Config) {
        File(application.filesDir, configFileName).writeText(Gson().toJson(config))
    }

    /** Deletes the saved copy, so the next start reads the shipped config. True when no saved copy is left. */
    fun deleteSavedConfig(): Boolean {
        val file = File(application.filesDir, configFileName)
        return !file.exists() || file.delete()
    }

    data class Config(
        var orgId: String,
        var orgCode: String,
        val environments: List<Environment>,
        var selectedIndex: Int,
        /** Lets Settings open the developer screen. */
        val debugMenu: Boolean
    )

    data class Environment(val name: String, val verticals: List<Vertical>) {
        val label: String
            get() = name
    }

    companion object {
        private const val CONFIG_FILE_NAME = "environment_config.json"

        /** The saved copy if present and readable, else the shipped one; null when neither gives a usable config. */
        private fun load(context: Context): Config? {
            val saved = File(context.filesDir, CONFIG_FILE_NAME)
            val config = if (saved.exists()) parse(saved.readText()) else null
            return config ?: parse(context.resources.openRawResource(R.raw.environment_config).bufferedReader().use { it.readText() })
        }

        private fun parse(json: String): Config? {
            val config = try {
                Gson().fromJson(json, Config::class.java)
            } catch (e: Exception) {
                null
            }
            return config?.takeIf { it.environments.getOrNull(it.selectedIndex) != null }
        }

        @JvmStatic
        fun isValidEnvironment(app: Application): Boolean = load(app) != null

        @JvmStatic
        fun isStaging(app: Application): Boolean =
            load(app)?.let { it.environments[it.selectedIndex].name.equals("staging", ignoreCase = true) } ?: false

        @JvmStatic
        fun isDebugMenuEnabled(app: Application): Boolean = load(app)?.debugMenu ?: false
    }
}
